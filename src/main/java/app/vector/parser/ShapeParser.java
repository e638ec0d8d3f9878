package app.vector.parser;

/**
 * Reads a vector graphics file shape by shape: readHeader once, then readNextShape until it
 * returns false.
 */
public interface ShapeParser {
    boolean readHeader();

    boolean readNextShape();
}
