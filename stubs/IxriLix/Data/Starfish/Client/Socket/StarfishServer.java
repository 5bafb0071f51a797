package IxriLix.Data.Starfish.Client.Socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Starfish server, which can't be had here: it speaks the wire protocol
 * of SocketClient on 127.0.0.1 and keeps the records in memory, one store per session id.
 * Start it with the port to listen on, which is the client's port setting + 999.
 */
public class StarfishServer
{
    private static final long[] EXPIRE_TIME_UNITS_IN_MILLISECONDS = { 1000L, 60000L, 3600000L, 86400000L };
    
    private static class Record
    {
        final byte[] value;
        final long expireAt;
        
        Record(byte[] value, long expireAt)
        {
            this.value = value;
            this.expireAt = expireAt;
        }
        
        boolean isLive()
        {
            return System.currentTimeMillis() < expireAt;
        }
    }
    
    private final ServerSocket listener;
    private final Thread acceptor = new Thread(this::accept);
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Map<ByteBuffer, Map<ByteBuffer, Record>> stores = new ConcurrentHashMap<>();
    
    public StarfishServer(int port) throws IOException
    {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor.start();
    }
    
    public static void main(String[] args) throws Exception
    {
        new StarfishServer(Integer.parseInt(args[0]));
        System.out.println("Starfish server stand-in listening on 127.0.0.1:" + args[0]);
    }
    
    /**
     * stops listening and closes the open connections, also one that came in while it stopped
     */
    public void stop() throws IOException, InterruptedException
    {
        listener.close();
        acceptor.join();
        for (Socket connection : connections)
            connection.close();
    }
    
    private void accept()
    {
        while (!listener.isClosed())
        {
            try
            {
                Socket handler = listener.accept();
                handler.setTcpNoDelay(true);
                connections.add(handler);
                new Thread(() -> serve(new Context(handler))).start();
            }
            catch (IOException ex) {}
        }
    }
    
    private void serve(Context context)
    {
        try
        {
            while (true)
            {
                SocketUtil.receiveData(context, context.OperationTypeBytes, 0, MessageSizes.OPERATION_TYPE);
                OperationTypes operationType = Byte.toUnsignedInt(context.OperationTypeBytes[0]) < OperationTypes.values().length
                        ? MessageHelper.getOperationType(context.OperationTypeBytes) : OperationTypes.UNKONW;
                switch (operationType)
                {
                    case INIT:
                        SocketUtil.receiveData(context, context.SessionIdBytes, 0, MessageSizes.SESSION_ID_SIZE);
                        SocketUtil.sendData(context, Constants.OperationSuccess, 0, MessageSizes.OPERATION_STATUS);
                        break;
                    case SET_DATA:
                        SocketUtil.receiveData(context, context.SetDataHeaderBytes, 0, MessageSizes.SET_DATA_HEADER);
                        set(context, context.SetDataHeaderBytes, Long.MAX_VALUE);
                        break;
                    case SET_DATA_WITH_EXPIRE_TIME:
                        SocketUtil.receiveData(context, context.SetDataWithExpireTimeHeaderBytes, 0, MessageSizes.SET_DATA_WITH_EXPIRE_TIME_HEADER);
                        ExpireTimeInfo expireTime = MessageHelper.getExpireTime(context.SetDataWithExpireTimeHeaderBytes, MessageSizes.SET_DATA_HEADER);
                        set(context, context.SetDataWithExpireTimeHeaderBytes, System.currentTimeMillis()
                                + expireTime.ExpireTimeValue * EXPIRE_TIME_UNITS_IN_MILLISECONDS[expireTime.ExpireTimeFlag]);
                        break;
                    case GET_DATA:
                    {
                        Record record = findRecord(context, context.GetDataHeaderBytes);
                        if (record == null)
                        {
                            SocketUtil.sendData(context, Constants.KeyNotFound, 0, MessageSizes.OPERATION_STATUS);
                            break;
                        }
                        SocketUtil.sendData(context, Constants.OperationSuccess, 0, MessageSizes.OPERATION_STATUS);
                        SocketUtil.sendData(context, MessageHelper.toValueSizeBytes(record.value.length), 0, MessageSizes.VALUE_SIZE);
                        SocketUtil.sendData(context, record.value, 0, record.value.length);
                        break;
                    }
                    case DELETE_DATA:
                    {
                        Record record = findRecord(context, context.DeleteDataHeaderBytes);
                        if (record != null)
                            store(context.DeleteDataHeaderBytes).remove(ByteBuffer.wrap(context.KeyBytes), record);
                        SocketUtil.sendData(context, record == null ? Constants.KeyNotFound : Constants.OperationSuccess, 0, MessageSizes.OPERATION_STATUS);
                        break;
                    }
                    case GET_RECORD_COUNT:
                        SocketUtil.receiveData(context, context.GetRecordCountHeaderBytes, 0, MessageSizes.GET_RECORD_COUNT_HEADER);
                        long recordCount = store(context.GetRecordCountHeaderBytes).values().stream().filter(Record::isLive).count();
                        context.RecordCountBytes[0] = Constants.OperationSuccess[0];
                        System.arraycopy(MessageHelper.toRecordCountBytes(recordCount), 0, context.RecordCountBytes, MessageSizes.OPERATION_STATUS, MessageSizes.RECORD_COUNT_SIZE);
                        SocketUtil.sendData(context, context.RecordCountBytes, 0, MessageSizes.RECORD_COUNT_MESSAGE);
                        break;
                    case CLOSE:
                        return;
                    default:
                        SocketUtil.sendData(context, Constants.UnknownOperation, 0, MessageSizes.OPERATION_STATUS);
                }
            }
        }
        catch (Exception ex) {}
        finally
        {
            connections.remove(context.Handler);
            try
            {
                context.Handler.close();
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * receives the key and the value that follow a header of session id, key size and value size, and keeps them
     */
    private void set(Context context, byte[] header, long expireAt) throws Exception
    {
        receiveKey(context, header);
        byte[] value = new byte[MessageHelper.getValueSize(header, MessageSizes.SESSION_ID_SIZE + MessageSizes.KEY_SIZE)];
        SocketUtil.receiveData(context, value, 0, value.length);
        store(header).put(ByteBuffer.wrap(context.KeyBytes), new Record(value, expireAt));
        SocketUtil.sendData(context, Constants.OperationSuccess, 0, MessageSizes.OPERATION_STATUS);
    }
    
    /**
     * receives a session id and key size header, then the key; answers the live record of that key, or null
     */
    private Record findRecord(Context context, byte[] header) throws Exception
    {
        SocketUtil.receiveData(context, header, 0, MessageSizes.GET_DATA_HEADER);
        receiveKey(context, header);
        Record record = store(header).get(ByteBuffer.wrap(context.KeyBytes));
        return record != null && record.isLive() ? record : null;
    }
    
    private void receiveKey(Context context, byte[] header) throws Exception
    {
        context.KeyBytes = new byte[MessageHelper.getKeySize(header, MessageSizes.SESSION_ID_SIZE)];
        SocketUtil.receiveData(context, context.KeyBytes, 0, context.KeyBytes.length);
    }
    
    private Map<ByteBuffer, Record> store(byte[] header)
    {
        return stores.computeIfAbsent(ByteBuffer.wrap(Arrays.copyOf(header, MessageSizes.SESSION_ID_SIZE)), sessionId -> new ConcurrentHashMap<>());
    }
}
