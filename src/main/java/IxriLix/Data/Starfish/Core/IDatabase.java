/*
 * Declares key-value storage where every call names its session by UUID. A timed write takes an
 * expiry flag and value pair, unlike the client's single long expire.
 */
package IxriLix.Data.Starfish.Core;

import java.util.UUID;

public interface IDatabase {
    /**获取当前数据库的连接状态**/
    boolean isConnected() throws Exception;
    
    /**获取数据库中一个表的记录数量**/
    long getRecordCount(UUID sessionId) throws Exception;
    
    /**将数据写入数据库，key-value格式**/
    OperationStatus set(UUID sessionId,byte[] key,byte[] value) throws Exception;
    
    /**将数据写入数据库，key-value格式，带有效期**/
    OperationStatus set(UUID sessionId,byte[] key,byte[] value,int expireTimeFlag,int expireTimeValue) throws Exception;
    
    /**从数据库中取出一个数据，key-value格式**/
    GetOperationInfo get(UUID sessionId,byte[] key) throws Exception;
    
    /**从数据库中删除一个数据，key-value格式**/
    OperationStatus delete(UUID sessionId,byte[] key) throws Exception;
}
