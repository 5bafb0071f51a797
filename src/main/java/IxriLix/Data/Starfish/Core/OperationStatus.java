package IxriLix.Data.Starfish.Core;

/**
 * Add new constants at the end if ordinals are stored or sent.
 */
public enum OperationStatus {
	/**未定义状态**/
    UNKNOW,
	/**操作成功**/
	SUCCESS,
    /**操作失败，无具体错误信息**/
    FAILED,
    /**键值未找到错误**/
    KEY_NOT_FOUND,
    /**拒绝访问**/
    ACCESS_DENIED,
    /**数据库或表不存在**/
    DATABASE_OR_TABLE_NOT_EXIST,
    /**连接已断开**/
    CONNECT_BROKEN,
    /**路由表错误**/
    ROUTER_TABLE_ERROR,
    /**有效期上限过大**/
    EXPIRE_TIME_OVERFLOW,
    /**服务器错误**/
    SERVER_ERROR,
    /**客户端错误**/
    CLIENT_ERROR,
    /**超时**/
    TIMEOUT,
    /**未定义操作**/
    UNKONW_OPERATION
}
