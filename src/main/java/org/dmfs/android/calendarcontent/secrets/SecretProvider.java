/*
 * Enum singleton that lazily loads an ISecretProvider implementation named in a string resource
 * and forwards secret lookups to it. getProvider is synchronized, so only the first call
 * instantiates the class, through its no-argument constructor, and every later call reuses the
 * cached instance. A missing resource or a failed reflective instantiation surfaces as a
 * RuntimeException.
 */
package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.content.res.Resources;

/**
 * Singleton for {@link ISecretProvider}.
 * 
 */
public enum SecretProvider
{
	INSTANCE;

	private ISecretProvider provider;


	private synchronized ISecretProvider getProvider(Context context)
	{
		if (provider == null)
		{
			try
			{
				Resources resources = context.getResources();
				int providerResourceId = resources.getIdentifier("org_dmfs_android_calendarcontent_secret_provider", "string", context.getPackageName());

				// getIdentifier returns 0 when the calling package defines no such string
				// resource.
				if (providerResourceId == 0)
				{
					throw new RuntimeException("could not instanitate secret provider, forgot to set org_dmfs_android_calendarcontent_secret_provider?");
				}
				provider = (ISecretProvider) Class.forName(resources.getString(providerResourceId)).newInstance();
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException("could not instanitate secret provider", e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException("could not instanitate secret provider", e);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException("could not instanitate secret provider", e);
			}
		}
		return provider;
	}


	public Secret getSecretWithToken(Context context, String name, SecurityToken token)
	{
		return getProvider(context).getSecret(context, name, token);
	}


	public String getSecret(Context context, String name)
	{
		return getProvider(context).getSecret(context, name);
	}
}
