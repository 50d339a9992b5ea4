/*
 * Provides a growable byte array for building outgoing packet fields and collecting incoming
 * bytes. size counts the bytes written, and capacity is the length of the backing array. Every put
 * goes through ensureCapacity, which reallocates to twice the needed size when the array is too
 * small. Numbers and strings are stored as their text bytes.
 */
package prinovan.u2mv;

class ByteBuffer {
    private byte[] array;
    private int size = 0;
    private int capacity = 0;

    /**
     * Wraps the given array without copying it and treats all of it as filled.
     */
    ByteBuffer(byte[] byteArray)
    {
	array = byteArray;
	capacity = byteArray.length;
	size = byteArray.length;
    }

    ByteBuffer(int capacity)
    {
	array = new byte[capacity];
	this.capacity = capacity;
    }
    
    /**
     * Resets the size so the buffer can be refilled. The array and its capacity are kept.
     */
    void empty()
    {
	size = 0;
    }

    void put(String text)
    {
	put(text.getBytes());
    }

    void put(int number)
    {
	put(Integer.toString(number));
    }

    void put(ByteBuffer buffer)
    {
	put(buffer.array, 0, buffer.size);
    }

    void put(byte[] byteArray)
    {
	put(byteArray, 0, byteArray.length);
    }

    void put(byte[] byteArray, int off, int len)
    {
	ensureCapacity(size + len);
	System.arraycopy(byteArray, off, array, size, len);
	size += len;
    }

    void put(byte byteValue)
    {
	ensureCapacity(size + 1);
	array[size++] = byteValue;
    }

    byte get(int index)
    {
	return array[index];
    }

    int size()
    {
	return size;
    }

    byte[] array()
    {
	return array;
    }

    /**
     * Returns the backing array itself when it is exactly full. Otherwise it returns a copy
     * trimmed to size.
     */
    byte[] toArray()
    {
	if (size == capacity) {
	    return array;
	}

	byte[] newArray = new byte[size];
	System.arraycopy(array, 0, newArray, 0, size);
	return newArray;
    }

    /**
     * For example, with capacity 5 and size 4, adding 3 bytes needs 7, so the array becomes 14
     * long. Only the first size bytes are copied over.
     */
    private void ensureCapacity(int newCapacity)
    {
	if (newCapacity > capacity) {
	    capacity = newCapacity * 2;
	    byte[] newArray = new byte[capacity];
	    System.arraycopy(array, 0, newArray, 0, size);
	    array = newArray;
	}
    }
}
