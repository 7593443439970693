/*
 * Checks that PeriodicSync.schedule adds a periodic sync only for the authorities the account is
 * set syncable for, and that a period given in milliseconds is stored in seconds.
 */
package sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


@RunWith(RobolectricTestRunner.class)
public class PeriodicSyncTest
{
    @Test
    public void schedulesEachSyncableAuthorityInSeconds()
    {
        Account account = new Account("test", "org.dmfs.android.calendarcontent.account");
        // Both authorities are sync adapters for the account's type, so only the syncable flags
        // set below decide which one gets a periodic sync.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
            new SyncAdapterType("com.android.calendar", account.type, true, false),
            new SyncAdapterType("com.android.contacts", account.type, true, false) });
        ContentResolver.setIsSyncable(account, "com.android.calendar", 1);
        ContentResolver.setIsSyncable(account, "com.android.contacts", 0);

        // The assertions expect 3600500 ms to become a period of 3600 s, with the 500 ms remainder
        // dropped.
        PeriodicSync.schedule(account, 3600500, new Bundle());

        assertEquals(1, ContentResolver.getPeriodicSyncs(account, "com.android.calendar").size());
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, "com.android.calendar").get(0).period);
        assertTrue(ContentResolver.getPeriodicSyncs(account, "com.android.contacts").isEmpty());
    }
}
