package sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import auth.AuthException;
import auth.AuthScheme;

import synccontext.SyncContext;

import errors.ResponseException;

import java.io.IOException;

import org.dmfs.android.authenticator.AuthSchemeHandler;

import logging.Log;

/**
 * Base class for sync adapters. Subclasses do the actual work in performSync; this class picks the
 * auth scheme, re-requests syncs with a changed sync set factor, and keeps fail counters and a
 * last-success timestamp in the account's user data.
 */
public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter
{
	private static final String TAG = "org.dmfs.syncadapter.SyncAdapter";

	/**
	 * The extras key of the sync set reduction factor.
	 */
	private static final String EXTRA_REDUCESYNCSET = "org.dmfs.syncadapter.REDUCESYNCSET";

	protected final Context context;
	protected final AccountManager accountManager;
	/**
	 * Set by requestResync during performSync and reset before every first pass, so only a request
	 * from the current run triggers the second pass.
	 */
	private boolean resyncRequested = false;


	public BaseSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		this.context = context;
		this.accountManager = AccountManager.get(context);
	}


	/**
	 * Increments a named fail counter for the given account.
	 * 
	 * @param account
	 *            The account to identify the fail counter.
	 * @param name
	 *            The name of the fail counter. Will also be used as the key in the user data of the account.
	 * 
	 * @return The new value of the fail counter.
	 */
	private int incrementFailCount(Account account, String name)
	{
		// Starts at 0 so a missing or unparsable stored value gives 1 after the increment;
		// Integer.parseInt(null) also throws NumberFormatException.
		int value = 0;
		try
		{
			value = Integer.parseInt(accountManager.getUserData(account, name));
		}
		catch (NumberFormatException e)
		{
			// this is OK, just means that there is no valid stored value
		}
		// User data holds only strings, so the counter is stored as its decimal text.
		accountManager.setUserData(account, name, Integer.toString(++value));
		Log.warn(TAG, "sync failed " + value + " time(s) in series. Failing counter: " + name);
		return value;
	}


	/**
	 * The main sync method, called by the sync adapter framework.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient providerClient, SyncResult syncResult)
	{
		Log.debug(TAG, "starting sync ...");

		// This user data value selects the auth scheme; an account without it falls back to
		// "anonymous:".
		String authtokenType = accountManager.getUserData(account, "authtoken_type");

		if (authtokenType == null)
		{
			// use a dummy auth scheme when there's none other available
			authtokenType = "anonymous:";
		}

		try
		{
			// create the sync context
			AuthScheme authScheme = AuthSchemeHandler.forAuthTokenType(context, authtokenType).getAuthScheme(context, account);
			SyncContext syncContext = authScheme.createSyncContext(context);

			resyncRequested = false;

			// false means the run did not complete. The extras are changed and a follow-up sync is
			// requested with them.
			if (!performSync(account, extras, authority, providerClient, syncResult, syncContext))
			{
				Log.debug(TAG, "sync incomplete - triggering another sync");
				/*
				 * Reduce the sync set so clients will be able to sync eventually.
				 */
				if (extras.getInt(EXTRA_REDUCESYNCSET) > 2)
				{
					// The factor is halved on each incomplete pass and removed once it is 2 or
					// less, e.g. 16 -> 8 -> 4 -> 2 -> removed. An absent key reads as 0 and is
					// simply removed.
					extras.putInt(EXTRA_REDUCESYNCSET, extras.getInt(EXTRA_REDUCESYNCSET) / 2);
				}
				else
				{
					extras.remove(EXTRA_REDUCESYNCSET);
				}

				syncResult.moreRecordsToGet = true;
				// The changed extras go into the new request, so the next run sees the new factor.
				ContentResolver.requestSync(account, authority, extras);
			}
			else
			{
				if (resyncRequested)
				{
					Log.debug(TAG, "immediate resync necessary");
					// The second pass runs without the sync set factor and without the "upload"
					// extra.
					extras.remove(EXTRA_REDUCESYNCSET);
					extras.remove("upload");
					// Same syncContext and syncResult as the first pass. Even if this pass is
					// incomplete, the counters below are still reset and the timestamp updated.
					if (!performSync(account, extras, authority, providerClient, syncResult, syncContext))
					{
						syncResult.moreRecordsToGet = true;
						ContentResolver.requestSync(account, authority, extras);
					}
				}

				/*
				 * at this point the sync was successful so we reset the failing sync counter and update the timestamp of the last successful sync
				 */

				// reset fail counter
				accountManager.setUserData(account, "sync_fail_count", "0");
				// update the timestamp of the last successful sync
				accountManager.setUserData(account, "last_successfull_sync", Long.toString(System.currentTimeMillis()));
				// reset the binder fail counter
				accountManager.setUserData(account, "sync_bind_fail_count", "0");
				
				Log.info(TAG, "sync complete");
			}
		}
		catch (OutOfMemoryError e)
		{
			// Each out-of-memory failure doubles the factor: absent -> 2 -> 4 ... -> 64 -> 128. A
			// failure at 128 gives up without requesting another sync.
			if (extras.getInt(EXTRA_REDUCESYNCSET) > 64)
			{
				// we're really low on memory, stop this!
				Log.warn(TAG, " " + e.getMessage(), e);
				return;
			}
			// reduce the sync-set and hope that we have memory left
			Log.warn(TAG, "out of memory! Triggering another sync with smaller sync set");
			// An absent key reads as 0, and doubling 0 would stay 0, so the first reduction starts
			// at 2.
			if (extras.getInt(EXTRA_REDUCESYNCSET) != 0)
			{
				extras.putInt(EXTRA_REDUCESYNCSET, extras.getInt(EXTRA_REDUCESYNCSET) * 2);
			}
			else
			{
				extras.putInt(EXTRA_REDUCESYNCSET, 2);
			}
			ContentResolver.requestSync(account, authority, extras);
		}
		catch (IOException e)
		{
			// Counting the exception lets the sync framework treat the run as a soft error; no
			// counters or extras change.
			syncResult.stats.numIoExceptions++;
			return;
		}
		catch (ResponseException e)
		{
			Log.error(TAG, "authentication error " + e.getMessage(), e);
		}
		catch (AuthException e)
		{
			// authentication failed
			Log.error(TAG, "authentication error " + e.getMessage(), e);
			// No stats are set and no sync is requested after an authentication failure.
			return;
		}
		catch (AuthenticatorException e)
		{
			/*
			 * We increment a failed bind counter and log the error once the number of failed binds reaches 3.
			 */
			if (incrementFailCount(account, "sync_bind_fail_count") >= 3)
			{
				// Logged only from the third consecutive failure on; the counter is reset to 0
				// only after a successful sync.
				Log.error(TAG, " " + e.getMessage(), e);
			}
			return;
		}
		catch (Exception e)
		{
			// a generic error occurred, no idea what happened
			Log.error(TAG, " " + e.getMessage(), e);
			// Also catches anything performSync throws that is not handled above.
			return;
		}
	}


	/**
	 * Sub classes should override this to do the actual synchronization.
	 * 
	 * @param account
	 *            The {@link Account} to sync
	 * @param extras
	 *            The initial {@link Bundle} of parameters passed to {@link #onPerformSync(Account, Bundle, String, ContentProviderClient, SyncResult)}.
	 * @param authority
	 *            The authority of the sync adapter
	 * @param providerClient
	 *            A {@link ContentProviderClient} for the corresponding {@link ContentProvider}
	 * @param syncResult
	 *            The {@link SyncResult} to report the sync result to the Android Sync framework
	 * @param syncContext
	 *            A {@link SyncContext} object that provides access to the authenticated server.
	 * @return <code>true</code> if the sync task was successfully completed (possibly without any changes). Return <code>false</code> if the sync task didn't
	 *         complete. This may be the case because e.g. the server did not accept the given sync-set, i.e. <code>Bundle.putInt(EXTRA_REDUCESYNCSET, x)</code>.
	 * @throws Exception
	 *             Any exception may be thrown .
	 */
	protected abstract boolean performSync(Account account, Bundle extras, String authority, ContentProviderClient providerClient, SyncResult syncResult,
		SyncContext syncContext) throws Exception;


	/**
	 * Request an immediate resync.
	 */
	protected void requestResync()
	{
		// Read only after performSync returns true; an incomplete run ignores it.
		resyncRequested = true;
	}


	/**
	 * Check if the given {@link Account} is still present in the system.
	 * 
	 * @param account
	 *            The {@link Account} to check.
	 * @return <code>true</code> if the account is still present, <code>false</code> otherwise.
	 */
	protected boolean isAccountPresent(Account account)
	{
		/*
		 * We check for an account of the same name and type.
		 */
		for (Account candidate : accountManager.getAccountsByType(account.type))
		{
			// The list is already filtered by type, so the name is what identifies the account.
			if (candidate.name.equals(account.name) && candidate.type.equals(account.type))
			{
				return true;
			}
		}
		return false;
	}
}
