/*
 * Reads format 0.14. It follows BpvgReader's flow with three changes: segment kind byte 2 adds a
 * fourth value to each point, the fill rule is read as a raw int, and the size check depends on
 * the segment kind.
 */
package app.vector.bpvg;

import android.graphics.RectF;

import app.drawing.BufferUtils;
import app.vector.parser.ParserUtils;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

public class BpvgReaderV14 extends BpvgReader {
    public static final String VERSION_TAG2 = "bpvg_v0.14" + ParserUtils.TAG_SUFFIX;

    public BpvgReaderV14(FileInputStream fileInputStream, float scale, RectF clipBounds) {
        super(fileInputStream, scale, clipBounds);
    }

    @Override
    public final boolean readSegmentKind() throws IOException {
        boolean success = true;
        int kind = reader.readByte();
        if(kind == 1) {
            this.segmentKind = 3;
        } else if(kind == 2){
            this.segmentKind = 4;
        } else{
            success = false;
        }
        return success;
    }

    @Override
    public final void readFillRule() throws IOException {
        // The int is stored as read, without the byte mapping the base reader applies.
        fillRule = reader.readInt();
    }

    @Override
    public void readPoints() throws IOException {
        // A kind-4 point adds a 2-byte short, making 8 bytes; for example, 100 points need 800
        // bytes.
        long bytesPerPoint = segmentKind == 4 ? 8L : 6L;
        if ((long) pointCount * bytesPerPoint > reader.stream.available()) {
            throw new EOFException();
        }
        buffer = BufferUtils.allocateFloatBuffer(pointCount * segmentKind);
        buffer.position(0);

        for (int i = 0; i < pointCount; i++) {
            float value1 = ParserUtils.decodeCoordinate(reader.readShort()) * scale;
            if (!Float.isNaN(offsetX)) value1 += offsetX;
            buffer.put(value1);

            float value2 = ParserUtils.decodeCoordinate(reader.readShort()) * scale;
            if (!Float.isNaN(offsetY)) value2 += offsetY;
            buffer.put(value2);

            float value3 = ParserUtils.decodeCoordinate(reader.readShort()) * scale;
            buffer.put(value3*2);

            if(segmentKind == 4) {
                // The unsigned short divided by 65535 gives a value from 0 to 1; for example,
                // 65535 gives 1.0 and 32768 gives about 0.5.
                float value4 = reader.readShort() / 65535f;
                buffer.put(value4);
            }
        }
        buffer.position(0);
    }
}
