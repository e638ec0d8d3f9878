package app.io.crlf;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that counts the written bytes and remembers whether a line was just ended.
 */
public final class LineEndingOutputStream extends FilterOutputStream {

    /**
     * LF bytes.
     */
    public final static byte LF[] = new byte[]{0x0A};

    /**
     * CRLF bytes.
     */
    public final static byte CRLF[] = new byte[]{0x0D, 0x0A};

    /**
     * Counts every byte passed to out, including the LF added by endLine.
     */
    public long bytesWritten = 0;

    public boolean lineEnded = false;


    /**
     * @param out output stream
     */
    public LineEndingOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Appends line separator if needed.
     *
     * @throws IOException if new bytes can't be written
     */
    public final void endLine() throws IOException {
        if (!lineEnded) {
            // write(LF) clears lineEnded, so the flag must be set after it. Repeated calls add
            // only one LF until other bytes are written.
            write(LF);
            lineEnded = true;
        }
    }

    @Override
    public final void write(int b) throws IOException {
        lineEnded = false;
        out.write(b);
        bytesWritten++;
    }

    @Override
    public final void write(byte[] input, int offset, int length) throws IOException {
        // FilterOutputStream.write(byte[]) lands here, so the single-array form is counted once
        // and also clears the flag.
        lineEnded = false;
        out.write(input, offset, length);
        bytesWritten += length;
    }

}
