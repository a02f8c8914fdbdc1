/*
 * Cipher parameters holding raw key bytes. The constructors copy the given slice, so later changes
 * to the caller's array do not reach it. getKey returns the internal array itself.
 */
package unnamed;

public class KeyBytes
    implements CipherParameters
{
    private byte[] key;

    public KeyBytes(
        byte[] param)
    {
    	this(param, 0, param.length);
    }

    public KeyBytes(
        byte[] param,
        int    offset,
        int    length)
    {
        key = new byte[length];

        System.arraycopy(param, offset, key, 0, length);
    }

    public byte[] getKey()
    {
        return key;
    }
}
