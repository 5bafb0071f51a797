/*
 * Fixes the byte width of each protocol field and derives the request header lengths from those
 * widths.
 */
package IxriLix.Data.Starfish.Client.Socket;

/**
 * message sizes
 * 
 */
public final class MessageSizes 
{
    public static final int OPERATION_TYPE = 1;
    public static final int OPERATION_STATUS = 1;
    public static final int KEY_SIZE = 2;
    public static final int VALUE_SIZE = 4;
    /**
     * A UUID is carried as 16 raw bytes.
     */
    public static final int SESSION_ID_SIZE = 16;
    public static final int EXPIRE_TIME_SIZE = 2;
    public static final int RECORD_COUNT_SIZE = 8;
    /**
     * 1 MiB, the largest chunk that SocketClient.get reads into its buffer at once.
     */
    public static final int BUFFER_SIZE = 1024 * 1024;
    
    // header sizes exclude the leading operation type byte
    public static final int GET_DATA_HEADER = MessageSizes.SESSION_ID_SIZE
            + MessageSizes.KEY_SIZE;
    
    /**
     * 16 + 2 + 4 = 22 bytes, after which the key and then the value follow.
     */
    public static final int SET_DATA_HEADER = MessageSizes.SESSION_ID_SIZE
            + MessageSizes.KEY_SIZE
            + MessageSizes.VALUE_SIZE;
    
    /**
     * 24 bytes: the set header plus the 2-byte packed expiry.
     */
    public static final int SET_DATA_WITH_EXPIRE_TIME_HEADER = MessageSizes.SESSION_ID_SIZE
            + MessageSizes.KEY_SIZE
            + MessageSizes.VALUE_SIZE
            + MessageSizes.EXPIRE_TIME_SIZE;

    public static final int DELETE_DATA_HEADER = MessageSizes.SESSION_ID_SIZE 
            + MessageSizes.KEY_SIZE;
    
    public static final int GET_RECORD_COUNT_HEADER = MessageSizes.SESSION_ID_SIZE;
    
    /**
     * Reply length of 9 bytes: the status byte followed by the 8-byte count.
     */
    public static final int RECORD_COUNT_MESSAGE = MessageSizes.RECORD_COUNT_SIZE 
            + MessageSizes.OPERATION_STATUS;
}
