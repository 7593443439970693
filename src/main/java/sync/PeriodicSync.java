package sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

/**
 * A class to activate periodic syncs.
 * 
 */
public class PeriodicSync
{
	/**
	 * Schedule a new periodic sync for all syncable authorities of the given account.
	 * 
	 * @param account
	 *            The account to schedule {@link Account}.
	 * @param interval
	 *            The periodic sync interval in milliseconds.
	 * @param extras
	 *            A bundle of extra values that are sent to the sync adapter.
	 */
	public static void schedule(Account account, long interval, Bundle extras)
	{
		// false includes authorities that do not have automatic sync turned on.
		for (String authority : SyncableAuthorities.getSyncableAuthorities(account, false))
		{
			// addPeriodicSync takes seconds, e.g. 3600000 ms -> 3600 s; any sub-second remainder
			// is dropped.
			ContentResolver.addPeriodicSync(account, authority, extras, interval / 1000);
		}
	}
}
