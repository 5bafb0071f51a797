/*
 * converts short, int and long values to little-endian byte arrays and reads them back from a
 * window of a caller's array, while uuid encoding alone keeps the buffer's default big-endian
 * order.
 */
package IxriLix.Data.Starfish.Client.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * converts numbers to and from little-endian bytes
 * 
 */
public final class BitConverter
{
    /**
     * views only size bytes starting at startIndex, so reads never touch the rest of the array;
     * too short a window throws IndexOutOfBoundsException.
     */
    private static ByteBuffer wrap(byte[] data, int startIndex, int size)
    {
        return ByteBuffer.wrap(data, startIndex, size).order(ByteOrder.LITTLE_ENDIAN);
    }
    
    public static byte[] shortToBytes(short value)
    {
        // example: 0x1234 comes out as {0x34, 0x12}, low byte first.
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }
    
    public static short bytesToShort(byte[] data, int startIndex)
    {
        return wrap(data, startIndex, 2).getShort();
    }
    
    public static byte[] intToBytes(int value)
    {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
    
    public static int bytesToInt(byte[] data, int startIndex)
    {
        return wrap(data, startIndex, 4).getInt();
    }
    
    public static byte[] longToBytes(long value)
    {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
    }
    
    public static long bytesToLong(byte[] data, int startIndex)
    {
        return wrap(data, startIndex, 8).getLong();
    }
    
    /**
     * the 16 bytes of the uuid, most significant first
     */
    public static byte[] uuidToByteArray(UUID uuid)
    {
        // no order call here, so each half is written big-endian, unlike the other methods.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
