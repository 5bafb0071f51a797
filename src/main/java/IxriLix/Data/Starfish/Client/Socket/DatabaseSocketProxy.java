/*
 * Wraps a SocketClient so that callers get one reconnect and retry when a link breaks. The
 * constructor connects and performs the init handshake with the session id given here. The set,
 * get and delete methods forward to the client. When the result is CONNECT_BROKEN, they close the
 * socket, reconnect with that stored session id and send the same request once more, returning the
 * second result whatever it is. getRecordCount forwards without a retry, because the client throws
 * on failure rather than returning a status.
 */
package IxriLix.Data.Starfish.Client.Socket;

import IxriLix.Data.Starfish.Core.GetOperationInfo;
import IxriLix.Data.Starfish.Core.IDatabase;
import IxriLix.Data.Starfish.Core.IDisposable;
import IxriLix.Data.Starfish.Core.OperationStatus;

import java.util.UUID;

/**
 * socket client
 */
public class DatabaseSocketProxy implements IDatabase, IDisposable
{    
    private boolean isDisposed;
    /**
     * Session used for every handshake, including reconnects, independent of the session id passed
     * to each operation.
     */
    private UUID sessionId;
    private SocketClient socketClient;
    
    /**
     * initialize a instance of DatabaseSocketProxy
     * 
     * @param address
     * @param port
     * @param timeoutInMilliseconds
     * @param sessionId 
     */
    public DatabaseSocketProxy(String address, int port, int timeoutInMilliseconds, UUID sessionId) throws Exception
    {
        this.sessionId = sessionId;
        this.socketClient = new SocketClient(address, port, timeoutInMilliseconds);
        // Throws if the server refuses the handshake, so a constructed proxy has always completed
        // init.
        this.socketClient.connect(this.sessionId);
    }
    
    @Override
    public boolean isConnected()
    {
        return this.socketClient.isConnected();
    }

    @Override
    public long getRecordCount(UUID sessionId) throws Exception 
    {
        // Failures surface as exceptions from the client rather than as CONNECT_BROKEN, so no
        // reconnect happens here.
        return this.socketClient.getRecordCount(sessionId);
    }
    
    /**
     * set value by specifiy key
     * 
     * @param key
     * @param value
     * @throws Exception 
     */
    @Override
    public OperationStatus set(UUID sessionId, byte[] key, byte[] value) throws Exception
    {
        OperationStatus status = this.socketClient.set(sessionId, key, value);
        if (status == OperationStatus.CONNECT_BROKEN)
        {
            // Close first so the old socket is released before connect replaces it. connect may
            // throw if the new handshake fails, and that exception propagates to the caller
            // instead of a status.
            this.socketClient.close();
            this.socketClient.connect(this.sessionId);
            return this.socketClient.set(sessionId, key, value);
        }
        else
            return status;
    }
    
    /**
     * set the value to specifiy key
     * 
     * @param key
     * @param value
     * @param expireTimeFlag
     * @param expireTimeValue
     * @throws Exception 
     */
    @Override
    public OperationStatus set(UUID sessionId, byte[] key, byte[] value, int expireTimeFlag, int expireTimeValue) throws Exception
    {
        OperationStatus status = this.socketClient.set(sessionId, key, value, expireTimeFlag, expireTimeValue);
        if (status == OperationStatus.CONNECT_BROKEN)
        {
            this.socketClient.close();
            this.socketClient.connect(this.sessionId);
            return this.socketClient.set(sessionId, key, value, expireTimeFlag, expireTimeValue);
        }
        else
            return status;
    }
    
    /**
     * get the value from specifiy key
     * 
     * @param key
     * @throws Exception 
     */
    @Override
    public GetOperationInfo get(UUID sessionId, byte[] key) throws Exception
    {
        GetOperationInfo getInfo = this.socketClient.get(sessionId, key);
        // get reports transport failures through the status field of the returned info rather than
        // as a bare status.
        if (getInfo.status == OperationStatus.CONNECT_BROKEN)
        {
            this.socketClient.close();
            this.socketClient.connect(this.sessionId);
            return this.socketClient.get(sessionId, key);
        }
        else
            return getInfo;
    }
    
    /**
     * delete the data by specifiy key
     * 
     * @param key
     * @throws Exception 
     */
    @Override
    public OperationStatus delete(UUID sessionId, byte[] key) throws Exception
    {
        OperationStatus status = this.socketClient.delete(sessionId, key);
        if (status == OperationStatus.CONNECT_BROKEN)
        {
            this.socketClient.close();
            this.socketClient.connect(this.sessionId);
            return this.socketClient.delete(sessionId, key);
        }
        else
            return status;
    }

    /**
     * close the connection
     */    
    @Override
    public void dispose()
    {
        // The guard makes repeated dispose calls send the close message only once.
        if (!this.isDisposed)
        {
            this.socketClient.dispose();
            this.isDisposed = true;
        }
    }
}
