/*
 * Precomputes the one-byte wire codes for server reply statuses and client request types, each
 * holding its enum constant's ordinal, so request builders can copy a shared array instead of
 * encoding a code on every call.
 */
package IxriLix.Data.Starfish.Client.Socket;

import IxriLix.Data.Starfish.Core.OperationStatus;

public final class Constants
{    
    public static final byte[] OperationSuccess;
    public static final byte[] KeyNotFound;
    public static final byte[] UnknownOperation;
    public static final byte[] InitOperationBytes;
    public static final byte[] SetDataOperationBytes;
    public static final byte[] SetDataWithExpireTimeOperationBytes;
    public static final byte[] GetDataOperationBytes;
    public static final byte[] DeleteDataOperationBytes;
    public static final byte[] CloseOperationBytes;
    /**
     * get record count operation bytes
     */
    public static final byte[] GetRecordCountOperationBytes;
    
    /**
     * The values follow declaration order in OperationTypes and OperationStatus, so reordering or
     * inserting constants in either enum changes every byte produced here, and the peer decodes by
     * those same ordinals.
     */
    static
    {
        OperationSuccess = MessageHelper.toOperationStatusBytes(OperationStatus.SUCCESS);
        KeyNotFound = MessageHelper.toOperationStatusBytes(OperationStatus.KEY_NOT_FOUND);
        UnknownOperation = MessageHelper.toOperationStatusBytes(OperationStatus.UNKONW_OPERATION);

        // For example, INIT is the second OperationTypes constant, so InitOperationBytes is the
        // single byte 1.
        InitOperationBytes = MessageHelper.toOperationTypeBytes(OperationTypes.INIT);
        SetDataOperationBytes = MessageHelper.toOperationTypeBytes(OperationTypes.SET_DATA);
        SetDataWithExpireTimeOperationBytes = MessageHelper.toOperationTypeBytes(OperationTypes.SET_DATA_WITH_EXPIRE_TIME);
        GetDataOperationBytes = MessageHelper.toOperationTypeBytes(OperationTypes.GET_DATA);
        DeleteDataOperationBytes = MessageHelper.toOperationTypeBytes(OperationTypes.DELETE_DATA);
        CloseOperationBytes = MessageHelper.toOperationTypeBytes(OperationTypes.CLOSE);
        GetRecordCountOperationBytes = MessageHelper.toOperationTypeBytes(OperationTypes.GET_RECORD_COUNT);
    }
}
