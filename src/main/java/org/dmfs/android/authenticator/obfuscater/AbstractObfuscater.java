package org.dmfs.android.authenticator.obfuscater;

import android.content.Context;

/**
 * Base of the obfuscaters that {@link obfuscation.ObfuscaterProvider} hands out.
 */
public abstract class AbstractObfuscater
{
	/**
	 * Obfuscates the given value. The same hash must be given to {@link #deobfuscate(Context, String, String)}.
	 */
	public abstract String obfuscate(Context context, String hash, String value);


	/**
	 * Returns the value that {@link #obfuscate(Context, String, String)} obfuscated with the given hash.
	 */
	public abstract String deobfuscate(Context context, String hash, String obfuscated);
}
