/*
 * Listens to orientation sensor events and buckets each reading into one of four rotation codes.
 * It collects five valid samples, reports the most frequent code to the callback once, then
 * disables itself. A round must start through enable(), which resets the sample buffer and count.
 * Readings that fall between buckets, or that are flat (-1), are skipped.
 */
package app.ui2

import android.content.Context
import android.hardware.SensorManager
import android.util.SparseIntArray
import android.view.OrientationEventListener
import java.util.Arrays

class OrientationTracker(
    context: Context,
    val callback: (Int) -> Unit
) : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL){

    var sampleCount = 0

    val orientationSamples = IntArray(5)

    val orientationCounts = SparseIntArray()

    override fun enable() {
        Arrays.fill(orientationSamples, Int.MIN_VALUE)
        sampleCount = 0
        super.enable()
    }

    // Collects a few samples, then reports the most frequent rotation once and stops listening
    override fun onOrientationChanged(orientation: Int) {
        var newOrientation = Int.MIN_VALUE
        when {
            // Bucket 0 spans 30 degrees either side of 0; open 60-degree windows around 90, 180
            // and 270 map to 3, 2 and 1. For example, 95 gives 3, while 45 and -1 give no sample.
            orientation != -1 && (orientation >= 330 || orientation < 30) -> {
                newOrientation = 0
            }
            orientation > 60 && orientation < 120
             -> {
                newOrientation = 3
            }
            orientation > 150 && orientation < 210
            -> {
                newOrientation = 2
            }
            orientation > 240 && orientation < 300 -> {
                newOrientation = 1
            }
        }
        if(newOrientation != Int.MIN_VALUE)
        {
            orientationSamples[sampleCount++] = newOrientation
            if(sampleCount == orientationSamples.size)
            {
                orientationCounts.clear()
                for(i in orientationSamples)
                {
                    orientationCounts.put(i, orientationCounts.get(i, 0) + 1)
                }
                val size = orientationCounts.size()
                var maxIndex: Int = Int.MIN_VALUE
                if(size > 0)
                {
                    var max = 0
                    // Strict < keeps the first key reached among ties. SparseIntArray iterates
                    // keys in ascending order, so samples 0,0,3,3,1 report 0.
                    for (i in 0 until size) {
                        val value = orientationCounts.valueAt(i)
                        if (max < value) {
                            max = value
                            maxIndex = orientationCounts.keyAt(i)
                        }
                    }
                }

                callback.invoke(maxIndex)
                disable()
            }
        }
    }



}
