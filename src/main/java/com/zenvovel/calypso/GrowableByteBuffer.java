package com.zenvovel.calypso;

/**
 * A growable byte buffer.
 */
public final class GrowableByteBuffer {
    /** The count. */
    private int count;
    /** The byte buffer. */
    private byte buffer[];

    /**
     * Constructs a buffer of the given capacity.
     *
     * @param capacity_ -- The initial size.
     */
    public GrowableByteBuffer(final int capacity_) {
        if (capacity_ >= 0) {
            buffer = new byte[capacity_];
        } else {
            throw new IllegalArgumentException(
                    "Buffer capacity may not be negative");
        }
    }

    /**
     * Ensure capacity.
     *
     * @param minCapacity_
     *            the min capacity_
     */
    private void ensureCapacity(final int minCapacity_) {
        // Doubles the capacity, or uses minCapacity_ when that is larger. A 256-byte buffer
        // needing 300 grows to 512. A zero-capacity buffer grows to exactly the size needed, since
        // 0 << 1 is 0. Only the first count bytes are copied.
        final int oldCapacity = buffer.length;
        final int newCapacity = oldCapacity << 1;
        final int n = Math.max(newCapacity, minCapacity_);

        final byte newBuffer[] = new byte[n];
        System.arraycopy(buffer, 0, newBuffer, 0, count);
        buffer = newBuffer;
    }

    /**
     * Resets the buffer.
     */
    public void reset() {
        // Capacity and old bytes are kept; later writes overwrite them from index 0.
        count = 0;
    }

    /**
     * Writes a byte to the buffer.
     *
     * @param b_
     *            The data.
     */
    public void writeByte(final int b_) {
        final int newCount = count + 1;

        if (newCount > buffer.length) {
            ensureCapacity(newCount);
        }

        buffer[count] = (byte) b_;
        count = newCount;
    }

    /**
     * Writes bytes to the buffer.
     *
     * @param b_
     *            The binary data.
     * @param off_
     *            The offset.
     * @param len_
     *            The length.
     */
    public void writeBytes(final byte b_[], final int off_, final int len_) {
        // A null array is ignored silently, while bad offsets throw.
        if (b_ == null) {
            return;
        } else if ((off_ < 0) || (off_ > (b_.length)) || (len_ < 0)
                || ((off_ + len_) < 0) || ((off_ + len_) > b_.length)) {
            throw new IndexOutOfBoundsException();
        } else if (len_ == 0) {
            return;
        }

        final int newCount = count + len_;

        if (newCount > buffer.length) {
            ensureCapacity(newCount);
        }

        System.arraycopy(b_, off_, buffer, count, len_);
        count = newCount;
    }

    /**
     * Our internal data structure is copied into the array return; it is not
     * doing direct manipulation. The data will be copied from the first to the
     * 'count' offset in the buffer.
     *
     * @return The byte array.
     */
    public byte[] toByteArray() {
        byte newbuf[] = new byte[count];

        if (count > 0) {
            System.arraycopy(buffer, 0, newbuf, 0, count);
        }

        return newbuf;
    }

    /**
     * Returns the buffer size.
     *
     * @return The number of bytes for the buffer.
     */
    public int size() {
        return count;
    }

    /**
     * Return a reference to the internal buffer. The number of bytes in it may
     * not equal the size of the buffer. The actual number of bytes can be
     * obtained via {@link #size()}
     *
     * @return The raw buffer
     */
    public byte[] getBuffer() {
        // Returns the live array; a later write that grows the buffer replaces it, so a held
        // reference goes stale.
        return buffer;
    }
}
