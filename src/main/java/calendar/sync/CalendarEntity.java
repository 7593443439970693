package calendar.sync;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import provider.CalendarContract;
import sync.ParentSyncClass;
import entities.GroupEntity;
import entities.ValueEntity;
import entity.Entity;
import logging.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds all events sharing one source. It loads them through EventStore observers and commits them
 * together.
 */
public class CalendarEntity implements GroupEntity, CursorObserver, ParentSyncClass
{
	/**
	 * The row id of the event.
	 */
	private long id = -1;

	/**
	 * The source url.
	 */
	private String source;

	/**
	 * The entry's sync id.
	 */
	private String syncId;

	/**
	 * The entry's sync state.
	 */
	private int syncState;

	/**
	 * The events have been modified and need to be committed.
	 */
	private boolean pendingUpdate = false;

	/**
	 * All events have been marked deleted and need to be removed.
	 */
	private boolean pendingRemoval = false;

	private ArrayList<ValueEntity> events = new ArrayList<ValueEntity>();
	private EventStore store;
	private boolean loaded = false;
	private CalendarEvent cancelledInstance = null;


	public CalendarEntity(Cursor cursor, EventStore store)
	{
		this.store = store;
		loadEntry(cursor);
		// In state 1, events are not loaded here; getEntries loads them on first call.
		if (syncState != 1)
		{
			Log.debug("org.dmfs.calendar.CalendarEntity", "loading event data for " + source);
			loadEvents();
		}
	}


	public CalendarEntity(Entity entry, EventStore store) throws Exception
	{
		if (!isCompatible(entry))
		{
			throw new IOException("incompatible syncClass");
		}
		this.syncState = 6;
		this.source = entry.getSource();
		this.syncId = entry.getKey();
		this.store = store;
		update(entry);
	}


	/**
	 * Load the event details.
	 */
	private void loadEvents()
	{
		if (!loaded && id != -1)
		{
			// loaded takes the observer's result, so when it is false, a later getEntries call
			// retries.
			loaded = store.queryEvents(id, this);
			if (!TextUtils.isEmpty(source))
			// only load source dependent entries if encoded source is present
			{
				// Same Base64 flags that loadEntry uses to decode _sync_id, so the observer key
				// matches the stored value.
				store.queryEvents(Base64.encodeToString(source.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE), this);
				// mark events for cancelled recurrences/hidden exceptions as deleted
				if (cancelledInstance != null && Build.VERSION.SDK_INT > 10)
				// this need to be done on sdk level > 10
				{
					// cancelledInstance is the last refreshed event that is not an exception. Each
					// event with an exception time is marked deleted and removed, and its time
					// becomes an exdate there.
					for (ValueEntity entity : events)
					{
						if (entity instanceof CalendarEvent)
						{
							Time exceptionTime = ((CalendarEvent) entity).getExceptionTime();
							if (exceptionTime != null)
							{
								try
								{
									Log.info("org.dmfs.calendar.CalendarEntity", "removing cancelled instance " + entity.getSource());
									((CalendarEvent) entity).markDeleted();
									((CalendarEvent) entity).markRemoved();
									cancelledInstance.addExdate(exceptionTime);
								}
								catch (Exception e)
								{
									// A failure on one event is only printed, and the loop goes on
									// with the rest.
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}


	protected boolean isCompatible(Entity entity)
	{
		return (entity instanceof GroupEntity);
	}


	@Override
	public void refreshEntry(Cursor cursor)
	{
		// add an event
		CalendarEvent event = new CalendarEvent(cursor, store);
		if (!event.isException())
		{
			// Only the last event that is not an exception is kept.
			this.cancelledInstance = event;
		}
		events.add(event);
	}


	@Override
	public void loadEntry(Cursor cursor)
	{
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		boolean fallback = false;
		String sourceFieldEncoded;
		// The source comes from _sync_id first. If that is empty, sourceColumn is used and
		// fallback is set.
		if (TextUtils.isEmpty(sourceFieldEncoded = cursor.getString(cursor.getColumnIndex("_sync_id"))))
		{
			if ((fallback = !TextUtils.isEmpty(sourceFieldEncoded = cursor.getString(cursor.getColumnIndex(CalendarContract.BaseEventsColumns.sourceColumn)))))
			{
				// use fallback
				Log.debug("org.dmfs.calendar.CalendarEntity", "loading source from exception");
			}
		}
		if (!TextUtils.isEmpty(sourceFieldEncoded))
		{
			try
			{
				source = new String(Base64.decode(sourceFieldEncoded, Base64.NO_WRAP | Base64.URL_SAFE));
				// Decoded values not starting with "http" are dropped, so the entry takes state 2,
				// as a new event does.
				if (!source.startsWith("http"))
				{
					Log.error("org.dmfs.calendar.CalendarEntity", "illegal source '" + source + "' in calendar " + cursor.getLong(cursor.getColumnIndex("calendar_id"))
						+ " - assuming new event");
					source = null;
				}
			}
			catch (Exception e)
			{
				Log.error("org.dmfs.calendar.CalendarEntity", "illegal base-64 '" + sourceFieldEncoded + "' in calendar " + cursor.getLong(cursor.getColumnIndex("calendar_id"))
					+ " - assuming new event");
				source = null;
			}
		}
		syncId = cursor.getString(cursor.getColumnIndex(CalendarContract.EntryType.syncIdColumn));
		// With IS_SYNCADAPTER true, the deleted and dirty columns are ignored: both flags are
		// false.
		boolean removed = (CalendarContract.IS_SYNCADAPTER == true) ? false : 0 != cursor.getInt(cursor.getColumnIndex("deleted"));

		boolean dirty = 0 != cursor.getInt(cursor.getColumnIndex(CalendarContract.SyncColumns.dirtyColumn)) && !removed && !CalendarContract.IS_SYNCADAPTER;

		// A removed row whose source came from the fallback column skips state 4 and goes through
		// the source checks.
		if (removed && !fallback)
		{
			syncState = 4;
		}
		else if (TextUtils.isEmpty(source))
		{
			syncState = 2;
		}
		else if (dirty || store.hasSource(sourceFieldEncoded))
		{
			syncState = 3;
		}
		else
		{
			syncState = 1;
		}
	}


	@Override
	public String getKey()
	{
		return syncId;
	}


	@Override
	public void onProperty(String uri, String tag) throws Exception
	{
		// Null-safe check: an unchanged tag leaves the source and every event untouched.
		if (!TextUtils.equals(syncId, tag))
		{
			syncId = tag;
			source = uri;
			for (ValueEntity entity : events)
			{
				((CalendarEvent) entity).onProperty(uri, tag);
			}
		}
	}


	@Override
	public void update(Entity entry) throws Exception
	{
		if (entry instanceof GroupEntity)
		{
			GroupEntity other = (GroupEntity) entry;
			// Existing events are marked deleted, and the new children are added as new objects.
			// The old ones stay in the list, so updateAll still commits them.
			for (Entity event : getEntries())
			{
				((CalendarEvent) event).markDeleted();
			}
			for (Entity child : other.getChildren())
			{
				addEntry(child);
			}
			this.source = other.getSource();
			this.syncId = other.getKey();
			pendingUpdate = true;
		}
		else
		{
			throw new IOException("incompatible syncclass");
		}
	}


	@Override
	public String resolveKey(String key)
	{
		return syncId;
	}


	@Override
	public String getSource()
	{
		return source;
	}


	@Override
	public int getRevision()
	{
		return syncState;
	}


	@Override
	public boolean hasFlag(int flag)
	{
		// True only for flags 0 and 2.
		return (flag & 2) == flag;
	}


	@Override
	public boolean isLinked(Entity entry) throws Exception
	{
		return syncState == 1 && matches(entry) && (android.text.TextUtils.equals(syncId, entry.getKey()));
	}


	@Override
	public boolean isActive()
	{
		return false;
	}


	@Override
	public boolean matches(Entity entry) throws Exception
	{
		return isCompatible(entry) && android.text.TextUtils.equals(getSource(), entry.getSource());
	}


	public void removeEvents() throws Exception
	{
		pendingRemoval = true;
		for (Entity event : getEntries())
		{
			((CalendarEvent) event).markDeleted();
		}
		Log.debug("org.dmfs.calendar.CalendarEntity", "removing event " + source);
	}


	@Override
	public boolean updateAll() throws Exception
	{
		// On removal every event is committed and both flags are cleared. It returns true
		// regardless of the commit results.
		if (pendingRemoval)
		{
			for (ValueEntity entity : events)
			{
				((CalendarEvent) entity).updateAll();
			}
			pendingUpdate = false;
			pendingRemoval = false;
			return true;
		}
		boolean update = false;
		for (ValueEntity entity : events)
		{
			// |= does not short-circuit, so every event is committed even after one returns true.
			update |= ((CalendarEvent) entity).updateAll();
		}
		return update;
	}


	@Override
	public Entity addEntry(Entity eventEntity) throws Exception
	{
		if (eventEntity instanceof ValueEntity)
		{
			CalendarEvent entity = new CalendarEvent(eventEntity, store);
			events.add(entity);
			return entity;
		}
		else
		{
			return null;
		}
	}


	@Override
	public Entity[] getEntries() throws Exception
	{
		if (!loaded)
		{
			loadEvents();
		}
		// Returns a copy; changing the array does not change events.
		return events.toArray(new CalendarEvent[events.size()]);
	}


	@Override
	public Entity findEntry(Entity event) throws Exception
	{
		for (Entity other : this.events)
		{
			if (other.matches(event))
			{
				return other;
			}
		}
		return null;
	}


	@Override
	public String getSourceName()
	{
		return source;
	}


	@Override
	public void preload(List<Entity> entities) throws Exception
	{
	}


	@Override
	public boolean supportsFlags(int flag)
	{
		// True only for combinations of bits 1 and 8: 0, 1, 8 or 9.
		return (flag & 9) == flag;
	}


	@Override
	public void removeEntry(Entity event) throws Exception
	{
		// Events not in this group are ignored.
		if (events.contains(event))
		{
			((CalendarEvent) event).markDeleted();
		}
	}


	@Override
	public Set<Entity> getChildren()
	{
		return new HashSet<Entity>(events);
	}
}
