package IxriLix.Data.Starfish.Client.Socket;

/**
 * expire time info
 * 
 */
class ExpireTimeInfo
{
    /**
     * Hold the 2-bit flag and 14-bit value unpacked by MessageHelper.getExpireTime.
     */
    public short ExpireTimeFlag;
    public short ExpireTimeValue;
    
    /**
     * Initializes a new instance of the ExpireTimeInfo class
     * 
     * @param expireTimeFlag
     * @param expireTimeValue 
     */
    public ExpireTimeInfo(short expireTimeFlag, short expireTimeValue)
    {
        this.ExpireTimeFlag = expireTimeFlag;
        this.ExpireTimeValue = expireTimeValue;
    }
}
