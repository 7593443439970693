package start;

import android.accounts.Account;
import android.app.Application;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dmfs.caldav.syncadapter.SyncService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;


/**
 * The host's sync manager: runs a sync as Android runs one, by binding the app's sync service and starting a sync
 * through the adapter it returns, then waits for the result.
 */
public final class SyncManager
{
	private static Application process;


	private SyncManager()
	{
	}


	public static SyncResult sync(Account account, String authority) throws Exception
	{
		if (process != RuntimeEnvironment.getApplication())
		{
			// a new application is a new process, which starts without the service's static adapter
			ReflectionHelpers.setStaticField(SyncService.class, "syncAdapter", null);
			process = RuntimeEnvironment.getApplication();
		}
		Intent intent = new Intent("android.content.SyncAdapter");
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class, intent).create().get().onBind(intent));
		final SyncResult[] result = new SyncResult[1];
		do
		{
			if (result[0] != null)
			{
				// the adapter's last sync is still winding up: try again, as the sync manager does
				Thread.sleep(50);
			}
			final CountDownLatch finished = new CountDownLatch(1);
			// the sync manager calls as the system
			ShadowBinder.setCallingUid(Process.SYSTEM_UID);
			adapter.startSync(new ISyncContext.Stub()
			{
				@Override
				public void sendHeartbeat()
				{
				}


				@Override
				public void onFinished(SyncResult syncResult)
				{
					result[0] = syncResult;
					finished.countDown();
				}
			}, authority, account, new Bundle());
			ShadowBinder.reset();
			if (!finished.await(120, TimeUnit.SECONDS))
			{
				throw new IllegalStateException("sync did not finish");
			}
		}
		while (result[0].syncAlreadyInProgress);
		return result[0];
	}
}
