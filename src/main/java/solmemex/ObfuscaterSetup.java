package solmemex;

import cipher.RandomKeyObfuscater;
import obfuscation.ObfuscaterProvider;

import org.dmfs.android.authenticator.obfuscater.AbstractObfuscater;

/**
 * Installs the obfuscater used by the {@link ObfuscaterProvider}. The string resource org_dmfs_android_authenticator_obfuscater_provider names this class, so
 * the provider also finds the obfuscater where {@link #install()} did not run.
 * 
 */
public final class ObfuscaterSetup implements ObfuscaterProvider.ObfuscaterClassSource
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


    @Override
    public Class<? extends AbstractObfuscater> getObfuscaterClass()
    {
        return RandomKeyObfuscater.class;
    }
}
