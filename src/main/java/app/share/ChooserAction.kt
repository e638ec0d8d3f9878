package app.share

import android.content.Intent

/**
 * What a chooser is for, with the intent action its targets handle. Callers that keep it as a
 * number use the ordinal.
 */
enum class ChooserAction(val string: String) {
    PURPOSE_SAVE_IMPLICIT(Intent.ACTION_SEND),
    PURPOSE_SEND(Intent.ACTION_SEND),
}
