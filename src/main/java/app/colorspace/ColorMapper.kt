package app.colorspace

/**
 * Maps between the colour square ([-1, 1] x [-1, 1]: saturation across, value down) and the unit
 * disk of the colour wheel. Both work in place on an (x, y) pair.
 */
interface ColorMapper {
    /** Square to disk. */
    fun project(point: FloatArray)

    /** Disk to square. */
    fun unproject(point: FloatArray)

    /** The square point shown at a disk point: the same as unproject. */
    fun map(point: FloatArray) = unproject(point)
}
