package IxriLix.Data.Starfish.Client.Socket;

/**
 * operation types
 * 
 */
public enum OperationTypes 
{
    /**
     * unkonw operation
     */
    UNKONW,
    
    /**
     * init operation
     */
    INIT,
    
    /**
     * get operation type
     */
    GET_DATA,
    
    /**
     * set operation type
     */
    SET_DATA,
    
    /**
     * set with expire time operation type
     */
    SET_DATA_WITH_EXPIRE_TIME,
    
    /**
     * delete operation type
     */
    DELETE_DATA,
    
    /**
     * get record cout operation type
     */
    GET_RECORD_COUNT,
    
    /**
     * open operation
     */
    OPEN,
    
    /**
     * close operation
     */
    CLOSE
}
