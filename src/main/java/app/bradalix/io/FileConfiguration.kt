package app.bradalix.io

/**
 * What a written WILL file says about the application that made it, and whether it carries the
 * brushes' paint data.
 */
data class FileConfiguration(
    val applicationName: String,
    val applicationVersion: String,
    val includeBrushData: Boolean,
)
