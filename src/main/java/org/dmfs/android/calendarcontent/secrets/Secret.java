package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.android.authenticator.secrets.ProtectedSecret;

/**
 * An encrypted secret.
 * 
 */
public class Secret extends ProtectedSecret
{
	/**
	 * Required by Parcelable; it rebuilds a Secret through the private constructor and fills it
	 * from the parcel.
	 */
	public final static Parcelable.Creator<Secret> CREATOR = new Parcelable.Creator<Secret>()
	{

		@Override
		public Secret createFromParcel(Parcel src)
		{
			Secret object = new Secret();
			object.readFromParcel(src);
			return object;
		}


		@Override
		public Secret[] newArray(int size)
		{
			return new Secret[size];
		}
	};

	private String value;


	/**
	 * Only used by CREATOR; the fields are filled afterwards by readFromParcel.
	 */
	private Secret()
	{
		super("secret:x");
	}


	/**
	 * @param context
	 *            A Context.
	 * @param securityToken
	 *            A {@link RandomSecurityToken}.
	 * @param value
	 *            The value to protect.
	 */
	public Secret(Context context, SecurityToken securityToken, String value)
	{
		// Throws ClassCastException unless securityToken is a RandomSecurityToken.
		super(((RandomSecurityToken) securityToken).getToken(), context, new Object[] { value });
	}


	@Override
	protected void loadData(String resultData)
	{
		// Takes the single field, matching the one-element array passed to the public constructor.
		value = ProtectedSecret.splitData(resultData, 1)[0];
	}


	@Override
	public String getType()
	{
		return "secret";
	}


	public String getValue()
	{
		// Stays null until loadData has run.
		return value;
	}


	/**
	 * Decrypt this secret using the given token.
	 * 
	 * @param context
	 *            A Context.
	 * @param token
	 *            The token to decrypt with.
	 */
	public void loadWithToken(Context context, RandomSecurityToken token)
	{
		super.decrypt(context, token.getToken());
	}
}
