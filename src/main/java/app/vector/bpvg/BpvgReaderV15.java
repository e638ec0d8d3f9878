/*
 * Reads format 0.15. The header starts with an int divisor, ratio, and coordinates are 4-byte ints
 * divided by ratio instead of decoded shorts. Each shape also carries a flags int right after its
 * segment kind. Segment kind and fill-rule parsing come from BpvgReaderV14.
 */
package app.vector.bpvg;

import android.graphics.RectF;

import app.drawing.BufferUtils;
import app.vector.parser.ParserUtils;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

public final class BpvgReaderV15 extends BpvgReaderV14 {
    public static final String VERSION_TAG3 = "bpvg_v0.15" + ParserUtils.TAG_SUFFIX;
    /**
     * Read as an int but held as a float, so the coordinate divisions are floating point. It must
     * be at least 1 for the header to be valid.
     */
    public float ratio;
    public BpvgReaderV15(FileInputStream fileInputStream, float scale, RectF clipBounds) {
        super(fileInputStream, scale, clipBounds);
    }

    @Override
    public final boolean readHeader() {
        try {
            ratio = reader.readInt();
            // A ratio below 1, including 0, stops reading and leaves valid false, so readPoints
            // never divides by zero.
            if (ratio >= 1) {
                readBounds();
                commandCount = reader.readInt();
                if (commandCount >= 0) {
                    valid = true;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return valid;
    }

    @Override
    public final boolean readNextShape() {
        if (valid == false)
            return false;

        if (commandIndex >= commandCount)
            return false;

        boolean result = false;

        try {
            if (!readSegmentKind()) return false;
            // flags sits between the kind and the fill rule in the stream, so this read must stay
            // in this position.
            flags = reader.readInt();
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

    @Override
    public final void readPoints() throws IOException {
        // Three 4-byte ints make 12 bytes per point; kind 4 adds two shorts, making 16.
        long bytesPerPoint = segmentKind == 4 ? 16L : 12L;
        if ((long) pointCount * bytesPerPoint > reader.stream.available()) {
            throw new EOFException();
        }
        buffer = BufferUtils.allocateFloatBuffer(pointCount * segmentKind);
        buffer.position(0);

        for (int i = 0; i < pointCount; i++) {
            // Example: raw 1500, ratio 100 and scale 2 give 30.
            float value1 = reader.readInt() / ratio * scale;
            if (!Float.isNaN(offsetX)) value1 += offsetX;
            buffer.put(value1);

            float value2 = reader.readInt() / ratio * scale;
            if (!Float.isNaN(offsetY)) value2 += offsetY;
            buffer.put(value2);

            float value3 = reader.readInt() / ratio * scale;
            buffer.put(value3*2);

            if(segmentKind == 4) {
                float value4 = reader.readShort() / 65535f;
                buffer.put(value4);
                // The second short is read and discarded so that each kind-4 point consumes its
                // full 16 bytes.
                reader.readShort();
            }
        }
        buffer.position(0);
    }
}
