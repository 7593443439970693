package cipher;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;

import org.dmfs.android.authenticator.obfuscater.AbstractObfuscater;

/**
 * Obfuscates strings by XORing them with a key built from embedded bytes and random bytes generated at runtime. An optional hash is XORed in as well; the same hash must be passed to
 * deobfuscate the data.
 * <p>
 * This is a simple obfuscation not meant to resist extensive code analysis at runtime.
 * </p>
 * 
 */
public final class RandomKeyObfuscater extends AbstractObfuscater
{
    private static final byte[] keyPart = "kjnuziegbauisdvquzgcnhmidchozSDGFCIBdjkhbhjfszu".getBytes();
    // placeholder for the embedded key bytes
    private static final byte[] encodedKey = new byte[] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07 };
    private static final byte[] salt = randomBytes(256);
    private final byte[] iv = randomBytes(217);


    /**
     * XOR two byte arrays. The second one will be repeated as necessary.
     * 
     * @param one
     *            The first array.
     * @param two
     *            The second array.
     * @return A new array that contains the result.
     */
    private static byte[] xor(byte[] one, byte[] two)
    {
        // The result has the length of one and the key wraps around. For example, 5 bytes against
        // 2 use two[0], two[1], two[0], two[1], two[0]. An empty two throws ArithmeticException.
        byte[] res = new byte[one.length];
        int l2 = two.length;
        int l1 = one.length;
        for (int i = 0; i < l1; ++i)
        {
            res[i] = (byte) (one[i] ^ two[i % l2]);
        }

        return res;
    }


    /**
     * Creates a byte array of random bytes.
     * 
     * @param numBytes
     *            Size of the array.
     * @return The array with random bytes.
     */
    private static byte[] randomBytes(int numBytes)
    {
        SecureRandom random = new SecureRandom();
        byte[] rand = new byte[numBytes];
        random.nextBytes(rand);
        return rand;
    }


    @Override
    public String obfuscate(Context context, String hash, String value)
    {
        // null and "" are returned unchanged instead of being encoded.
        if (value == null || value.length() == 0)
        {
            return value;
        }

        // The combined key is 256 bytes, the length of salt. Values longer than that reuse the key
        // from its start.
        byte[] res = xor(value.getBytes(), xor(xor(salt, keyPart), xor(iv, encodedKey)));
        if (hash != null && hash.length() > 0)
        {
            res = xor(res, hash.getBytes());
        }
        return Base64.encodeToString(res, Base64.NO_WRAP);
    }


    @Override
    public String deobfuscate(Context context, String hash, String obfuscated)
    {
        if (obfuscated == null || obfuscated.length() == 0)
        {
            return obfuscated;
        }

        byte[] res = Base64.decode(obfuscated, Base64.NO_WRAP);
        if (hash != null && hash.length() > 0)
        {
            res = xor(res, hash.getBytes());
        }
        // getBytes and new String both use the platform default charset on each side.
        return new String(xor(res, xor(xor(salt, keyPart), xor(iv, encodedKey))));
    }
}
