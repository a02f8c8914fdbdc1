/*
 * Pairs an IV with the inner cipher parameters, for instance a key. The constructor copies the IV
 * slice into its own array. getIv returns that array itself, so changes made to it affect this
 * object.
 */
package unnamed;

public class ParametersWithIv
    implements CipherParameters
{
    private byte[]              iv;
    private CipherParameters    parameters;

    public ParametersWithIv(
        CipherParameters    parameters,
        byte[]              iv)
    {
        // Uses the whole array as the IV.
        this(parameters, iv, 0, iv.length);
    }

    public ParametersWithIv(
        CipherParameters    parameters,
        byte[]              iv,
        int                 ivOff,
        int                 ivLen)
    {
        this.iv = new byte[ivLen];
        this.parameters = parameters;

        System.arraycopy(iv, ivOff, this.iv, 0, ivLen);
    }

    public byte[] getIv()
    {
        return iv;
    }

    /**
     * return the underlying CipherParameters object.
     *
     * @return the CipherParameters object nested inside this one.
     */
    public CipherParameters getParameters()
    {
        return parameters;
    }
}
