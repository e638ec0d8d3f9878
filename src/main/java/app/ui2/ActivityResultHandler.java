/*
 * A single-method contract that takes a request code, a result code and a data Intent.
 */
package app.ui2;

import android.content.Intent;

public interface ActivityResultHandler {
    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
