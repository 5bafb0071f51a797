package IxriLix.Data.Starfish.Client.Socket;

import IxriLix.Data.Starfish.Core.OperationStatus;

import java.net.Socket;

/**
 * socket tool
 * 
 */
final class SocketUtil 
{
    /**
     * receive the data from socket
     * 
     * @param context the socket client context
     * @param data the data will be receive
     * @param index data index will be write
     * @param size the data size to receive
     * @throws Exception 
     */
    static void receiveData(Context context, byte[] data, int index, int size) throws Exception
    {
        // read may return fewer bytes than asked, so the loop runs until size bytes arrive. End of
        // stream returns -1 and throws instead of looping.
        int receivedSize = 0;
        for (int pos = 0; pos < size; pos += receivedSize)
        {
            receivedSize = context.Handler.getInputStream().read(data, index + pos, size - pos);
            if (receivedSize <= 0)
                throw new Exception(String.format("need receive %d bytes, but actual receive %d bytes.", size, receivedSize));
        }
    }
    
    /**
     * send the data to socket
     * 
     * @param context the socket client context
     * @param data the data to send
     * @param index the offset of the data to send
     * @param size the data size to send
     * @throws Exception 
     */
    static void sendData(Context context, byte[] data, int index, int size) throws Exception
    {
        context.Handler.getOutputStream().write(data, index, size);
    }
    
    /**
     * receive the data from server
     * 
     * @param handler
     * @param data
     * @param index
     * @param size
     * @return
     * @throws Exception 
     */
    static OperationStatus receiveDataWithStatus(Socket handler, byte[] data, int index, int size) throws Exception
    {
        // Any exception, including a read timeout, becomes CONNECT_BROKEN after its stack trace is
        // printed. Callers get a status, never the exception.
        try
        {
            int receivedSize = 0;
            for (int pos = 0; pos < size; pos += receivedSize)
            {
                // Fills data from index up to index + size, so the array must have that much room.
                receivedSize = handler.getInputStream().read(data, index + pos, size - pos);
                if (receivedSize <= 0)
                    throw new Exception(String.format("need receive %d bytes, but actual receive %d bytes.", size, receivedSize));
            }
            return OperationStatus.SUCCESS;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return OperationStatus.CONNECT_BROKEN;
        }
    }
    
    /**
     * send data to server
     * 
     * @param handler
     * @param data
     * @param index
     * @param size
     * @return
     * @throws Exception 
     */
    static OperationStatus sendDataWithStatus(Socket handler, byte[] data, int index, int size) throws Exception
    {
        try
        {
            // OutputStream.write either writes all size bytes or throws. A partial send still
            // reports CONNECT_BROKEN.
            handler.getOutputStream().write(data, index, size);
            return OperationStatus.SUCCESS;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return OperationStatus.CONNECT_BROKEN;
        }
    }
}
