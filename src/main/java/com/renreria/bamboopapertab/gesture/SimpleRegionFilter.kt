/*
 * Keeps, for each key, a list of screen regions, each paired with a bitmask of allowed MotionEvent
 * tool types. It answers whether an event at a point, made with a given tool, may be handled for
 * that key. map adds a region or replaces the tool set of an equal region. remove clears tool bits
 * and drops the region once no tools remain. isHandlingAllowed passes if any region for the key
 * both allows the tool and contains the point. All state lives in regionMap.
 */
package com.renreria.bamboopapertab.gesture

import android.util.Log
import android.view.MotionEvent
import com.renreria.bamboopapertab.gesture.region.IRegion
import observable.FlagUtils

class SimpleRegionFilter<T> internal constructor() : GestureFilter<T> {

    /**
     * Wraps an IRegion and delegates hit testing to it. Equality and hash use both the region and
     * toolsMask, so they change whenever the allowed tools change.
     */
    class ToolRegion(
        val region: IRegion,
        vararg toolType: Int
    ) : IRegion {

        /**
         * The bits are distinct powers of two, so each tool type has its own bit in toolsMask.
         */
        companion object {
            // Bit flags stored in toolsMask for each supported tool type
            private const val TYPE_FINGER = 1
            private const val TYPE_STYLUS = 2
            private const val TYPE_ERASER = 4
            private const val TYPE_MOUSE = 8
        }

        private var toolsMask: Int

        init {
            toolsMask = getToolMask(toolType)
        }

        @Retention(AnnotationRetention.RUNTIME)
        annotation class ToolType

        /**
         * Starts from toolsMaskIn and, for each recognized tool type, merges that tool's bit with
         * the add flag. Unrecognized tool types leave the mask unchanged.
         */
        private fun getToolMask(
            toolType: IntArray,
            toolsMaskIn: Int = 0,
            add: Boolean = true
        ): Int {
            var toolsMaskOut = toolsMaskIn
            for (i in toolType.indices) {
                when (toolType[i]) {
                    MotionEvent.TOOL_TYPE_FINGER -> toolsMaskOut =
                        FlagUtils.mergeFlags(toolsMaskOut, TYPE_FINGER, add)

                    MotionEvent.TOOL_TYPE_STYLUS -> toolsMaskOut =
                        FlagUtils.mergeFlags(toolsMaskOut, TYPE_STYLUS, add)

                    MotionEvent.TOOL_TYPE_ERASER -> toolsMaskOut =
                        FlagUtils.mergeFlags(toolsMaskOut, TYPE_ERASER, add)

                    MotionEvent.TOOL_TYPE_MOUSE -> toolsMaskOut =
                        FlagUtils.mergeFlags(toolsMaskOut, TYPE_MOUSE, add)
                }
            }
            return toolsMaskOut
        }

        /**
         * Any tool type other than finger, stylus, eraser or mouse is rejected.
         */
        fun allowsTool(toolType: Int): Boolean {
            if (DEBUG) {
                Log.d(TAG, "allowsTool: $toolType")
            }
            return when (toolType) {
                MotionEvent.TOOL_TYPE_FINGER -> FlagUtils.hasFlag(toolsMask, TYPE_FINGER)
                MotionEvent.TOOL_TYPE_STYLUS -> FlagUtils.hasFlag(toolsMask, TYPE_STYLUS)
                MotionEvent.TOOL_TYPE_ERASER -> FlagUtils.hasFlag(toolsMask, TYPE_ERASER)
                MotionEvent.TOOL_TYPE_MOUSE -> FlagUtils.hasFlag(toolsMask, TYPE_MOUSE)
                else -> false
            }
        }

        override fun contains(x: Float, y: Float): Boolean {
            return region.contains(x, y)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (javaClass != other?.javaClass) return false
            other as ToolRegion
            return if (region != other.region) {
                false
            } else toolsMask == other.toolsMask
        }

        /**
         * Becomes false once every tool bit is cleared, which remove uses to drop the region.
         */
        internal val hasAllowedTools: Boolean
            get() = toolsMask != 0

        override fun hashCode(): Int {
            return region.hashCode() * 31 + toolsMask
        }

        internal fun removeAllowedTools(vararg toolType: Int) {
            toolsMask = getToolMask(toolType, toolsMask, false)
        }

        internal fun setAllowedTools(vararg toolType: Int) {
            toolsMask = getToolMask(toolType)
        }

        override fun toString(): String {
            return "ToolRegion.${this.hashCode()} / region: $region / tools: $toolsMask"
        }
    }

    override fun isHandlingAllowed(key: T, x: Float, y: Float, toolType: Int): Boolean {
        // An unmapped key or an empty list blocks handling.
        val toolRegions = regionMap[key] ?: return false
        if (toolRegions.isEmpty()) return false
        return toolRegions.any {
            it.allowsTool(toolType) && it.contains(x, y)
        }
    }

    override fun map(key: T, region: IRegion, @ToolRegion.ToolType vararg toolType: Int) {
        // getOrPut already stores the new list, so the assignment inside also repeats that store.
        val toolRegions = regionMap.getOrPut(key) {
            mutableListOf<ToolRegion>().also { regionMap[key] = it }
        }
        // Regions are matched by IRegion equality, so mapping the same region again replaces its
        // tool set instead of adding a second entry.
        val toolRegion = toolRegions.firstOrNull { it.region == region }
        if (toolRegion != null) {
            toolRegion.setAllowedTools(*toolType)
        } else {
            toolRegions.add(ToolRegion(region, *toolType))
        }
        if (DEBUG) {
            Log.d(TAG, key.toString())
            Log.d(TAG, toolRegion.toString())
        }
    }

    override fun remove(key: T, region: IRegion, @ToolRegion.ToolType vararg toolType: Int): Boolean {
        val toolRegions = regionMap[key] ?: return false
        toolRegions.firstOrNull { it.region == region }?.let {
            it.removeAllowedTools(*toolType)
            if (!it.hasAllowedTools) toolRegions.remove(it)
        }
        // Returns true whenever the key exists, even if no matching region was found.
        return true
    }

    /**
     * Drops every key and all its regions.
     */
    override fun clear() = regionMap.clear()

    internal val regionMap = HashMap<T, MutableList<ToolRegion>>()

    companion object {

        private val DEBUG = false
        private val TAG = SimpleRegionFilter::class.java.simpleName
    }
}
