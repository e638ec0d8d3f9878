/*
 * Maps progress within stages onto one overall 0 to 100 scale. It publishes the value through a
 * StateFlow and saves the last stage id and value in SyncSettings. Each stage owns a
 * progressShare, and the shares must add up to exactly 100. A stage's offset is the sum of the
 * shares before it in list order. Published values never go down. If the last saved service action
 * is an update or a login, construction restores the saved value.
 */
package migration

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import settings.SyncSettings

internal class MigrationProgress(
    private val preferencesManager: SyncSettings,
    stages: List<Stage>
) {
    private var timer: Timer? = null
    private var currentProgress: Int = 1
    private val progressStateFlow: MutableStateFlow<Int>
    private val stagesById: LinkedHashMap<Int, Stage> = stages.associateBy { it.id }.toMap(LinkedHashMap())

    // Overall progress at which each stage starts
    private val stageOffsets: LinkedHashMap<Int, Int> = LinkedHashMap<Int, Int>(((stages.size.toFloat() / 0.75f) + 1.0f).toInt().coerceAtLeast(16)).also {
            var offset = 0
            stages.forEach { stage: Stage -> it.put(stage.id, offset); offset += stage.progressShare }
        }.toMap(LinkedHashMap())

    fun startStage(stageId: Int) {
        // Stops any running ProgressTask, so the timer cannot overwrite the value set here.
        timer?.cancel()
        val stage = stagesById[stageId] ?: return
        applyProgress(stage, stage.maxProgress)
    }

    fun reportStageProgress(stageId: Int, progress: Int) {
        timer?.cancel()
        val stage = stagesById[stageId] ?: return
        applyProgress(stage, progress)
    }

    class ProgressTask(private val migrationProgress: MigrationProgress, private val stage: Stage) : TimerTask() {
        private val runCount = AtomicInteger(1)
        override fun run() {
            // Each run moves forward by progressStep. With step 5 and max 100, the 20th run
            // reaches 100 and cancels the timer.
            val degree = (runCount.getAndIncrement() * stage.progressStep).coerceIn(0, stage.maxProgress)
            migrationProgress.applyProgress(stage, degree)
            if (degree == stage.maxProgress) {
                migrationProgress.timer?.cancel()
            }
        }
    }

    private fun applyProgress(stage: Stage, progress: Int) {
        val offset = stageOffsets[stage.id] ?: return
        // Scales progress into the stage's share and adds its offset. For share 40, offset 20 and
        // progress 50 of 100, the result is 20 + 20 = 40. The max keeps the value from dropping.
        val value = max(currentProgress, (progress.toFloat() / stage.maxProgress * stage.progressShare).roundToInt() + offset)
        currentProgress = value
        progressStateFlow.value = value
        preferencesManager.lastServiceResult = stage.id
        preferencesManager.serviceProgress = value
    }
    // Settings for Stages

    data class Stage(
        val id: Int,
        val maxProgress: Int,
        val progressStep: Int,
        val progressShare: Int
    ) {
        /**
         * Defaults to maxProgress 100 and progressStep 5.
         */
        constructor(id: Int, progressShare: Int) : this(id, 100, 5, progressShare)

        init {
            if (progressShare <= 0) {
                throw IllegalArgumentException("Progress share must be greater than 0!")
            }
        }
    }

    init {
        if (stages.sumOf { it.progressShare } != 100) {
            throw IllegalArgumentException("Progress share sum must be 100 for stages " + stages.toString())
        }
        when (preferencesManager.lastServiceAction) {
            "com.renreria.bamboopapertab.migration.update", "com.renreria.bamboopapertab.migration.login" -> {
                val stage = stagesById[preferencesManager.lastServiceResult]
                // A restored value is raised to at least 1, the same floor as the default start
                // value.
                currentProgress = preferencesManager.serviceProgress.coerceAtLeast(1)
            }
        }
        // The flow is created only after the restore, so its first value is the restored progress.
        progressStateFlow = MutableStateFlow(currentProgress)
    }

    val progressFlow = progressStateFlow
}
