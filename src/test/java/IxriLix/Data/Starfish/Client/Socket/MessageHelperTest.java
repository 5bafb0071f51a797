/*
 * Round-trips each expire-time flag from 0 to 3 through toExpireTimeBytes and getExpireTime, read
 * at offset 0, with the value fixed at 0x3FFF, and checks both come back unchanged.
 */
package IxriLix.Data.Starfish.Client.Socket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageHelperTest
{
    @Test
    public void expireTimeRoundTripsEachFlag()
    {
        for (short flag = 0; flag <= 3; flag++)
        {
            ExpireTimeInfo expireTime = MessageHelper.getExpireTime(MessageHelper.toExpireTimeBytes(flag, (short) 0x3FFF), 0);
            assertEquals(flag, expireTime.ExpireTimeFlag);
            assertEquals(0x3FFF, expireTime.ExpireTimeValue);
        }
    }
}
