/*
 * Holds a run of interleaved point floats whose layout and stride come from PathFormat, with
 * position, size and addedPointsSize counted in floats. create clones a chunk, then maps its x,y
 * through an Android Matrix, either for every point or only for the newly added ones. Where the
 * format has width, create also rescales it.
 */
package com.renreria.ink.path;

import android.graphics.Matrix;

import com.renreria.ink.utils.MathUtils;
import com.renreria.ink.utils.Utils;

import java.nio.FloatBuffer;

/**
 * Represents a chunk of path points.
 */
public class PathChunk {

    /**
     * Static scratch space shared by every call to create, which is why create takes a lock on it.
     */
    private static float[] transformationValues = new float[9];

    private static float[] point = new float[2];

    public int addedPointsSize;

    public PathFormat pathFormat;

    public FloatBuffer points;

    public int position;

    public int size;

    public static PathChunk create(PathChunk input, Matrix aImtrix, boolean transformAllChunk) {
        PathChunk chunk = input.clone();

        // The shared static arrays are guarded by this lock for the whole transformation.
        synchronized (transformationValues) {
            aImtrix.getValues(transformationValues);

            // Widths are scaled by the square root of the absolute determinant, so a uniform scale
            // of 2 (determinant 4) doubles each width.
            float det = (float)Math.sqrt(Math.abs(MathUtils.matrixDeterminant(transformationValues)));
            float w = 0;
            int position, size;
            if (transformAllChunk) {
                size = chunk.totalPointsSize() / chunk.stride();
                position = 0;
            } else {
                // Position and added size are float counts, so dividing by stride gives point
                // indices; with stride 3, position 9 and 6 added floats, points 3 and 4 are
                // transformed.
                position = chunk.position() / chunk.stride();
                size = chunk.addedPointsSize() / chunk.stride() + position;
            }

            for (int i = position; i < size; i += 1) {
                int tempPos = i * chunk.stride();
                point[0] = chunk.points().get(tempPos);
                point[1] = chunk.points().get(tempPos + 1);

                // Every format with Width lists it first, so it sits at offset 2 after x and y.
                if (chunk.pathFormat().hasProperty(PathBuilder.PropertyName.Width)) {
                    w = chunk.points().get(tempPos + 2) * det;
                }

                aImtrix.mapPoints(point);
                chunk.points().put(tempPos, point[0]);
                chunk.points().put(tempPos + 1, point[1]);
                if (chunk.pathFormat().hasProperty(PathBuilder.PropertyName.Width)) {
                    chunk.points().put(tempPos + 2, w);
                }
            }

            return chunk;
        }
    }

    public int addedPointsSize() {
        return addedPointsSize;
    }

    public PathFormat pathFormat() {
        return pathFormat;
    }

    public FloatBuffer points() {
        return points;
    }

    public int position() {
        return position;
    }

    public int stride() {
        return pathFormat.getStride();
    }

    public int totalPointsSize() {
        return size;
    }

    @Override
    public PathChunk clone() {
        PathChunk clone = new PathChunk();

        if (points != null) {
            // The clone gets a new buffer holding the first size floats.
            FloatBuffer pointsBuffer = Utils.createNativeFloatBuffer(points, 0, size);
            clone.points = pointsBuffer;
        }
        clone.pathFormat = pathFormat;
        clone.size = this.size;
        clone.addedPointsSize = this.addedPointsSize;
        clone.position = this.position;

        return clone;
    }



}
