package com.ec.revn.util;

import java.io.IOException;

/**
 * Abstraction for a reader.
 *
 * @param <T> Type of object to read
 */
public abstract class Reader<T> {

    /**
     * Read a single object from text.
     *
     * @return An object parsed from the text content of this reader.
     * @throws IOException Error reading from the concerned text.
     */
    public abstract T read() throws IOException;

    /**
     * Close the reader and free up any resources it uses.
     *
     * @throws IOException Error closing the reader
     */
    public abstract void close() throws IOException;

}
