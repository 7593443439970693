package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import obfuscation.ObfuscaterProvider;

/**
 * A secret that is kept in protected form, "&lt;type&gt;:&lt;protected data&gt;", as returned by {@link #toString()}. The data holds one or more values, protected
 * through the {@link ObfuscaterProvider} with a key. The values are loaded by {@link #decrypt(Context, String)} or {@link #unprotect(Context)}.
 */
public abstract class ProtectedSecret implements Parcelable
{
	private String data;


	/**
	 * Creates a secret from its protected form.
	 */
	public ProtectedSecret(String secret)
	{
		setSecret(secret);
	}


	/**
	 * Protects the given values with the given key.
	 */
	public ProtectedSecret(String key, Context context, Object[] values)
	{
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < values.length; ++i)
		{
			if (i > 0)
			{
				plain.append('&');
			}
			plain.append(Uri.encode(values[i] == null ? "" : values[i].toString()));
		}
		data = ObfuscaterProvider.INSTANCE.obfuscate(context, key, plain.toString());
	}


	private void setSecret(String secret)
	{
		data = secret == null ? null : secret.substring(secret.indexOf(':') + 1);
	}


	/**
	 * Takes the values of the secret from the unprotected data.
	 */
	protected abstract void loadData(String resultData);


	/**
	 * Returns the type of the secret, the first part of its protected form.
	 */
	public abstract String getType();


	/**
	 * Splits unprotected data into the given number of values.
	 */
	protected static String[] splitData(String data, int count)
	{
		String[] result = new String[count];
		if (data != null)
		{
			String[] values = data.split("&", count);
			for (int i = 0; i < values.length; ++i)
			{
				result[i] = Uri.decode(values[i]);
			}
		}
		return result;
	}


	/**
	 * Unprotects the data with the given key and loads the values.
	 */
	protected void decrypt(Context context, String key)
	{
		loadData(ObfuscaterProvider.INSTANCE.deobfuscate(context, key, data));
	}


	/**
	 * Unprotects a secret that was protected without a key and loads the values.
	 */
	public void unprotect(Context context)
	{
		decrypt(context, null);
	}


	protected void readFromParcel(Parcel src)
	{
		setSecret(src.readString());
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(toString());
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public String toString()
	{
		return getType() + ":" + data;
	}
}
