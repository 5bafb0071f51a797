/*
 * Encodes and decodes the fixed-width fields of the socket protocol. Operation type and status
 * travel as one byte holding the enum ordinal, key size as a short, value size as an int, record
 * count as a long, and expiry as a short that packs a 2-bit flag with a 14-bit value. The size and
 * count conversions delegate to BitConverter, so their byte order is whatever that class defines.
 */
package IxriLix.Data.Starfish.Client.Socket;

import IxriLix.Data.Starfish.Client.Util.BitConverter;
import IxriLix.Data.Starfish.Core.OperationStatus;

/**
 * message helper
 * 
 */
public final class MessageHelper 
{
    public static OperationTypes getOperationType(byte[] data)
    {
        // Indexes values() with the raw signed byte, so a code that is negative or not below the
        // constant count throws ArrayIndexOutOfBoundsException.
        return OperationTypes.values()[data[0]];
    }
    
    public static byte[] toOperationTypeBytes(OperationTypes operationType)
    {
        return new byte[] { (byte) operationType.ordinal() };
    }    
    
    public static OperationStatus getOperationStatus(byte[] data)
    {
        return OperationStatus.values()[data[0]];
    }
    
    public static byte[] toOperationStatusBytes(OperationStatus operationStatus)
    {
        return new byte[] { (byte) operationStatus.ordinal() };
    }
    
    /**
     * convert long to bytes
     * 
     * @param recordCount
     * @return 
     */
    public static byte[] toRecordCountBytes(long recordCount)
    {
        return BitConverter.longToBytes(recordCount);
    }
    
    public static short getKeySize(byte[] data, int startIndex)
    {        
        return BitConverter.bytesToShort(data, startIndex);
    }
    
    public static short getKeySize(byte[] data)
    {        
        return getKeySize(data, 0);
    }

    public static byte[] toKeySizeBytes(short size)
    {
        return BitConverter.shortToBytes(size);
    }
    
    public static int getValueSize(byte[] data, int startIndex)
    {        
        return BitConverter.bytesToInt(data, startIndex);
    }
    
    public static int getValueSize(byte[] data)
    {        
        return getValueSize(data, 0);
    }
    
    /**
     * covert byte array to long
     * 
     * @param data
     * @return 
     */
    public static long getRecordCount(byte[] data, int startIndex)
    {
        return BitConverter.bytesToLong(data, startIndex);
    }
    
    /**
     * covert byte array to long
     * 
     * @param data
     * @return 
     */
    public static long getRecordCount(byte[] data)
    {
        return getRecordCount(data, 0);
    }

    public static byte[] toValueSizeBytes(int size)
    {
        return BitConverter.intToBytes(size);
    }
    
    public static byte[] toExpireTimeBytes(short expireTimeFlag, short expireTimeValue)
    {
        // The flag occupies bits 14 and 15 and the value bits 0 to 13. For example, flag 1 with
        // value 300 gives 16384 | 300 = 16684.
        int expireTime = (expireTimeFlag << 14) | expireTimeValue;
        return BitConverter.shortToBytes((short) expireTime);
    }
    
    public static ExpireTimeInfo getExpireTime(byte[] expireTimeBytes, int startIndex)
    {
        short expireTime = BitConverter.bytesToShort(expireTimeBytes, startIndex);
        // The & 3 drops the sign bits left by the arithmetic shift: flag 2 packs to 32768, which
        // is negative as a short, yet shifts and masks back to 2.
        return new ExpireTimeInfo((short) (expireTime >> 14 & 3), (short) (expireTime & 0x3FFF));
    }
}
