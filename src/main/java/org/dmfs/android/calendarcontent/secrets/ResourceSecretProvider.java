package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.content.res.Resources;

/**
 * An {@link ISecretProvider} that takes the secret <code>name</code> from the string resource
 * <code>org_dmfs_android_calendarcontent_secret_</code><em>name</em> of the app. The app asks for <code>api_token</code>, the token of the catalogue
 * service.
 * 
 */
public final class ResourceSecretProvider implements ISecretProvider
{

	@Override
	public Secret getSecret(Context context, String name, SecurityToken token)
	{
		return new Secret(context, token, getSecret(context, name));
	}


	@Override
	public String getSecret(Context context, String name)
	{
		Resources resources = context.getResources();
		int id = resources.getIdentifier("org_dmfs_android_calendarcontent_secret_" + name, "string", context.getPackageName());
		if (id == 0)
		{
			throw new IllegalArgumentException("no secret " + name);
		}
		return resources.getString(id);
	}
}
