package IxriLix.Data.Starfish.Client.Util;

import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MurMurHash2Test
{
    private static int hash(String key)
    {
        // UTF-8 fixed so the bytes don't depend on the platform charset
        return MurMurHash2.hash(key.getBytes(StandardCharsets.UTF_8));
    }
    
    @Test
    public void tailBytesWithTheHighBitSetKeepTheNextByte()
    {
        // "é" and "ê" are two bytes each, 0xC3 0xA9 and 0xC3 0xAA
        assertNotEquals(hash("é"), hash("ê"));
        // three bytes, fewer than one 4-byte block, so all of them are hashed as the tail
        assertNotEquals(hash("éa"), hash("êa"));
    }
}
