/*
 * Checks MigrationProgress against settings backed by a plain map. The stages' shares add into one
 * progress value, and that value is saved and never drops. A saved value is resumed only when the
 * last saved action is the login one.
 */
package migration

import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import settings.SyncSettings

/** The status steps of the move: stage shares, progress that never goes back, resume after a restart. */
class MigrationProgressTest {

    /** Settings that keep the service values the progress reads and writes. */
    private fun settings(values: MutableMap<String, Any?> = HashMap()): SyncSettings =
        Proxy.newProxyInstance(SyncSettings::class.java.classLoader, arrayOf(SyncSettings::class.java)) { _, method, args ->
            when {
                // A setter such as setServiceProgress stores its argument under ServiceProgress,
                // the name without its prefix; an unset Int getter gives 0, because a proxy that
                // returns null for a primitive return type throws.
                method.name.startsWith("set") -> { values[method.name.removePrefix("set")] = args[0]; null }
                method.name.startsWith("get") -> values[method.name.removePrefix("get")]
                    ?: if (method.returnType == Int::class.javaPrimitiveType) 0 else null
                else -> null
            }
        } as SyncSettings

    /**
     * The shares add up to 100; as asserted below, starting stage 6 yields 50 + 20 + 30 = 100.
     */
    private val stages = listOf(MigrationProgress.Stage(1, 50), MigrationProgress.Stage(5, 20), MigrationProgress.Stage(6, 30))

    @Test
    fun stagesAddUpAndProgressNeverGoesBack() {
        val values = HashMap<String, Any?>()
        val progress = MigrationProgress(settings(values), stages)
        assertEquals(1, progress.progressFlow.value)

        progress.startStage(1)
        assertEquals(50, progress.progressFlow.value)
        // Half of stage 5's 20 is added to stage 1's 50, giving 60, which is also saved with 5 as
        // the last result.
        progress.reportStageProgress(5, 50)
        assertEquals(60, progress.progressFlow.value)
        assertEquals(60, values["ServiceProgress"])
        assertEquals(5, values["LastServiceResult"])

        // an earlier stage reporting less keeps the value
        progress.reportStageProgress(1, 10)
        assertEquals(60, progress.progressFlow.value)
        progress.startStage(6)
        assertEquals(100, progress.progressFlow.value)
    }

    @Test
    fun resumesOnlyAfterAnUpdateOrLogin() {
        // Progress 42 is resumed only with this saved action; any other action starts again at 1.
        val saved = hashMapOf<String, Any?>("LastServiceAction" to "com.renreria.bamboopapertab.migration.login", "ServiceProgress" to 42)
        assertEquals(42, MigrationProgress(settings(saved), stages).progressFlow.value)

        val other = hashMapOf<String, Any?>("LastServiceAction" to "other", "ServiceProgress" to 42)
        assertEquals(1, MigrationProgress(settings(other), stages).progressFlow.value)
    }
}
