/*
 * Pairs a position and payload with an object key and orders records only by the key's number;
 * MAXIMUM is a sentinel built with a key of 65535 and marked frozen.
 */
package app.io.crlf;

import cos.ObjectKey;

/**
 * A record consisting of a key and an object with the implied ordering on the
 * key.
 */
@SuppressWarnings("rawtypes")
public final class OrderedRecord implements Comparable {

  public long position;
  public cos.CosBase payload;
  public ObjectKey cursor;
  public boolean frozen;

  public static final OrderedRecord MAXIMUM;
  static {
    MAXIMUM = new OrderedRecord(0L, null, new ObjectKey(
        65535, 0L));
    MAXIMUM.frozen = true;
  }

  public OrderedRecord(long position, cos.CosBase payload,
                ObjectKey cursor) {
    this.position = position;
    this.payload = payload;
    this.cursor = cursor;
    this.frozen = false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final int compareTo(Object obj) {
    OrderedRecord other = (OrderedRecord) obj;
    // A null argument sorts this record first, and keys with equal numbers compare as 0, so
    // position and payload never affect the order.
    return (other == null ||
        this.cursor.number < other.cursor.number) ?
        -1 : (this.cursor.number > other.cursor.number ? 1 : 0);
  }
}
