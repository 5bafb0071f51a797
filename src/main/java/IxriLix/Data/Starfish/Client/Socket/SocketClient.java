/*
 * Speaks the client side of a binary key-value protocol over one blocking TCP socket. connect
 * opens the socket and runs the init handshake. After that, each operation builds one request
 * frame (type byte, 16-byte session id, then operation-specific sizes, key and value), writes it,
 * and reads a one-byte status; get and getRecordCount then go on to read a payload. Requests and
 * replies are strictly paired on the shared handler, so calls must not interleave across threads.
 * Transport errors reach callers as CONNECT_BROKEN, while record count failures throw.
 */
package IxriLix.Data.Starfish.Client.Socket;

import IxriLix.Data.Starfish.Client.Util.BitConverter;
import IxriLix.Data.Starfish.Core.GetOperationInfo;
import IxriLix.Data.Starfish.Core.IDatabase;
import IxriLix.Data.Starfish.Core.IDisposable;
import IxriLix.Data.Starfish.Core.OperationStatus;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

/**
 * socket client
 * 
 */
public class SocketClient implements IDatabase, IDisposable
{
    private String address;
    private int port;
    private int timeoutInMilliseconds;
    /**
     * Replaced on every connect, and all operations use whichever socket is current.
     */
    private Socket handler;   
    private boolean isDisposed;
    
    /**
     * Initializes a new instance of the SocketClient class
     * 
     * @param address the server address
     * @param port the server port
     * @param timeoutInMilliseconds socket timout(ms)
     */
    public SocketClient(String address, int port, int timeoutInMilliseconds)
    {
        this.address = address;
        // The socket connects to the given port plus 1000, so port 9000 dials 10000.
        this.port = port + 1000;
        this.timeoutInMilliseconds = timeoutInMilliseconds;
    }   
   
    
    public void connect(UUID sessionId) throws Exception
    {
        InetAddress addr = InetAddress.getByName(this.address);
        handler = new Socket();
        // No-delay sends each small request frame at once rather than holding it to coalesce with
        // later writes.
        handler.setTcpNoDelay(true);
        // Bounds every blocking read. A timeout raises an exception, which
        // SocketUtil.receiveDataWithStatus turns into CONNECT_BROKEN.
        handler.setSoTimeout(this.timeoutInMilliseconds);
        handler.connect(new InetSocketAddress(addr, this.port));
        
        OperationStatus status = this.sendClientInfo(sessionId);
        if (status != OperationStatus.SUCCESS)
        {
            // Close before throwing so a refused handshake does not leave the socket open.
            this.close();
            throw new Exception(String.format("send client info error, error code is: %s", status));
        }
    }
    
    /**
     * The init frame is 17 bytes: the INIT type byte followed by the session id. The server
     * answers with one status byte, which is returned as decoded. A transport failure on either
     * step returns CONNECT_BROKEN.
     */
    private OperationStatus sendClientInfo(UUID sessionId) throws Exception
    {
        byte[] operationBytes = Constants.InitOperationBytes;
        byte[] sessionIdBytes = BitConverter.uuidToByteArray(sessionId);
        byte[] data = new byte[MessageSizes.OPERATION_TYPE + MessageSizes.SESSION_ID_SIZE];
        {
            int pos = 0;
            System.arraycopy(operationBytes, 0, data, pos, MessageSizes.OPERATION_TYPE);
            pos += MessageSizes.OPERATION_TYPE;
            System.arraycopy(sessionIdBytes, 0, data, pos, MessageSizes.SESSION_ID_SIZE);
        }
        
        OperationStatus status = SocketUtil.sendDataWithStatus(this.handler, data, 0, data.length);
        if (status != OperationStatus.SUCCESS)
            return status;
        
        data = new byte[MessageSizes.OPERATION_STATUS];
        status = SocketUtil.receiveDataWithStatus(this.handler, data, 0, data.length);
        if (status != OperationStatus.SUCCESS)
            return status;
                
        status = MessageHelper.getOperationStatus(data);
        return status;
    }
    
    @Override
    public boolean isConnected()
    {
        // Reflects Socket.isConnected, which reports whether the socket ever connected rather than
        // whether the peer is still reachable.
        return this.handler.isConnected();
    }

    /**
     * get record count of store
     * 
     * @param sessionId
     * @throws Exception 
     */
    @Override
    public long getRecordCount(UUID sessionId) throws Exception
    {
        // Sends a 17-byte frame of the type byte and session id, then expects a status byte and,
        // after SUCCESS, the 8-byte count. Every failure, whether transport or server status,
        // throws with the status in the message instead of returning it.
        byte[] operationBytes = Constants.GetRecordCountOperationBytes;
        byte[] sessionIdBytes = BitConverter.uuidToByteArray(sessionId);
        byte[] data = new byte[MessageSizes.OPERATION_TYPE + MessageSizes.GET_RECORD_COUNT_HEADER];
        {
            int pos = 0;
            System.arraycopy(operationBytes, 0, data, pos, MessageSizes.OPERATION_TYPE);
            pos += MessageSizes.OPERATION_TYPE;
            System.arraycopy(sessionIdBytes, 0, data, pos, MessageSizes.SESSION_ID_SIZE);
            pos += MessageSizes.SESSION_ID_SIZE;
        }
                        
        OperationStatus status = SocketUtil.sendDataWithStatus(this.handler, data, 0, data.length);
        if (status != OperationStatus.SUCCESS)
            throw new Exception(String.format("get record count operation failed, error code: %s", status));
        
        data = new byte[MessageSizes.OPERATION_STATUS];
        status = SocketUtil.receiveDataWithStatus(this.handler, data, 0, data.length);
        if (status != OperationStatus.SUCCESS)
            throw new Exception(String.format("get record count operation failed, error code: %s", status));
               
        status = MessageHelper.getOperationStatus(data);
        if (status != OperationStatus.SUCCESS)
            throw new Exception(String.format("get record count operation failed, error code: %s", status));
        
        // The count is read only after SUCCESS; on any other status the method throws before
        // consuming further bytes.
        data = new byte[MessageSizes.RECORD_COUNT_SIZE];
        status = SocketUtil.receiveDataWithStatus(this.handler, data, 0, data.length);
        if (status != OperationStatus.SUCCESS)
            throw new Exception(String.format("get record count operation failed, error code: %s", status));
        
        return MessageHelper.getRecordCount(data);
    }
    
    /**
     * set the value to specifiy key
     * 
     * @param sessionId
     * @param key
     * @param value
     * @throws Exception 
     */
    @Override
    public OperationStatus set(UUID sessionId, byte[] key, byte[] value) throws Exception
    {
        // Frame layout is type, session id, 2-byte key size, 4-byte value size, key, then value. A
        // 3-byte key with a 10-byte value gives 1 + 22 + 3 + 10 = 36 bytes, written in one call.
        byte[] operationBytes = Constants.SetDataOperationBytes;
        byte[] sessionIdBytes = BitConverter.uuidToByteArray(sessionId);
        // The key length must fit in a short (at most 32767) to be carried unchanged in the 2-byte
        // field.
        byte[] keySizeBytes = MessageHelper.toKeySizeBytes((short) key.length);
        byte[] valueSizeBytes = MessageHelper.toValueSizeBytes(value.length);
        byte[] data = new byte[MessageSizes.OPERATION_TYPE + MessageSizes.SET_DATA_HEADER + key.length + value.length];
        {
            int pos = 0;
            System.arraycopy(operationBytes, 0, data, pos, MessageSizes.OPERATION_TYPE);
            pos += MessageSizes.OPERATION_TYPE;
            System.arraycopy(sessionIdBytes, 0, data, pos, MessageSizes.SESSION_ID_SIZE);
            pos += MessageSizes.SESSION_ID_SIZE;
            System.arraycopy(keySizeBytes, 0, data, pos, MessageSizes.KEY_SIZE);
            pos += MessageSizes.KEY_SIZE;
            System.arraycopy(valueSizeBytes, 0, data, pos, MessageSizes.VALUE_SIZE);
            pos += MessageSizes.VALUE_SIZE;
            System.arraycopy(key, 0, data, pos, key.length);
            pos += key.length;
            System.arraycopy(value, 0, data, pos, value.length);
        }
        
        // sendDataWithStatus catches write errors and reports them as CONNECT_BROKEN instead of
        // throwing.
        OperationStatus status = SocketUtil.sendDataWithStatus(handler, data, 0, data.length);
        if (status != OperationStatus.SUCCESS)
            return status;
        
        data = new byte[MessageSizes.OPERATION_STATUS];
        status = SocketUtil.receiveDataWithStatus(this.handler, data, 0, data.length);
        if (status != OperationStatus.SUCCESS)
            return status;
                
        // Transport failures were returned above as CONNECT_BROKEN, so from here on the status is
        // the one the server sent.
        status = MessageHelper.getOperationStatus(data);
        return status;
    }

    /**
     * set the value to specifiy key
     * 
     * @param sessionId
     * @param key
     * @param value
     * @param expireTimeFlag
     * @param expireTimeValue
     * @throws Exception 
     */
    @Override
    public OperationStatus set(UUID sessionId, byte[] key, byte[] value, int expireTimeFlag, int expireTimeValue) throws Exception
    {
        // Same layout as the plain set, with the 2-byte packed expiry inserted after the value
        // size and before the key.
        byte[] operationBytes = Constants.SetDataWithExpireTimeOperationBytes;
        byte[] sessionIdBytes = BitConverter.uuidToByteArray(sessionId);
        byte[] keySizeBytes = MessageHelper.toKeySizeBytes((short) key.length);
        byte[] valueSizeBytes = MessageHelper.toValueSizeBytes(value.length);
        // The flag must be 0 to 3 and the value 0 to 16383 for the packed short to carry them as
        // given; see MessageHelper.toExpireTimeBytes.
        byte[] expireTimeBytes = MessageHelper.toExpireTimeBytes((short) expireTimeFlag, (short) expireTimeValue);
        byte[] data = new byte[MessageSizes.OPERATION_TYPE + MessageSizes.SET_DATA_WITH_EXPIRE_TIME_HEADER + key.length + value.length];
        {
            int pos = 0;
            System.arraycopy(operationBytes, 0, data, pos, MessageSizes.OPERATION_TYPE);
            pos += MessageSizes.OPERATION_TYPE;
            System.arraycopy(sessionIdBytes, 0, data, pos, MessageSizes.SESSION_ID_SIZE);
            pos += MessageSizes.SESSION_ID_SIZE;
            System.arraycopy(keySizeBytes, 0, data, pos, MessageSizes.KEY_SIZE);
            pos += MessageSizes.KEY_SIZE;
            System.arraycopy(valueSizeBytes, 0, data, pos, MessageSizes.VALUE_SIZE);
            pos += MessageSizes.VALUE_SIZE;
            System.arraycopy(expireTimeBytes, 0, data, pos, MessageSizes.EXPIRE_TIME_SIZE);
            pos += MessageSizes.EXPIRE_TIME_SIZE;
            System.arraycopy(key, 0, data, pos, key.length);
            pos += key.length;
            System.arraycopy(value, 0, data, pos, value.length);
        }

        OperationStatus status = SocketUtil.sendDataWithStatus(handler, data, 0, data.length);
        if (status != OperationStatus.SUCCESS)
            return status;
        
        data = new byte[MessageSizes.OPERATION_STATUS];
        status = SocketUtil.receiveDataWithStatus(this.handler, data, 0, data.length);
        if (status != OperationStatus.SUCCESS)
            return status;
                
        status = MessageHelper.getOperationStatus(data);
        return status;
    }
    
    /**
     * get the value from specifiy key
     * 
     * @param sessionId
     * @param key
     * @throws Exception 
     */
    @Override
    public GetOperationInfo get(UUID sessionId, byte[] key) throws Exception
    {
        // The reply is a status byte, then, on SUCCESS, a 4-byte value size and that many value
        // bytes. Any non-success status stops reading and returns the info without setting value
        // here.
        GetOperationInfo getInfo = new GetOperationInfo();
        
        byte[] operationBytes = Constants.GetDataOperationBytes;
        byte[] sessionIdBytes = BitConverter.uuidToByteArray(sessionId);
        byte[] keySizeBytes = MessageHelper.toKeySizeBytes((short) key.length);
        byte[] data = new byte[MessageSizes.OPERATION_TYPE + MessageSizes.GET_DATA_HEADER + key.length];
        {
            int pos = 0;
            System.arraycopy(operationBytes, 0, data, pos, MessageSizes.OPERATION_TYPE);
            pos += MessageSizes.OPERATION_TYPE;
            System.arraycopy(sessionIdBytes, 0, data, pos, MessageSizes.SESSION_ID_SIZE);
            pos += MessageSizes.SESSION_ID_SIZE;
            System.arraycopy(keySizeBytes, 0, data, pos, MessageSizes.KEY_SIZE);
            pos += MessageSizes.KEY_SIZE;
            System.arraycopy(key, 0, data, pos, key.length);
        }
        
        getInfo.status = SocketUtil.sendDataWithStatus(handler, data, 0, data.length);
        if (getInfo.status != OperationStatus.SUCCESS)
            return getInfo;
        
        data = new byte[MessageSizes.OPERATION_STATUS];
        getInfo.status = SocketUtil.receiveDataWithStatus(this.handler, data, 0, data.length);
        if (getInfo.status != OperationStatus.SUCCESS)
            return getInfo;
                
        // KEY_NOT_FOUND and every other server status end here, with no value bytes consumed.
        getInfo.status = MessageHelper.getOperationStatus(data);
        if (getInfo.status != OperationStatus.SUCCESS)
            return getInfo;

        data = new byte[MessageSizes.VALUE_SIZE];
        getInfo.status = SocketUtil.receiveDataWithStatus(this.handler, data, 0, data.length);
        if (getInfo.status != OperationStatus.SUCCESS)
            return getInfo;
                       
        int valueSize = MessageHelper.getValueSize(data);
        // A negative size cannot be a length. Reporting CONNECT_BROKEN lets DatabaseSocketProxy
        // reconnect, since the rest of the reply cannot be framed.
        if (valueSize < 0)
        {
            getInfo.status = OperationStatus.CONNECT_BROKEN;
            return getInfo;
        }
        
        // Reads in chunks of at most BUFFER_SIZE so the temporary buffer stays bounded. For
        // example, a 2,621,440-byte value arrives as 1,048,576 + 1,048,576 + 524,288. A size of 0
        // skips the loop and yields an empty array with status SUCCESS.
        int chunkCapacity = Math.min(valueSize, MessageSizes.BUFFER_SIZE);
        ByteArrayOutputStream valueStream = new ByteArrayOutputStream(chunkCapacity);
        byte[] buffer = new byte[chunkCapacity];
        for (int remaining = valueSize; remaining > 0; )
        {
            int chunkSize = Math.min(remaining, buffer.length);
            getInfo.status = SocketUtil.receiveDataWithStatus(handler, buffer, 0, chunkSize);
            if (getInfo.status != OperationStatus.SUCCESS)
                return getInfo;
            valueStream.write(buffer, 0, chunkSize);
            remaining -= chunkSize;
        }
                
        getInfo.value = valueStream.toByteArray();
        return getInfo;
    }
    
    /**
     * delete the data by specifiy key
     * 
     * @param sessionId
     * @param key
     * @throws Exception 
     */
    @Override
    public OperationStatus delete(UUID sessionId, byte[] key) throws Exception 
    {
        // The frame is type, session id, 2-byte key size, then key. The reply is one status byte,
        // returned as decoded.
        byte[] operationBytes = Constants.DeleteDataOperationBytes;
        byte[] sessionIdBytes = BitConverter.uuidToByteArray(sessionId);
        byte[] keySizeBytes = MessageHelper.toKeySizeBytes((short) key.length);
        byte[] data = new byte[MessageSizes.OPERATION_TYPE + MessageSizes.DELETE_DATA_HEADER + key.length];
        {
            int pos = 0;
            System.arraycopy(operationBytes, 0, data, pos, MessageSizes.OPERATION_TYPE);
            pos += MessageSizes.OPERATION_TYPE;
            System.arraycopy(sessionIdBytes, 0, data, pos, MessageSizes.SESSION_ID_SIZE);
            pos += MessageSizes.SESSION_ID_SIZE;
            System.arraycopy(keySizeBytes, 0, data, pos, MessageSizes.KEY_SIZE);
            pos += MessageSizes.KEY_SIZE;
            System.arraycopy(key, 0, data, pos, key.length);
        }
        
        OperationStatus status = SocketUtil.sendDataWithStatus(handler, data, 0, data.length);
        if (status != OperationStatus.SUCCESS)
            return status;
        
        data = new byte[MessageSizes.OPERATION_STATUS];
        status = SocketUtil.receiveDataWithStatus(this.handler, data, 0, data.length);
        if (status != OperationStatus.SUCCESS)
            return status;
                
        status = MessageHelper.getOperationStatus(data);
        return status;
    }
    
    /**
     * close the client link
     */    
    public void close()
    {
        // Best effort: notifies the server with the single CLOSE byte, shuts down both directions
        // and closes the socket. Every exception from these steps is swallowed, so none reaches
        // the caller, even on an already broken socket.
        try 
        {
            SocketUtil.sendDataWithStatus(this.handler, Constants.CloseOperationBytes, 0, 1);
            handler.shutdownInput();
            handler.shutdownOutput();
            handler.close();
        } 
        catch (Exception e){}
    }
    
    /**
     * dispose the client
     */
    @Override
    public void dispose()
    {
        // The guard makes dispose idempotent. close itself has no such guard and may be called
        // repeatedly, as the proxy does on each reconnect.
        if (this.isDisposed)
            return;
        
        this.close();
        this.isDisposed = true;
    }    
}
