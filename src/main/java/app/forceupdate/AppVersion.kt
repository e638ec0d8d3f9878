/*
 * Orders versions of the form major.minor.patch, with an optional fourth build number, comparing
 * field by field.
 */
package app.forceupdate

internal data class AppVersion(
    val major: Int = 0,
    val minor: Int = 0,
    val patch: Int = 0,
    val build: Int = Int.MAX_VALUE,
) : Comparable<AppVersion> {

    override fun compareTo(other: AppVersion): Int {
        return when {
            major != other.major -> major.compareTo(other.major)
            minor != other.minor -> minor.compareTo(other.minor)
            patch != other.patch -> patch.compareTo(other.patch)
            build != other.build -> build.compareTo(other.build)
            else -> 0
        }
    }

    override fun toString() = if (build != Int.MAX_VALUE) "$major.$minor.$patch.$build" else "$major.$minor.$patch"

    object Parser {
        fun parse(version: String): AppVersion {
            // find matches anywhere in the text, so v2.0.1-beta parses as 2.0.1, while text with
            // no match throws.
            val match = VERSION_PATTERN.find(version) ?: throw IllegalArgumentException("Could not parse version $version")
            val (major, minor, patch, build) = match.destructured
            // An unmatched build group comes back empty; a digit run too large for Int throws
            // NumberFormatException, which is an IllegalArgumentException.
            return AppVersion(major.toInt(), minor.toInt(), patch.toInt(), if (build.isNotBlank()) build.toInt() else Int.MAX_VALUE)
        }
    }

    companion object {
        val VERSION_PATTERN = """(\d+)\.(\d+)\.(\d+)(?:\.(\d+))?""".toRegex()
    }
}
