/*
 * Computes a 32-bit MurmurHash2-style hash over a byte range. The loop mixes each four-byte block
 * into a state started from the seed and the length, the switch folds in the leftover bytes, and
 * three shift-multiply steps spread the bits at the end.
 */
package IxriLix.Data.Starfish.Client.Util;

public final class MurMurHash2
{
    final static int SHIFT = 24;
    final static int MULTIPLIER = 0x5bd1e995;
    
    /**
     *整数哈希
     *@param data 要生成哈希的数组
     *@param off 数组的起始偏移量
     *@param len 数组的存储字节数
     *@return 哈希值
     */
    public static int hash(byte[] data, int off, int len) {
        // Uses a fixed default seed, so equal ranges always give equal hashes.
        return hash(data,0xc58f1a7b,off,len);
    }
    
    /**
     *整数哈希
     *@param data 要生成哈希的数组
     *@param seed 影响哈希的种子
     *@param off 数组的起始偏移量
     *@param len 数组的存储字节数
     *@return 哈希值
     */
    public static int hash(byte[] data, int seed, int off, int len) {
        // An empty range returns 0 whatever the seed.
        if(len == 0)
        {
            return 0;
        }
        
        int h= seed ^ len;
        int i=off;
        while(len >= 4)
        {
            int k = BitConverter.bytesToInt(data,i);
            k *= MULTIPLIER;
            k ^= k >> SHIFT;
            k *= MULTIPLIER;
            h = h * MULTIPLIER;
            h = h ^ k;
            len -= 4;
            i += 4;
        }
        
        // Here len is 0 to 3; for example, 7 bytes leave one block for the loop and three bytes
        // for case 3.
        switch(len)
        {
            case 3:
                h=(short)((data[i++] & 0xFF) | ((data[i++] & 0xFF) << 8)) ^ h;
                h = h ^ ((data[i] & 0xFF) << 16);
                h *= MULTIPLIER;
                break;
            case 2:
                h=(short)((data[i++] & 0xFF) | ((data[i] & 0xFF) << 8)) ^ h;
                h *= MULTIPLIER;
                break;
            case 1:
                h ^= data[i] & 0xFF;
                h *= MULTIPLIER;
                break;
        }
        
        h ^= h >> 13;
        h *= MULTIPLIER;
        h ^= h >> 15;
        return h;
    }
    
    /**
     *整数哈希
     *@param data 要生成哈希的数组
     *@return 哈希值
     */
    public static int hash(byte[] data) {
        // A null array hashes to 0, the same as an empty range.
        if(data == null)
            return 0;
        else
            return hash(data,0xc58f1a7b,0,data.length);
    }

}
