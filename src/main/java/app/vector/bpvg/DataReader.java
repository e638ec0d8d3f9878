/*
 * Reads little-endian ints and floats, unsigned shorts and unsigned bytes from a stream. Each
 * value goes through one shared scratch buffer that every call overwrites. A read that returns
 * fewer bytes than requested throws EOFException.
 */
package app.vector.bpvg;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public final class DataReader {
    public InputStream stream;
    /**
     * Set to little-endian in the constructor; any other value skips the byte swap, and values are
     * then read big-endian.
     */
    public ByteOrder byteOrder;
    public byte[] buffer = new byte[8];

    public DataReader(FileInputStream fileInputStream) {
        this.stream = fileInputStream;
        this.byteOrder = ByteOrder.LITTLE_ENDIAN;
    }

    public final float readFloat() throws IOException {
        // Reinterprets the int's bits as an IEEE 754 float.
        return Float.intBitsToFloat(this.readInt());
    }

    public final int readInt() throws IOException {
        // A single read that returns fewer than 4 bytes, including -1 at end of stream, throws
        // EOFException. The read is not retried.
        if(this.stream.read(this.buffer, 0, 4) != 4) {
            throw new EOFException();
        } else {
            if(this.byteOrder == ByteOrder.LITTLE_ENDIAN) {
                byte[] bytes = this.buffer;

                // Reversing the bytes gives the big-endian order the loop below builds from; for
                // example, 01 00 00 00 becomes 00 00 00 01, which is 1.
                for(int i = 0; i < 4 / 2; ++i) {
                    byte swap = bytes[i];
                    bytes[i] = bytes[3 - i];
                    bytes[3 - i] = swap;
                }
            }

            int result = 0;

            for(int index = 0; index < 4; ++index) {
                // Masking with 255 stops negative bytes from sign-extending into the higher bits.
                result = result << 8 | this.buffer[index] & 255;
            }
            return result;
        }
    }

    public final int readByte() throws IOException {
        if(this.stream.read(this.buffer, 0, 1) != 1) {
            throw new EOFException();
        } else {
            return this.buffer[0] & 255;
        }
    }

    public final int readShort() throws IOException {
        if(this.stream.read(this.buffer, 0, 2) != 2) {
            throw new EOFException();
        } else {
            if(this.byteOrder == ByteOrder.LITTLE_ENDIAN) {
                byte[] bytes = this.buffer;

                for(int i = 0; i < 2 / 2; ++i) {
                    byte swap = bytes[i];
                    bytes[i] = bytes[1 - i];
                    bytes[1 - i] = swap;
                }
            }

            short result = (short)0;

            for(int index = 0; index < 2; ++index) {
                result = (short)(result << 8 | this.buffer[index] & 255);
            }
            // The mask makes the result unsigned, from 0 to 65535; for example, bytes FF FF give
            // 65535 rather than -1.
            return result & '\uffff';
        }
    }
}
