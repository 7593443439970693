/*
 * Exposes the events of one calendar, limited to the start–end window handed to the data source,
 * as a set of sync entries. Rows are loaded once, on the first getEntries() or findEntry() call,
 * through loadEntry callbacks. They are kept in a map keyed by source, falling back to toString()
 * when the source is null. updateAll() commits every held calendar entity and flushes the data
 * source's batches only if at least one of them reported a change.
 */
package calendar.sync;

import android.database.Cursor;
import android.text.format.Time;
import android.util.Base64;

import sync.ParentSyncClass;
import entities.GroupEntity;
import entity.Entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventsSource implements ParentSyncClass, CursorObserver
{
	private final CalendarDataSource store;
	private final Map<String, CalendarEntity> entries = new HashMap<String, CalendarEntity>();
	private boolean loaded = false;
	private long calendarId;
	private Time start;
	private Time end;

	public EventsSource(CalendarDataSource store, long calendarId, Time start, Time end)
	{
        // The data source is configured here, so the calendar id and window apply to every later
        // query made through it.
        store.setCalendarId(calendarId);
        store.setWindow(start, end);
		this.store = store;
		this.calendarId = calendarId;
		this.start = start;
		this.end = end;
	}

	@Override
	public String getKey()
	{
		return null;
	}

	@Override
	public String getSourceName()
	{
		return "org.dmfs.calendar.eventsSource";
	}

	@Override
	public Entity[] getEntries() {
		if(!loaded)
		{
			store.loadCalendarEvents(calendarId, this);
			loaded = true;
		}
		return entries.values().toArray(new Entity[entries.size()]);
	}

	@Override
	public Entity addEntry(Entity entity) throws Exception {
		if(entity instanceof GroupEntity)
		{
			CalendarEntity cal = new CalendarEntity(entity, store);
			String source = cal.getSource();
			if(source == null)
				source = cal.toString();
			entries.put(source, cal);
			return cal;
		}
		
		throw new Exception("Incompatible Source Entity");
	}
	
	@Override
	public boolean updateAll() throws Exception {
		// Commit events of contained calendars
		boolean dirty = false;
		// The |= operator does not short-circuit, so every entity is committed even after one has
		// returned true.
		for(CalendarEntity cal: entries.values())
			dirty |= cal.updateAll();

		// run commit queue
		if(dirty)
			store.flushBatches();

		return dirty;
	}

	@Override
	public boolean supportsFlags(int flags) {
		// True only when flags has no bits outside 0x43, e.g. 0x41 passes and 0x44 fails; zero
		// also passes.
		return (flags & 0x43) == flags;
	}

	@Override
	public void preload(List<Entity> entries) throws Exception {
	}

	@Override
	public void removeEntry(Entity entity) throws Exception {
		// Only entities held in the map are removed; any others are ignored.
		if(entries.containsValue(entity))
			((CalendarEntity)entity).removeEvents();
	}

	@Override
	public void loadEntry(Cursor c)
	{
		CalendarEntity cal = new CalendarEntity(c, store);
		String source = cal.getSource();
		if(source == null)
			source = cal.toString();
		entries.put(source, cal);
	}

	@Override
	public void refreshEntry(Cursor c){}
	
	@Override
	public void onProperty(String evtId, String calId) throws Exception
	{
	}

	@Override
	public Entity findEntry(Entity searched) throws Exception
	{
		if(!loaded)
			getEntries();
		
		String searchedUid = searched.getSource();
		
		Entity entry = entries.get(searchedUid);
		if(entry != null)
			return entry;
		// The store lookup is tried only for GroupEntity searches, and only when at least one
		// window bound is set.
		if(searched instanceof GroupEntity && ( start != null || end != null ))
		{
			// find by syncId in date range
			String encId = Base64.encodeToString(searchedUid.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
			// This object is passed as the observer and the map is checked again afterwards, so a
			// hit depends on the found row arriving through loadEntry under the same source key.
			if(store.findEventIdBySyncId(calendarId, encId, this) != null)
			{
				entry = entries.get(searchedUid);
				if(entry != null)
					return entry;
			}
			if(store.findEventIdByUid(calendarId, encId, this) != null)
			{
				entry = entries.get(searchedUid);
				if(entry != null)
					return entry;
			}
		}
		return null;
	}
}
