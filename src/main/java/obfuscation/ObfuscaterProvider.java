package obfuscation;

import android.content.Context;
import android.content.res.Resources;

import org.dmfs.android.authenticator.obfuscater.AbstractObfuscater;

/**
 * Singleton for obfuscater access.
 */
public enum ObfuscaterProvider
{
    /**
     * The instance of this enum.
     */
    INSTANCE;

    private AbstractObfuscater mObfuscater;


    private AbstractObfuscater getObfuscater(Context context)
    {
        if (mObfuscater == null)
        {
            try
            {
                Resources resources = context.getResources();
                int obfuscaterProviderClassId = resources.getIdentifier("org_dmfs_android_authenticator_obfuscater_provider", "string", context.getPackageName());
                // getIdentifier returns 0 when the app package has no such string resource.
                if (obfuscaterProviderClassId == 0)
                {
                    throw new RuntimeException("could not instantiate obfuscater, forgot to add 'org_dmfs_android_authenticator_obfuscater_provider' string resource?");
                }

                ObfuscaterClassSource obfuscaterClassSource = (ObfuscaterClassSource) Class.forName(resources.getString(obfuscaterProviderClassId)).newInstance();
                mObfuscater = obfuscaterClassSource.getObfuscaterClass().newInstance();
            }
            catch (InstantiationException e)
            {
                throw new RuntimeException("could not instantiate obfuscater", e);
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException("could not instantiate obfuscater", e);
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException("could not instantiate obfuscater", e);
            }

        }
        return mObfuscater;
    }


    /**
     * Obfuscate a given string. This will initialize the obfuscater if necessary.
     * 
     * @param context
     *            The current context.
     * @param hash
     *            The obfuscation hash.
     * @param plainText
     *            The plain text to obfuscate.
     */
    public String obfuscate(Context context, String hash, String plainText)
    {
        return getObfuscater(context).obfuscate(context, hash, plainText);
    }


    /**
     * Deobfuscate a given string. This will initialize the obfuscater if necessary.
     * 
     * @param context
     *            The current context.
     * @param hash
     *            The obfuscation hash.
     * @param obfuscated
     *            The String to deobfuscate.
     */
    public String deobfuscate(Context context, String hash, String obfuscated)
    {
        return getObfuscater(context).deobfuscate(context, hash, obfuscated);
    }


    /**
     * Set the obfuscater to use.
     * 
     * @param obfuscater
     *            The {@link AbstractObfuscater} to use.
     */
    public void setObfuscater(AbstractObfuscater obfuscater)
    {
        mObfuscater = obfuscater;
    }

    /**
     * Implementations of {@link ObfuscaterClassSource} provide a {@link Class} of {@link AbstractObfuscater} to the {@link ObfuscaterProvider}.
     */
    public interface ObfuscaterClassSource
    {
        public Class<? extends AbstractObfuscater> getObfuscaterClass();
    }
}
