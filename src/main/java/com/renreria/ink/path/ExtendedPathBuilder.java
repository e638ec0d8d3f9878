package com.renreria.ink.path;

import androidx.activity.result.Buffers;

import com.renreria.ink.WILLLoader;
import com.renreria.ink.path.PathBuilder.PropertyFunction;
import com.renreria.ink.path.PathBuilder.PropertyName;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * The object is used to build (interpolate) whole paths and to continually add to paths
 * through a native path builder.
 */
public class ExtendedPathBuilder {
    static {
        // The library must load before any native method runs, and the handle field below calls
        // one during construction, so this static block has to stay ahead of it.
        WILLLoader.loadLibrary();
    }

    /**
     * Each constant's byte is what setChannelConfig and setChannelRange pass to the native side,
     * so the numbers 1, 2 and 3 must match what that side expects.
     */
    public enum ChannelType {

        /**
         * Specifies the channel to react to the velocity of the input.
         */
        Velocity((byte) 1),
        /**
         * Specifies the channel to react to the pressure of the input.
         */
        Pressure((byte)2),
        /**
         * Specifies the channel to react to the tilt of the input.
         */
        Tilt((byte)3);

        public byte value;

        /**
         * Defines a new ChannelType with a given value.
         * @param value the ChannelType's value
         */
        ChannelType(byte value) {
            this.value = value;
        }

        /**
         *  Returns value of the ChannelType.
         * @return the value
         */
        public byte getValue() {
            return value;
        }
    }

    private FloatBuffer pathBuffer;
    private FloatBuffer pathPartBuffer;
    private FloatBuffer preliminaryPathBuffer;
    private FloatBuffer preliminaryPathPartBuffer;

    /**
     * Every native call in this class passes this handle. It is created once per object with
     * density 1.0. Calling initialize later returns a new native instance but does not store it
     * here.
     */
    public long handle = initialize(1.0F);

    private float density;

    /**
     * Creates the native builder instance.
     *
     * @param density the display density factor
     *
     * @return a handle to the newly created instance
     */
    public long initialize(float density) {
        return nativeInitialize(density);
    }

    /**
     * Adds a path part to the builder.
     *
     * @param pathSourceBuffer the buffer holding the path part
     * @param partSize the size of the path part.
     */
    public void addPathPart(FloatBuffer pathSourceBuffer, int partSize) {
        nativeAddPathPart(handle, pathSourceBuffer, partSize);
    }

    /**
     * Adds a new input point to the path.
     *
     * @param phase the phase of the input
     * @param x the x coordinate in element's coordinate space
     * @param y the y coordinate in element's coordinate space
     * @param timestamp the timestamp of the recorded event
     * @param pressure the pressure of the recorded event
     * @param appAzimuth the azimuth of the recorded event
     * @param appAltitude the altitude of the recorded event
     *
     * @return the buffer with the new added path part
     */
    public FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, long timestamp, float pressure, float appAzimuth, float appAltitude) {
        // Azimuth is re-based and altitude is flipped before reaching the native builder.
        float azimuth = appAzimuth;
        float altitude = appAltitude;
        // Altitude becomes its complement: 0 turns into PI/2 and PI/2 turns into 0.
        altitude = (float) (Math.PI / 2 - altitude);

        // A negative azimuth is moved into [0, 2*PI), so -PI/2 becomes 3*PI/2.
        if (azimuth < 0)
            azimuth += 2 * Math.PI;

        // Inside this range the adjusted azimuth is lowered by the constant; for example PI gives
        // about -1.5708. Outside it, the else branch starts again from appAzimuth, not the
        // adjusted value, and adds PI/2, so 0 gives about 1.5708.
        if (azimuth >= Math.PI / 2 && azimuth < 4.71238898038469)
            azimuth -= 4.71238898038469;
        else
            azimuth = (float) (appAzimuth + Math.PI / 2);

        // The long timestamp is divided by 1000 as a double, so 1500 is passed as 1.5.
        nativeAddPoint(handle, phase.getValue(), x, y, timestamp / 1000.0, pressure, azimuth, altitude);
        // Returns the view last stored by setPathPartBuffer, which is null until that setter has
        // run.
        return getPathPartBuffer();
    }

    /**
     * Updates preliminary path with the very last point in cache.
     *
     * @return the buffer with the result of the last update of the preliminary path
     */
    public FloatBuffer createPreliminaryPath() {
        nativeGetPreliminaryPathPart(handle);
        // Returns the view stored by setPreliminaryPathPartBuffer, which is null until it is set.
        return getPreliminaryPathPartBuffer();
    }

    @Override
    public void finalize() throws Throwable {
        // Frees the native instance, so the handle must not be used after this runs.
        nativeFinalize(handle);
        super.finalize();
    }

    /**
     * Returns with a path which represents a path with added points which are still being floating.
     *
     * @param dstBuffer the destination buffer
     * @param dstBufferOffset the offset in the destination buffer
     *
     * @return a path with the preliminary points.
     */
    public FloatBuffer finishPreliminaryPath(FloatBuffer dstBuffer, int dstBufferOffset) {
        nativeGetPreliminaryPath(handle, dstBuffer, dstBufferOffset);
        // Returns the stored preliminary path view, not dstBuffer.
        return getPreliminaryPathBuffer();
    }

    /**
     * Gets the number of new points added between the last two updates.
     *
     * @return the number of new points added between the last two updates
     */
    public int getAddedPointsSize() {
        return nativeGetNewPointsSize(handle);
    }

    /**
     * Calls the native method to get preliminary path size and returns the size of preliminary path.
     *
     * @return the size of the preliminary path
     */
    public int getFinishedPreliminaryPathSize() {
        return nativeGetPreliminaryPathSize(handle);
    }

    /**
     * Gets the entire path which is constructed from updates until now.
     *
     * @return the buffer with the entire path which is constructed until now
     */
    public FloatBuffer getPathBuffer() {
        return pathBuffer;
    }

    public int getPathLastUpdatePosition() {
        // Sizes count float values. A path of 40 values with 8 newly added gives 32, the offset
        // where the latest update starts.
        return (getPathSize() - getAddedPointsSize());
    }

    public FloatBuffer getPathPartBuffer() {
        return pathPartBuffer;
    }

    /**
     * Calls the native method to get path part size.
     *
     * @return the size of the path part
     */
    public int getPathPartSize() {
        return nativeGetPathPartSize(handle);
    }

    /**
     * Calls the native method to get path size.
     *
     * @return the size of the entire parth which is constructed until now
     */
    public int getPathSize() {
        return nativeGetPathSize(handle);
    }

    /**
     * Calls the native method to get the total number of points.
     *
     * @return the total number of points
     */
    public int getPointsCount() {
        // Integer division turns values into points; 40 values at stride 4 give 10 points.
        return getPathSize() / getStride();
    }

    /**
     * Gets the preliminary path which is constructed from updates until now.
     *
     * @return the buffer with the preliminary path which is constructed until now
     */
    public FloatBuffer getPreliminaryPathBuffer() {
        return preliminaryPathBuffer;
    }

    /**
     * Gets the preliminary path part which is constructed from updates until now.
     *
     * @return the buffer with the preliminary path part which is constructed until now
     */
    public FloatBuffer getPreliminaryPathPartBuffer() {
        return preliminaryPathPartBuffer;
    }

    /**
     * Calls the native method to get the preliminary path size and returns the size of preliminary path part.
     *
     * @return the size of the preliminary path
     */
    public int getPreliminaryPathSize() {
        return nativeGetPreliminaryPathPartSize(handle);
    }

    /**
     * Calls the native method to get the stride.
     * Stride is equal to the number of values which are stored for each point.
     *
     * @return the number of values which are stored for each point in the entire path
     */
    public int getStride() {
        return nativeCalculateStride(handle);
    }

    public boolean hasFinished() {
        return nativeHasFinished(handle);
    }

    private native void nativeAddPoint(long builderHandle, byte phase, float x, float y, double timestamp, float pressure, float azimuth, float altitude);
    private native int nativeCalculateStride(long builderHandle);
    private native void nativeFinalize(long builderHandle);
    @SuppressWarnings("unused")
    private native void nativeGetPreliminaryPathPart(long builderHandle);
    private native int nativeGetPreliminaryPathPartSize(long builderHandle);
    private native void nativeSetPropertyConfig(long builderHandle, byte propertyName, float scale, float modelMultiplier, float modelConstant, float filterConstant);
    private native boolean nativeHasFinished(long builderHandle);

    private native void nativeAddPathPart(long builderHandle, FloatBuffer pathSourceBuffer, int partSize);
    private native int nativeGetNewPointsSize(long builderHandle);
    private native int nativeGetPathPartSize(long builderHandle);
    private native int nativeGetPathSize(long builderHandle);
    private native void nativeGetPreliminaryPath(long builderHandle, FloatBuffer dstBuffer, int pathSize);
    private native int nativeGetPreliminaryPathSize(long builderHandle);
    private native long nativeInitialize(float density);
    private native void nativeSetChannelConfig(long builderHandle, byte propertyName, byte channelType, byte channelFunction, float min, float max, boolean inverse);
    private native void nativeSetChannelRange(long builderHandle, byte channelType, float rangeStart, float rangeEnd);
    private native void nativeSetMovementThreshold(long builderHandle, float threshold);

    public void setChannelConfig(PropertyName propertyName, ChannelType channelName, PropertyFunction channelFunction, float min, float max, boolean inverse){
        // Only the enums' byte values cross to the native side.
        nativeSetChannelConfig(handle, propertyName.getValue(), channelName.getValue(), channelFunction.getValue(), min, max, inverse);
    }
    public void setChannelRange(ChannelType channelName, float rangeStart, float rangeEnd){
        nativeSetChannelRange(handle, channelName.getValue(), rangeStart, rangeEnd);
    }

    public void setMovementThreshold(float threshold) {
        // Any NaN is passed on as Float.NaN; every other value is passed unchanged.
        nativeSetMovementThreshold(handle, Float.isNaN(threshold)?Float.NaN:threshold);
    }
    /**
     * Sets an opacity configuration.
     *
     * @param scale a scaling factor for the pressure
     * @param modelMultiplier a multiplier for the filtered pressure
     * @param modelConstant a constant offset for the filtered pressure
     * @param filterConstant a value <code>[0, 1]</code> which defines the smoothing of the input pressure; <code>0</code> never changes the value; <code>1</code> has no smoothing at all;
     */
    public void setAlphaPropertyConfig(float scale, float modelMultiplier, float modelConstant, float filterConstant) {
        // Same as setPropertyConfig with PropertyName.Alpha.
        nativeSetPropertyConfig(handle, PropertyName.Alpha.getValue(), scale, modelMultiplier, modelConstant, filterConstant);
    }

    public void setPathBuffer(ByteBuffer pathBuffer) {
        // A null argument clears the stored view; otherwise the result of Buffers.asNativeFloatBuffer replaces it.
        if(pathBuffer !=null) this.pathBuffer = Buffers.asNativeFloatBuffer(pathBuffer);
        else this.pathBuffer = null;
    }

    public void setPathPartBuffer(ByteBuffer pathPartBuffer) {
        if(pathPartBuffer !=null) this.pathPartBuffer = Buffers.asNativeFloatBuffer(pathPartBuffer);
        else this.pathPartBuffer = null;
    }

    public void setPreliminaryPathBuffer(ByteBuffer preliminaryPathBuffer) {
        if(preliminaryPathBuffer !=null) this.preliminaryPathBuffer = Buffers.asNativeFloatBuffer(preliminaryPathBuffer);
        else this.preliminaryPathBuffer = null;
    }

    public void setPreliminaryPathPartBuffer(ByteBuffer preliminaryPathPartBuffer) {
        if(preliminaryPathPartBuffer !=null) this.preliminaryPathPartBuffer = Buffers.asNativeFloatBuffer(preliminaryPathPartBuffer);
        else this.preliminaryPathPartBuffer = null;
    }

    /**
     * Calls the native method to set the property configuration with given property name and property values.
     *
     * @param propertyName the property name
     * @param value1 a scaling factor for the input
     * @param value2 a multiplier for the filtered input
     * @param value3 a constant offset for the filtered input
     * @param value4 a value <code>[0, 1]</code> which defines the smoothing of the input; <code>0</code> never changes the value; <code>1</code> has no smoothing at all
     */
    public void setPropertyConfig(PropertyName propertyName, float value1, float value2, float value3, float value4) {
        // The values go in native order: scale, modelMultiplier, modelConstant, then
        // filterConstant.
        nativeSetPropertyConfig(handle, propertyName.getValue(), value1, value2, value3, value4);
    }

    /**
     * Sets a width configuration.
     *
     * @param scale a scaling factor for the pressure
     * @param modelMultiplier a multiplier for the filtered pressure
     * @param modelConstant a constant offset for the filtered pressure
     * @param filterConstant a value <code>[0, 1]</code> which defines the smoothing of the input pressure; <code>0</code> never changes the value; <code>1</code> has no smoothing at all
     */
    public void setWidthPropertyConfig(float scale, float modelMultiplier, float modelConstant, float filterConstant) {
        // Same as setPropertyConfig with PropertyName.Width.
        nativeSetPropertyConfig(handle, PropertyName.Width.getValue(), scale, modelMultiplier, modelConstant, filterConstant);
    }

}
