package IxriLix.Data.Starfish.Core;

import java.util.UUID;

public interface IDatabase {
    /**获取当前数据库的连接状态**/
    boolean isConnected() throws Exception;
    
    /**获取数据库中一个表的记录数量**/
    long getRecordCount(UUID tableID) throws Exception;
    
    /**将数据写入数据库，key-value格式**/
    OperationStatus set(UUID tableID,byte[] key,byte[] value) throws Exception;
    
    /**将数据写入数据库，key-value格式，带两个整数参数**/
    OperationStatus set(UUID tableID,byte[] key,byte[] value,int begin,int end) throws Exception;
    
    /**从数据库中取出一个数据，key-value格式**/
    GetOperationInfo get(UUID tableID,byte[] key) throws Exception;
    
    /**从数据库中删除一个数据，key-value格式**/
    OperationStatus delete(UUID tableID,byte[] key) throws Exception;
}
