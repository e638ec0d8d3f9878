package app.dates

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads the storage service's ISO 8601 UTC time stamps, with or without milliseconds; null when the
 * text is missing or has another form.
 */
fun parseDate(text: String?): Date? {
    text ?: return null
    for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
        val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        try {
            return format.parse(text)
        } catch (e: ParseException) {
            // try the next form
        }
    }
    return null
}
