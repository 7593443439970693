/*
 * Finds the app's account through AccountManager, creating it when asked. The account name and
 * type come from string resources that are looked up by name once and cached in static fields for
 * later calls. A missing resource throws RuntimeException.
 */
package account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class SolmemexAccount
{
	/**
	 * Both fields are set together, so either one being null means the resources have not been
	 * read yet.
	 */
	private static String accountName = null;
	private static String accountType = null;

	public static Account getAccount(Context context)
	{
		return getOrCreateAccount(context, true);
	}


	public static Account getOrCreateAccount(Context context, boolean add)
	{
		if (accountName == null || accountType == null)
		{
			Resources res = context.getResources();
			// getIdentifier returns 0 when the app's package has no string resource of that name.
			int accountNameRes = res.getIdentifier("org_dmfs_android_webcalsdk_account_name", "string", context.getPackageName());
			int accountTypeRes = res.getIdentifier("org_dmfs_android_webcalsdk_account_type", "string", context.getPackageName());

			if (accountNameRes == 0)
			{
				throw new RuntimeException("could not get account name, forgot to set org_dmfs_android_webcalsdk_account_name?");
			}
			if (accountTypeRes == 0)
			{
				throw new RuntimeException("could not get account type, forgot to set org_dmfs_android_webcalsdk_account_type?");
			}

			accountName = res.getString(accountNameRes);
			accountType = res.getString(accountTypeRes);
		}

		AccountManager am = AccountManager.get(context);
		// The lookup matches by type only, so an existing account with another name is still
		// returned.
		Account result = findAccount(am, accountType);

		if (result != null)
		{
			return result;
		}
		else if (add)
		{
			result = new Account(accountName, accountType);
			am.addAccountExplicitly(result, null, new Bundle());
			// disable syncing of colors and name
			am.setUserData(result, "sync_color_and_name", "false");
			// disable write access to the account
			am.setUserData(result, "RO", "true");
		}
		// This is null when add is false and no account of the type exists.
		return result;
	}
	
	private static Account findAccount(AccountManager am, String type)
	{
		Account[] accounts = am.getAccountsByType(type);
		if (accounts.length > 0)
		{
			// When several accounts share the type, the first one listed is used.
			return accounts[0];
		} 
		else
		{
			return null;
		}
	}
}
