/*
 * Pairs a SecureRandom with inner cipher parameters. PaddedBufferedCipher.init unwraps it, giving
 * the random source to the padding and the inner parameters to the cipher. Both getters return the
 * stored references.
 */
package unnamed;

import java.security.SecureRandom;

public class ParametersWithRandom
    implements CipherParameters
{
    private SecureRandom     random;
    private CipherParameters parameters;

    /**
     * return the random source associated with this parameters set.
     *
     * @return the random byte source for this parameter set.
     */
    public SecureRandom getRandom()
    {
        return random;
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
