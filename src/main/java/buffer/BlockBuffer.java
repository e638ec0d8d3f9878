package buffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class BlockBuffer {

  public int cursor = 0;
  public ArrayList<byte[]> blocks = new ArrayList<>();
  public long size;

  // Appends up to nrOfBytes from the stream to the end of the buffer and returns how many were read.
  public final int readFrom(InputStream is, int nrOfBytes) throws IOException {
    if (nrOfBytes <= 0) {
      return 0;
    }
    long start = size;
    ensureCapacity(start + nrOfBytes - 1);

    int index = (int) (start >> 9);
    int blockOffs = (int) (start & 511);
    int actRead = 0;

    while (nrOfBytes > 0) {
      byte[] b = blocks.get(index);
      int rl = Math.min(512 - blockOffs, nrOfBytes);
      nrOfBytes -= rl;
      actRead += rl;
      while (rl > 0) {
        int r = is.read(b, blockOffs, rl);
        if (r < 0) {
          // drop the bytes that were reserved but never read
          size -= nrOfBytes + rl;
          return actRead - rl;
        }
        rl -= r;
        blockOffs += r;
      }
      blockOffs = 0;
      ++index;
    }
    return actRead;
  }

  public final int getByte(long pos) {
    if (pos >= size) {
      return -1;
    }
    return blocks.get((int) (pos >> 9))[(int) (pos & 511)] & 0xff;
  }

  // Copies bytes starting at pos, never crossing a block boundary.
  public final int readAt(long pos, byte[] target, int offs, int len) {
    if (len > target.length - offs || len < 0 || offs < 0) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return 0;
    } else if (pos >= size) {
      return -1;
    }
    if (len + pos > size) {
      len = (int) (size - pos);
    }
    byte[] buf = blocks.get((int) (pos >> 9));
    int blockOffs = (int) (pos & 511);
    int n = Math.min(len, 512 - blockOffs);
    System.arraycopy(buf, blockOffs, target, offs, n);
    return n;
  }

  // Allocates blocks up to pos and sets the size to pos + 1.
  public final void ensureCapacity(long pos) {
    int blockAlloc = (int) (pos >> 9) - blocks.size() + 1;
    for (int ii = 0; ii < blockAlloc; ++ii) {
      blocks.add(new byte[512]);
    }
    size = pos + 1;
  }

}
