/*
 * Builds ContentProviderOperations on the reminders table for one event and appends them to a
 * shared BatchOperations. A caller sets the target with setAlarmId, prepares one builder with
 * insertAlarm or deleteAlarm, and then calls execute, which builds that stored builder and records
 * its batch position. The alarm id and the last operation index carry over between calls, so a
 * later delete can target the row that an earlier insert in the same batch produced.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.net.Uri;

import provider.CalendarContract;
import sync2.BatchOperations;

import java.io.IOException;

/**
 * Helper class to manage alarms.
 */
public class AlarmWriter
{
	private final BatchOperations batch;
	private final long eventId;
	private final Uri uri;
	private long alarmId;
	/**
	 * Batch index of the last operation added by execute, -1 until then; deleteAlarm
	 * back-references it when no alarm id is set.
	 */
	private int operationIndex = -1;
	/**
	 * When set, inserts take event_id from the result of the operation at this batch index, for
	 * example an event inserted earlier in the same batch.
	 */
	private int eventIndex = -1;
	private ContentProviderOperation.Builder operation;


	protected AlarmWriter(String accountName, String accountType, long eventId, long alarmId, BatchOperations batch)
	{
		this.batch = batch;
		// Every operation's URI carries the account name, the account type and
		// caller_is_syncadapter, so the provider handles the writes as sync adapter writes for
		// that account.
		this.uri = CalendarContract.Reminders.contentUri
			.buildUpon()
			.appendQueryParameter(CalendarContract.SyncColumns.EVENT_ACCOUNT_NAME, accountName)
			.appendQueryParameter(CalendarContract.SyncColumns.EVENT_ACCOUNT_TYPE, accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();
		this.eventId = eventId;
		this.alarmId = alarmId;
	}


	protected AlarmWriter(String accountName, String accountType, long eventId, BatchOperations batch)
	{
		this(accountName, accountType, eventId, -1, batch);
	}


	protected void setAlarmId(long id)
	{
		alarmId = id;
	}


	protected void setEventIndex(int eventIndex)
	{
		this.eventIndex = eventIndex;
	}


	/**
	 * Insert a new reminder alarm. Don't call directly, use {@link AlarmEntity#commit(AlarmWriter)} instead.
	 */
	public ContentProviderOperation.Builder insertAlarm(int minutes, int method) throws IOException
	{
		// insert only supports back-references for the event id.
		if (alarmId == -1)
		{
			operation = ContentProviderOperation.newInsert(uri).withYieldAllowed(true);

			if (eventIndex == -1)
			{
				operation.withValue("event_id", eventId);
			}
			else
			{
				operation.withValueBackReference("event_id", eventIndex);
			}
			operation.withValue("minutes", minutes);
			operation.withValue("method", method);
			return operation;
		}
		else
		{
			// Thrown while an alarm id is still set, for example after setAlarmId with no
			// deleteAlarm following it.
			throw new IOException("reference already set");
		}
	}


	/**
	 * Remove an alarm. Don't call directly, use {@link AlarmEntity#commit(AlarmWriter)} instead.
	 */
	public ContentProviderOperation.Builder deleteAlarm() throws IOException
	{
		operation = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
		if (alarmId != -1)
		{
			operation.withSelection("_id=?", new String[] { String.valueOf(alarmId) });
		}
		else if (operationIndex != -1)
		{
			operation.withSelection("_id=?", new String[] { "-1" }).withSelectionBackReference(0, operationIndex);
		}
		else
		{
			throw new IOException("No alarm to remove set!");
		}
		alarmId = -1;
		return operation;
	}


	/**
	 * Add the current builder to the batch.
	 */
	public void execute()
	{
		batch.add(operation.build());
		// For example, if the batch held two operations before this add, the count is 3 and the
		// index becomes 2.
		operationIndex = batch.getOperationCount() - 1;
	}
}
