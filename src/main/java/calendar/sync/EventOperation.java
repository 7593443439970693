/*
 * Prepares one ContentProviderOperation for a calendar event row and appends it to a shared
 * BatchOperations queue. Each call to insert, update or delete replaces the pending builder, and
 * execute() then builds it, adds it to the queue and records its index as the back reference.
 * Every operation goes to the events URI tagged with the account name, the account type and
 * caller_is_syncadapter=true. The target row is found by local id, else by a back reference to an
 * earlier queued operation, else (for update only) by a source id stored in the sync id column as
 * URL-safe, unwrapped Base64.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import provider.CalendarContract;
import sync2.BatchOperations;
import logging.Log;

import java.io.IOException;

public class EventOperation
{
    /**
     * Shared batch that every operation is appended to; positions in it are what back references
     * point at.
     */
    protected final BatchOperations queue;

    /**
     * Pending operation from the last insert, update or delete call; execute() needs one of those
     * to have run first.
     */
    private ContentProviderOperation.Builder builder;

    private final String accountName;

    private final String accountType;

    /**
     * Index in queue of the operation that creates or last touched this event's row, or -1 when
     * none is known yet.
     */
    private int backReference = -1;

    private final Uri uri;

    private final long calendarId;

    /**
     * Local row id, or -1 when the event is addressed by source id or by back reference instead.
     */
    private final long eventId;

    private String sourceId = null;


    protected EventOperation(String accountName, String accountType, long id, long calendarId, BatchOperations batchOperations)
    {
        this.queue = batchOperations;
        this.accountName = accountName;
        this.accountType = accountType;
        this.uri = CalendarContract.Events.contentUri.buildUpon()
                .appendQueryParameter(CalendarContract.EventsColumns.accountName, accountName)
                .appendQueryParameter(CalendarContract.EventsColumns.accountType, accountType)
                .appendQueryParameter("caller_is_syncadapter", "true").build();
        this.calendarId = calendarId;
        this.eventId = id;
    }


    /**
     * Passes -1 as the local id, so update falls through to the source id selection unless a back
     * reference has been recorded.
     */
    public EventOperation(String accountName, String accountType, String sourceId, long calendarId, BatchOperations batchOperations)
    {
        this(accountName, accountType, -1, calendarId, batchOperations);
        this.sourceId = sourceId;
    }


    /**
     * Set events data.
     * 
     * @return ContentProviderOperation.Builder
     * @throws IOException
     *             If EventEditor already set to do another job
     */
    public ContentProviderOperation.Builder insert(String source, String json, boolean isException) throws IOException
    {
        // Insert is allowed only for an event with no local id and nothing queued yet; calling it
        // again after execute() throws, because execute() sets backReference.
        if (eventId == -1 && backReference == -1)
        {
            builder = ContentProviderOperation.newInsert(uri).withYieldAllowed(true);
        }
        else
        {
            throw new IOException("reference already set");
        }

        // Account columns are written as values only when neither of the static flags
        // isSyncAdapter and isProvider is set.
        if (!CalendarContract.isSyncAdapter && !CalendarContract.isProvider)
        {
            builder.withValue(CalendarContract.EventsColumns.accountType, accountType);
            builder.withValue(CalendarContract.EventsColumns.accountName, accountName);
        }

        // The raw source is encoded before it is stored, e.g. "a" becomes "YQ=="; isException
        // picks the exception sync id column instead of _sync_id.
        if (source != null)
        {
            builder.withValue(isException ? CalendarContract.EventColumns.syncIdColumn : "_sync_id",
                    Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        }

        builder.withValue(CalendarContract.Events.syncData, json);

        builder.withValue("calendar_id", calendarId);

        // Written as 0 because the row content comes from sync data, not from a local edit.
        builder.withValue(CalendarContract.EventsColumns.dirty, 0);

        return builder;
    }


    /**
     * Update event entry.
     * 
     * @return ContentProviderOperation.Builder
     * @throws IOException
     *             If nothing to update set.
     */
    public ContentProviderOperation.Builder update(String sourceId, String json, boolean isException) throws IOException
    {
        // The target is chosen in this order: local id, then a recorded back reference, then the
        // sourceId field.
        if (this.eventId != -1)
        {
        	Log.d("org.dmfs.calendar.EventEditor", "update by id "+ eventId + " "+sourceId);
            builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, this.eventId)).withYieldAllowed(true);
            // queue.getOperationCount() is the index this operation will get once execute() appends it, so
            // later operations can refer back to it.
            backReference = queue.getOperationCount();
        }
        else if (backReference != -1)
        {
            // When the batch is applied, the placeholder "-1" in selection argument 0 is replaced
            // by the result of the operation at backReference, so the row need not exist yet when
            // this is built.
            builder = ContentProviderOperation.newUpdate(uri).withYieldAllowed(true);
            builder.withSelection("_id=?", new String[] { "-1" });
            builder.withSelectionBackReference(0, backReference);
        }
        else if (!TextUtils.isEmpty(this.sourceId))
        {
            builder = ContentProviderOperation.newUpdate(uri).withYieldAllowed(true);
            Log.d("org.dmfs.calendar.EventEditor", "update by source");
            builder.withSelection((isException ? CalendarContract.EventColumns.syncIdColumn : "_sync_id") + "=?",
                    new String[] { Base64.encodeToString(this.sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) });

            backReference = queue.getOperationCount();
        }
        else
        {
            throw new IOException("No event to update set!");
        }
        
        // Uses the sourceId parameter, not the field, so an update can set a new sync id; null or
        // empty leaves the column untouched.
        if (!TextUtils.isEmpty(sourceId))
        {
            builder.withValue(isException ? CalendarContract.EventColumns.syncIdColumn: "_sync_id",
            		Base64.encodeToString(sourceId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        }

        // Null or empty json keeps the stored sync data.
        if (!TextUtils.isEmpty(json))
        {
            builder.withValue(CalendarContract.Events.syncData, json);
        }

        builder.withValue(CalendarContract.EventsColumns.dirty, 0);

        return builder;
    }


    /**
     * Delete event from db.
     * 
     * @return ContentProviderOperation.Builder
     * @throws IOException
     *             If nothing to update set.
     */
    public ContentProviderOperation.Builder delete() throws IOException
    {
        Log.d("org.dmfs.calendar.EventEditor", "removing event from db " + eventId);

        // Outside sync-adapter mode the delete uses an _id selection on the events URI. In
        // sync-adapter mode it targets the row URI of the local id, or that selection for a back reference.
        if (!CalendarContract.isSyncAdapter)
        {
            builder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);

            if (eventId != -1)
            {
                builder.withSelection("_id=?", new String[] { String.valueOf(eventId) });
            }
            else if (backReference != -1)
            {
                builder.withSelection("_id=?", new String[] { "-1" });
                builder.withSelectionBackReference(0, backReference);
            }
            else
            {
                throw new IOException("No contact to update set!");
            }
        }
        else
        {
            if (eventId != -1)
            {
                builder = ContentProviderOperation.newDelete(ContentUris.withAppendedId(uri, eventId)).withYieldAllowed(true);
            }
            else if (backReference != -1)
            {
                builder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
                builder.withSelection("_id=?", new String[] { "-1" });
                builder.withSelectionBackReference(0, backReference);
            }
            else
            {
                throw new IOException("No event to delete set!");
            }
        }

        return builder;
    }
	

	public void execute()
	{
		queue.add(builder.build()); // add operation to main queue and save back reference to it.
		// Index of the operation just added: with 3 operations queued before, the count becomes 4
		// and backReference becomes 3. This overwrites any index that update() stored earlier.
		backReference = queue.getOperationCount() - 1;
	}


	/**
	 * Returns -1 until update targets an existing row or execute() has queued an operation.
	 */
	public int getBackReference()
	{
		return backReference;
	}
}
