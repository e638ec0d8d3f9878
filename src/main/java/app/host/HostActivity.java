package app.host;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens: fragments, lifecycle and the support action bar.
 */
public abstract class HostActivity extends AppCompatActivity {
}
