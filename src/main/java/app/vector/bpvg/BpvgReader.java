/*
 * Reads vector shapes from a little-endian binary stream, one shape per call. readHeader must run
 * first: it reads the bounds, shifts them to the centre of clipBounds when one is given, reads the
 * shape count, and sets valid. Each readNextShape then reads the segment kind, fill rule, color,
 * point count and points in that order. Results go into the public fields, and the caller reads
 * them before the next call overwrites them. Subclasses override the field readers for later
 * format versions.
 */
package app.vector.bpvg;

import android.graphics.Color;
import android.graphics.RectF;

import app.drawing.BufferUtils;
import app.vector.parser.ParserUtils;
import app.vector.parser.ShapeParser;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.FloatBuffer;

public class BpvgReader implements ShapeParser {
    public static final String VERSION_TAG = "bpvg_v0.13" + ParserUtils.TAG_SUFFIX;
    public RectF bounds, clipBounds;
    public int argbColor;
    /**
     * segmentKind is the number of floats stored per point. flags stays -1 here and is read only
     * by the 0.15 reader.
     */
    public int pointCount, commandCount, commandIndex, segmentKind, fillRule, flags;
    public FloatBuffer buffer;
    public boolean valid;
    public DataReader reader;
    public float scale;

    public float offsetX, offsetY;

    public BpvgReader(FileInputStream fileInputStream, float scale, RectF clipBounds) {
        reader = new DataReader(fileInputStream);
        valid = false;
        commandIndex = 0;
        flags = -1;

        this.scale = scale;
        this.clipBounds = clipBounds;

        // NaN means no shift. readBounds replaces it only when clipBounds is set and the shift is
        // at least 0.01.
        offsetX = Float.NaN;
        offsetY = Float.NaN;
    }

    @Override
    public boolean readHeader() {
        try {
            readBounds();
            commandCount = reader.readInt();
            // A negative count leaves valid false, and every readNextShape call then returns
            // false.
            if (commandCount >= 0) {
                valid = true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return valid;
    }

    @Override
    public boolean readNextShape() {
        if (valid == false)
            return false;

        if (commandIndex >= commandCount)
            return false;

        boolean result = false;

        try {
            // These early returns give false without incrementing commandIndex, although the
            // stream has already advanced past the bytes that were read.
            if (!readSegmentKind()) return false;
            readFillRule();
            readColor();
            this.pointCount = reader.readInt();
            if (pointCount < 2) return false;
            readPoints();
            result = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        commandIndex++;
        return result;
    }

    public boolean readSegmentKind() throws IOException {
        boolean success = true;
        int kind = reader.readByte();
        // Only kind byte 1 is accepted; it means three floats per point.
        if (kind == 1) {
            this.segmentKind = 3;
        } else {
            success = false;
        }

        return success;
    }

    public void readFillRule() throws IOException {
        int _fillRule = reader.readByte();
        // Maps byte 1 to 2 and byte 2 to 3; any other byte becomes 1.
        if (_fillRule == 1) {
            fillRule = 2;
        } else if (_fillRule == 2) {
            fillRule = 3;
        } else {
            fillRule = 1;
        }
    }

    public void readPoints() throws IOException {
        // Each point is three 2-byte shorts, or 6 bytes. The long multiply keeps large counts from
        // overflowing, and a count larger than the remaining data is rejected before the buffer is
        // allocated; for example, 1000 points need 6000 bytes.
        if ((long) pointCount * 6L > reader.stream.available()) {
            throw new EOFException();
        }
        buffer = BufferUtils.allocateFloatBuffer(pointCount * segmentKind);
        buffer.position(0);

        // x and y are scaled and then shifted by the centring offset. The third value is scaled
        // and doubled but never shifted. Example: scale 2, offsetX 10 and decoded x 5 give 20.
        for (int i = 0; i < pointCount; i++) {
            float value1 = ParserUtils.decodeCoordinate(reader.readShort()) * scale;
            if (!Float.isNaN(offsetX)) value1 += offsetX;
            buffer.put(value1);

            float value2 = ParserUtils.decodeCoordinate(reader.readShort()) * scale;
            if (!Float.isNaN(offsetY)) value2 += offsetY;
            buffer.put(value2);

            float value3 = ParserUtils.decodeCoordinate(reader.readShort()) * scale;
            buffer.put(value3*2);
        }
        // Rewinds the buffer so the consumer reads it from the first point.
        buffer.position(0);
    }

    public final void readColor() throws IOException {
        // The four bytes are taken in alpha, red, green, blue order.
        argbColor = Color.argb(reader.readByte(), reader.readByte(), reader.readByte(), reader.readByte());
        int alpha = Color.alpha(argbColor);
        if (alpha != 255) {
            // Undo alpha premultiplication of the color channels.
            float factor = (float) alpha / 255f;
            int r = 0;
            int g = 0;
            int b = 0;
            // At alpha 0 the channels stay 0, which avoids a division by zero.
            if (factor > 0) {
                r = (int) (Color.red(argbColor) / factor);
                g = (int) (Color.green(argbColor) / factor);
                b = (int) (Color.blue(argbColor) / factor);
            }
            argbColor = Color.argb(Color.alpha(argbColor), r, g, b);
        }
    }

    public final void readBounds() throws IOException {
        bounds = new RectF();
        // Bounds are stored as left, top, two floats that are read and ignored, width and height;
        // right and bottom are left or top plus the scaled size.
        bounds.left = reader.readFloat() * scale;
        bounds.top = reader.readFloat() * scale;
        reader.readFloat();
        reader.readFloat();

        bounds.right = bounds.left + reader.readFloat() * scale;
        bounds.bottom = bounds.top + reader.readFloat() * scale;
        if (clipBounds != null) {
            // Center the shape inside the clip bounds.
            offsetX = clipBounds.centerX() - bounds.centerX();
            offsetY = clipBounds.centerY() - bounds.centerY();
            // A shift under 0.01 resets the offset to NaN, so readPoints skips the addition.
            if (Math.abs(offsetX) < 0.01f) {
                offsetX = Float.NaN;
            } else {
                bounds.offset(offsetX, 0f);
            }
            if (Math.abs(offsetY) < 0.01f) {
                offsetY = Float.NaN;
            } else {
                bounds.offset(0f, offsetY);
            }
            // The final bounds grow to also cover the whole clip rectangle.
            bounds.union(clipBounds);
        }
    }
}
