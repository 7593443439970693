package solmemex;

import cipher.RandomKeyObfuscater;
import obfuscation.ObfuscaterProvider;

/**
 * Installs the obfuscater used by the {@link ObfuscaterProvider}.
 * 
 */
public final class ObfuscaterSetup
{
    /**
     * Flag whether the obfuscater is installed already;
     */
    private static boolean installed = false;


    /**
     * Synchronized and guarded, so only the first call installs. Later calls keep that instance
     * and its random key.
     */
    public synchronized static void install()
    {
        if (!installed)
        {
            ObfuscaterProvider.INSTANCE.setObfuscater(new RandomKeyObfuscater());
            installed = true;
        }
    }

}
