/*
 * Bundles one socket with preallocated byte arrays, one per protocol field or header, each sized
 * from MessageSizes so a field can be filled in place without allocating. SocketUtil.receiveData
 * and sendData reach the socket through Handler.
 */
package IxriLix.Data.Starfish.Client.Socket;

import java.net.Socket;
import java.util.UUID;

/**
 * Socket client context
 */
public class Context
{    
    public final Socket Handler;   
    public final byte[] OperationTypeBytes;
    public final byte[] KeySizeBytes;
    public final byte[] ValueSizeBytes;
    public final byte[] SessionIdBytes;
    public final byte[] ExpireTimeBytes;
    public final byte[] RecordCountBytes;
    
    /**
     * Not final and starts at 8 bytes, so code needing a longer key replaces the array rather than
     * growing it.
     */
    public byte[] KeyBytes;
    public final byte[] GetDataHeaderBytes;
    public final byte[] DeleteDataHeaderBytes;
    public final byte[] SetDataHeaderBytes;
    public final byte[] SetDataWithExpireTimeHeaderBytes;
    public final byte[] GetRecordCountHeaderBytes;
    public final byte[] BufferBytes;
    /**
     * Left null by the constructor until assigned.
     */
    public UUID SessionId;
    
    /**
     * Initializes a new instance of the Context class
     * 
     * @param handler
     */
    public Context(Socket handler)
    {
        this.OperationTypeBytes = new byte[MessageSizes.OPERATION_TYPE];
        this.KeySizeBytes = new byte[MessageSizes.KEY_SIZE];
        this.ValueSizeBytes = new byte[MessageSizes.VALUE_SIZE];
        this.SessionIdBytes = new byte[MessageSizes.SESSION_ID_SIZE];
        this.ExpireTimeBytes = new byte[MessageSizes.EXPIRE_TIME_SIZE];
        // Sized for a whole record count reply of 9 bytes: the 1-byte status plus the 8-byte
        // count.
        this.RecordCountBytes = new byte[MessageSizes.RECORD_COUNT_MESSAGE];
        this.KeyBytes = new byte[8];
        this.GetDataHeaderBytes = new byte[MessageSizes.GET_DATA_HEADER];
        this.DeleteDataHeaderBytes = new byte[MessageSizes.DELETE_DATA_HEADER];
        this.SetDataHeaderBytes = new byte[MessageSizes.SET_DATA_HEADER];
        this.SetDataWithExpireTimeHeaderBytes = new byte[MessageSizes.SET_DATA_WITH_EXPIRE_TIME_HEADER];
        this.GetRecordCountHeaderBytes = new byte[MessageSizes.GET_RECORD_COUNT_HEADER];
        // One MiB scratch area, matching the chunk size used when reading values.
        this.BufferBytes = new byte[MessageSizes.BUFFER_SIZE];
        this.Handler = handler;
    }
}
