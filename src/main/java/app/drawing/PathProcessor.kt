/*
 * Wraps three ink path builders behind one abstract API, so callers can feed motion samples and
 * read path state without knowing which input channel drives the stroke. The speed and pressure
 * variants extend BuilderPathProcessor, which forwards each "2"-suffixed call to whatever
 * getBuilder() returns. The tilt variant forwards the same calls directly to its
 * ExtendedPathBuilder. feed pushes a sample's history as MOVE points and hands each returned
 * buffer to a PathSink. addPoint pushes the sample's current values with a phase the caller
 * chooses, and the accessors then report the builder state those calls left behind.
 */
package app.drawing

import app.ink.BrushTool
import app.touch.MotionSample
import com.renreria.ink.path.ExtendedPathBuilder
import com.renreria.ink.path.PathBuilder
import com.renreria.ink.path.PathUtils
import com.renreria.ink.path.PressurePathBuilder
import com.renreria.ink.path.SpeedPathBuilder
import java.nio.FloatBuffer

/**
 * kind is fixed by each subclass constructor, so it tells callers which channel's values reach the
 * builder.
 */
abstract class PathProcessor(val kind: BrushTool.InputChannel) {

    /**
     * feed calls accept once per history point, in history order, with the buffer that point's
     * addPoint returned.
     */
    fun interface PathSink {
        fun accept(pathPart: FloatBuffer)
    }

    class SpeedPathProcessor(val speedBuilder: SpeedPathBuilder) :
        BuilderPathProcessor(speedBuilder, BrushTool.InputChannel.SPEED) {

        /**
         * Adds nothing to the builder, never calls the sink and returns 0, so points reach the
         * speed builder only through addPoint.
         */
        override fun feed(input: MotionSample, sink: PathSink): Int = 0

        /**
         * Passes the event time as the third value, where the pressure variant passes pressure.
         */
        override fun addPoint(phase: PathUtils.Phase, input: MotionSample): FloatBuffer =
            speedBuilder.addPoint(phase, input.x, input.y, input.eventTime)

        /**
         * Returns the same object handed to the superclass constructor, so the inherited forwards
         * and this typed reference reach one builder.
         */
        override fun getBuilder(): PathBuilder = speedBuilder
    }

    class PressurePathProcessor(val pressureBuilder: PressurePathBuilder) :
        BuilderPathProcessor(pressureBuilder, BrushTool.InputChannel.PRESSURE) {

        override fun feed(input: MotionSample, sink: PathSink): Int {
            var kickIndex = 0
            var i = 0
            val count = input.historySize
            // An empty history skips the loop entirely: the sink is never called and 0 is
            // returned.
            while (i < count) {
                val x = input.historyX[i]
                val y = input.historyY[i]
                val pressure = input.historyPressure[i]
                sink.accept(pressureBuilder.addPoint(PathUtils.Phase.MOVE, x, y, pressure))
                // The position is taken only after the first point. For example, with three
                // history points the sink gets three buffers, but the return value is the
                // builder's update position right after point 0.
                if (i == 0) kickIndex = pressureBuilder.pathLastUpdatePosition
                i += 1
            }
            return kickIndex
        }

        override fun addPoint(phase: PathUtils.Phase, input: MotionSample): FloatBuffer =
            pressureBuilder.addPoint(phase, input.x, input.y, input.pressure)

        override fun getBuilder(): PathBuilder = pressureBuilder
    }

    /**
     * Extends PathProcessor directly, so every abstract accessor is forwarded by hand to
     * tiltBuilder below.
     */
    class TiltPathProcessor(val tiltBuilder: ExtendedPathBuilder) :
        PathProcessor(BrushTool.InputChannel.TILT) {

        override fun feed(input: MotionSample, sink: PathSink): Int {
            var kickIndex = 0
            var i = 0
            val count = input.historySize
            while (i < count) {
                val ts = input.historyEventTime[i]
                val x = input.historyX[i]
                val y = input.historyY[i]
                val pressure = input.historyPressure[i]
                val orientation = input.historyOrientation[i]
                val tilt = input.historyTilt[i]
                // Each history point carries timestamp, pressure, orientation and tilt together,
                // the widest set of values among the three variants.
                sink.accept(tiltBuilder.addPoint(PathUtils.Phase.MOVE, x, y, ts, pressure, orientation, tilt))
                // Same first-point capture as the pressure variant; an empty history returns 0.
                if (i == 0) kickIndex = tiltBuilder.pathLastUpdatePosition
                i += 1
            }
            return kickIndex
        }

        override fun addPoint(phase: PathUtils.Phase, input: MotionSample): FloatBuffer =
            tiltBuilder.addPoint(phase, input.x, input.y, input.eventTime, input.pressure, input.orientation, input.tilt)

        override fun addPathPart2(pathPart: FloatBuffer, partSize: Int) = tiltBuilder.addPathPart(pathPart, partSize)

        override fun createPreliminaryPath2(): FloatBuffer = tiltBuilder.createPreliminaryPath()

        override fun finishPreliminaryPath2(buffer: FloatBuffer, size: Int): FloatBuffer =
            tiltBuilder.finishPreliminaryPath(buffer, size)

        override fun getFinishedPreliminaryPathSize2(): Int = tiltBuilder.finishedPreliminaryPathSize

        override fun getPathBuffer2(): FloatBuffer = tiltBuilder.pathBuffer

        override fun getPathLastUpdatePosition2(): Int = tiltBuilder.pathLastUpdatePosition

        override fun getPathPartSize2(): Int = tiltBuilder.pathPartSize

        override fun getPathSize2(): Int = tiltBuilder.pathSize

        override fun getPointsCount2(): Int = tiltBuilder.pointsCount

        override fun getPreliminaryPathBuffer2(): FloatBuffer? = tiltBuilder.preliminaryPathBuffer

        override fun getPreliminaryPathSize2(): Int = tiltBuilder.preliminaryPathSize

        override fun getStride2(): Int = tiltBuilder.stride

        override fun hasFinished2(): Boolean = tiltBuilder.hasFinished()
    }

    abstract fun addPathPart2(pathPart: FloatBuffer, partSize: Int)

    // Adds the sample's history as move points and returns the path update position after the first one.
    abstract fun feed(input: MotionSample, sink: PathSink): Int

    /**
     * Uses the sample's current, non-history values, so a caller that also wants the history must
     * call feed as well.
     */
    abstract fun addPoint(phase: PathUtils.Phase, input: MotionSample): FloatBuffer

    abstract fun createPreliminaryPath2(): FloatBuffer

    abstract fun finishPreliminaryPath2(buffer: FloatBuffer, size: Int): FloatBuffer

    abstract fun getFinishedPreliminaryPathSize2(): Int

    abstract fun getPathBuffer2(): FloatBuffer

    abstract fun getPathLastUpdatePosition2(): Int

    abstract fun getPathPartSize2(): Int

    abstract fun getPathSize2(): Int

    abstract fun getPointsCount2(): Int

    /**
     * The preliminary buffer is nullable, so callers must handle its absence.
     */
    abstract fun getPreliminaryPathBuffer2(): FloatBuffer?

    abstract fun getPreliminaryPathSize2(): Int

    abstract fun getStride2(): Int

    abstract fun hasFinished2(): Boolean

    /**
     * builder is exposed as a JVM field, but the forwards below read getBuilder() instead, so an
     * override decides which builder receives the calls.
     */
    abstract class BuilderPathProcessor(@JvmField val builder: PathBuilder, kind: BrushTool.InputChannel) :
        PathProcessor(kind) {

        open fun getBuilder(): PathBuilder = builder

        override fun addPathPart2(pathPart: FloatBuffer, partSize: Int) = getBuilder().addPathPart(pathPart, partSize)

        override fun createPreliminaryPath2(): FloatBuffer = getBuilder().createPreliminaryPath()

        override fun finishPreliminaryPath2(buffer: FloatBuffer, size: Int): FloatBuffer =
            getBuilder().finishPreliminaryPath(buffer, size)

        override fun getFinishedPreliminaryPathSize2(): Int = getBuilder().finishedPreliminaryPathSize

        override fun getPathBuffer2(): FloatBuffer = getBuilder().pathBuffer

        override fun getPathLastUpdatePosition2(): Int = getBuilder().pathLastUpdatePosition

        override fun getPathPartSize2(): Int = getBuilder().pathPartSize

        override fun getPathSize2(): Int = getBuilder().pathSize

        override fun getPointsCount2(): Int = getBuilder().pointsCount

        override fun getPreliminaryPathBuffer2(): FloatBuffer? = getBuilder().preliminaryPathBuffer

        override fun getPreliminaryPathSize2(): Int = getBuilder().preliminaryPathSize

        override fun getStride2(): Int = getBuilder().stride

        override fun hasFinished2(): Boolean = getBuilder().hasFinished()
    }
}
