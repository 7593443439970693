/*
 * Builds ContentProviderOperations on the attendees table for one event and appends them to a
 * shared BatchOperations. The caller sets an attendee id or leaves it at -1, gets one builder from
 * insertAttendee or deleteAttendee, and then calls execute to add it. insertAttendee sets only the
 * event reference, so the column values have to be put on the returned builder before execute.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.net.Uri;

import provider.CalendarContract;
import sync2.BatchOperations;

import java.io.IOException;

/**
 * Helper class to write event attendees.
 */
public class AttendeeWriter
{
	private final BatchOperations batch;
	private final long eventId;
	private final Uri uri;
	/**
	 * Any value other than -1 makes insertAttendee throw until deleteAttendee clears it.
	 */
	private long attendeeId;
	private int operationIndex = -1;
	private int eventIndex = -1;
	private ContentProviderOperation.Builder operation;


	protected AttendeeWriter(String accountName, String accountType, long eventId, long attendeeId, BatchOperations batch)
	{
		this.batch = batch;
		this.uri = CalendarContract.Attendees.contentUri
			.buildUpon()
			.appendQueryParameter(CalendarContract.SyncColumns.EVENT_ACCOUNT_NAME, accountName)
			.appendQueryParameter(CalendarContract.SyncColumns.EVENT_ACCOUNT_TYPE, accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();
		this.eventId = eventId;
		this.attendeeId = attendeeId;
	}


	protected AttendeeWriter(String accountName, String accountType, long eventId, BatchOperations batch)
	{
		this(accountName, accountType, eventId, -1, batch);
	}


	protected void setAttendeeId(long id)
	{
		attendeeId = id;
	}


	protected void setEventIndex(int eventIndex)
	{
		this.eventIndex = eventIndex;
	}


	/**
	 * Insert a new attendee. Don't call directly, use {@link AttendeeEntity#commit(AttendeeWriter)} instead.
	 */
	public ContentProviderOperation.Builder insertAttendee() throws IOException
	{
		// insert only supports back-references for the event id.
		if (attendeeId == -1)
		{
			operation = ContentProviderOperation.newInsert(uri).withYieldAllowed(true);

			if (eventIndex == -1)
			{
				operation.withValue("event_id", eventId);
			}
			else
			{
				// The event id comes from the result of the batch operation at eventIndex, so an
				// attendee can belong to an event inserted earlier in the same batch.
				operation.withValueBackReference("event_id", eventIndex);
			}
			return operation;
		}
		else
		{
			throw new IOException("reference already set");
		}
	}


	/**
	 * Delete an attendee.
	 */
	public ContentProviderOperation.Builder deleteAttendee() throws IOException
	{
		operation = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
		if (attendeeId != -1)
		{
			operation.withSelection("_id=?", new String[] { String.valueOf(attendeeId) });
		}
		else if (operationIndex != -1)
		{
			// With no id set, the delete selects the row produced by the last executed operation;
			// when the batch is applied, the back-reference replaces selection argument 0 with
			// that operation's result.
			operation.withSelection("_id=?", new String[] { "-1" }).withSelectionBackReference(0, operationIndex);
		}
		else
		{
			throw new IOException("No attendee to remove set!");
		}
		attendeeId = -1;
		return operation;
	}


	/**
	 * Add the current builder to the batch.
	 */
	public void execute()
	{
		batch.add(operation.build());
		// Must follow an insert or delete call, because it builds whichever builder those calls
		// stored last; the recorded index is the new batch size minus one.
		operationIndex = batch.getOperationCount() - 1;
	}
}
