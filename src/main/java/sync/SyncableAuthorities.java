package sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;

import java.util.ArrayList;
import java.util.List;

public class SyncableAuthorities
{
	/**
	 * Get a list of all syncable authorities for a given account.
	 * 
	 * @param account
	 *            The {@link Account} to check for
	 * @param onlyAutoSync
	 *            Whether we should report only those authorities that have automatic sync activated.
	 * 
	 * @return A list with all authorities of this account.
	 */
	public static List<String> getSyncableAuthorities(Account account, boolean onlyAutoSync)
	{
		// Empty when no adapter type is syncable for this account.
		List<String> authorities = new ArrayList<String>();

		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes())
		{
			String authority = type.authority;

			// Only values above 0 count; 0 is not syncable and negative values are unknown. An
			// authority served by several adapter types is added once.
			if (ContentResolver.getIsSyncable(account, authority) > 0 && !authorities.contains(authority)
				&& (!onlyAutoSync || ContentResolver.getSyncAutomatically(account, authority)))
			{
				authorities.add(authority);
			}
		}

		return authorities;
	}
}
