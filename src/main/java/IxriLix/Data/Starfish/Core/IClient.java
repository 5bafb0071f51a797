/*
 * Declares a client session to a key-value store. The caller sets the connection string, opens the
 * session, selects a database and table, then sets, gets and deletes byte-array keys before
 * closing. It also provides dispose from IDisposable.
 */
package IxriLix.Data.Starfish.Core;

import IxriLix.Data.Starfish.Client.ConnectionState;

public interface IClient extends IDisposable {
    /** 获取与设置连接的链接信息 */
    String getConnectionString() throws Exception;
    /**
     * This setter returns a String rather than void, and what that String holds is left to the
     * implementation.
     */
    String setConnectionString(String value) throws Exception;
    
    /** 获取一个连接的连接超时设置 */
    int getConnectionTimeout() throws Exception;
    
    /** 获取一个命令的执行超时设置 */
    int getCommandTimeout() throws Exception;
    
    /** 获取当前操作的数据库 */
    String getDatabase() throws Exception;
    
    /** 获取当前操作的表 */
    String getTable() throws Exception;
    
    /** 获取当前操作的表的记录数量 */
    long getRecordCount() throws Exception;
    
    /** 获取连接的当前状态 */
    ConnectionState getState() throws Exception;
    
    /** 获取客户端与服务器的连接健康状态 */
    boolean isHealthy() throws Exception;
    
    /** 使用连接字符串中的值打开数据库连接 */
    void open() throws Exception;
    
    /** 关闭与数据库的连接 */
    void close() throws Exception;
    
    /** 与数据库的另一张表建立连接 */
    OperationStatus switchTable(String database,String tableName) throws Exception;
    
    /** 将键值写入数据库 */
    OperationStatus set(byte[] key,byte[] value) throws Exception;
    
    /** 将键值写入数据库（带有效期） */
    OperationStatus set(byte[] key,byte[] value,long expire) throws Exception;
    
    /** 从数据库中读取键值 */
    GetOperationInfo get(byte[] key) throws Exception;
    
    /** 删除数据库中的键值 */
    OperationStatus delete(byte[] key) throws Exception;
}
