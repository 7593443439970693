package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;

/**
 * Provides the secrets of the app by name. The fully qualified name of the implementation has to be set in the string resource
 * <code>org_dmfs_android_calendarcontent_secret_provider</code>, and it needs a public constructor without parameters.
 * 
 */
public interface ISecretProvider
{
	/**
	 * Returns the named secret, protected with the given token.
	 */
	public Secret getSecret(Context context, String name, SecurityToken token);


	/**
	 * Returns the named secret in plain text.
	 */
	public String getSecret(Context context, String name);
}
