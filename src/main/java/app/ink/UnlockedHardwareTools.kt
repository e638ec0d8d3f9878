/*
 * Value object pairing an optional hardware name and id with its unlocked tool names.
 */
package app.ink

data class UnlockedHardwareTools(val displayedHardwareName : String?, val hardwareId : String?, val unlockedTools : List<String>)
