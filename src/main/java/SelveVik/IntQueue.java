package SelveVik;

/**
 *  Simple FIFO queue for integer values.  This class is not thread-safe and it does not check for duplicate values.
 *  Once the queue reaches its maximum capacity, additional inserts to the queue will fail.
 */
class IntQueue
{
    // Capacity of the queue
    private int capacity = 128;
    // Internal buffer
    private int[] buffer = null;
    // Count of elements in the queue
    private int size = 0;
    private int tag = 0;
    // The attributes a pending stat request returned, and the error that ended the transfer.
    public FileAttributes attributes;
    public ProviderException error = null;

    /**
     *  Construct a queue using the default capacity.
     */
    IntQueue()
    {
        // The buffer is sized from the capacity at construction time and grown if the capacity is raised.
        buffer = new int[capacity];
    }

    /**
     *  Add an integer to the queue.
     *
     *  @return 0 if the integer was added, 1 if the queue is full.
     */
    public int add(int value)
    {
        // Elements are stored from index 0 upward, so the head is always at buffer[0].
        if (size < capacity)
        {
            buffer[size++] = value;
            return 0;
        }
        return 1;
    }

    /**
     *  Remove the specified integer from the queue if it is the first one.
     *
     *  @return 0 if the head value was deleted, 1 if the head of the queue does not match the specified value.
     */
    public int remove(int value)
    {
        // Only the head can be removed; the remaining elements shift left one place, which costs
        // time proportional to the size.
        if (size > 0 && buffer[0] == value)
        {
            for (int i = 1; i < size; i++)
                buffer[i-1] = buffer[i];
            size--;
            return 0;
        }
        return 1;
    }

    /**
     *  Fetch the next value from the queue without removing it.
     *
     *  @return the next integer in the queue, or -1 if the queue is empty.
     */
    int peek()
    {
        if (size > 0)
        {
            return buffer[0];
        }
        // A stored -1 cannot be told apart from an empty queue.
        return -1;
    }

    /**
     *  Determine if the queue is full.
     */
    boolean isFull()
    {
        return size == capacity;
    }

    /**
     *  Return the current number of elements in the queue.
     */
    int count()
    {
        return size;
    }

    /**
     *  Get the tag
     */
    int getTag()
    {
        return tag;
    }

    /**
     *  Set the tag
     */
    int setTag(int tag)
    {
        this.tag = tag;
        return 0;
    }

    /**
     *  Set the capacity of the queue.  The buffer is grown if the capacity exceeds its length.
     */
    int setCapacity(int capacity)
    {
        // Raising this above the buffer length grows the buffer, keeping the queued elements.
        if (capacity > buffer.length)
            buffer = java.util.Arrays.copyOf(buffer, capacity);
        this.capacity = capacity;
        return 0;
    }

    // The names the SFTP client uses for a transfer's outstanding request ids and its state.

    int addRequest(int requestId)
    {
        return add(requestId);
    }

    int removeRequest(int requestId)
    {
        return remove(requestId);
    }

    int getFirstRequestId()
    {
        return peek();
    }

    int getOutstandingCount()
    {
        return count();
    }

    int getState()
    {
        return getTag();
    }

    int setState(int state)
    {
        return setTag(state);
    }

    int setMaxOutstanding(int capacity)
    {
        return setCapacity(capacity);
    }

}
