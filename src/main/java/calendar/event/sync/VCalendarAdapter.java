package calendar.event.sync;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.solmemex.SolmeMexFeed;

import timezone.TimeZoneRegistry;
import sync.ParentSyncClass;
import entities.GroupEntity;
import entities.ValueEntity;
import entity.Entity;
import settings.SyncFlags;
import mime.MimeComponent;
import mime.MimeFactory;
import logging.Log;

/**
 * Wraps one calendar of the feed as a group of event entries; event data is read from the feed on
 * first access to the children.
 */
public class VCalendarAdapter implements GroupEntity, ParentSyncClass
{

	/**
	 * Runs once, when the class is first loaded, before any adapter exists.
	 */
	static
	{
		VCalendar.registerAll();
	}

	// the id of this calendar, used for requests
	private String calendarId;
	// the name of this calendar, this is the human readable name
	private String calendarName;
	// the entries
	private ArrayList<CalendarComponent> entries = new ArrayList<CalendarComponent>();

	// the calendar feed
	private final SolmeMexFeed solmeMex;

	// the syncadapter state and revision
	private int state = 5;

	// the calendar and source
	private VCalendar calendar = null;
	private GroupEntity source = null;

	private boolean removed = false;

	private boolean changed = false;

	// the primary entry (where "is exception" == false)
	private CalendarComponent mainEvent;
	// the uid of the event
	private String uid = "";

	public VCalendarAdapter(SolmeMexFeed solmeMex, String calendarId, String calendarName, int state)
	{
		this.calendarId = calendarId;
		this.calendarName = calendarName;
		this.solmeMex = solmeMex;
		this.state = state;
	}

	/**
	 * Builds a new calendar from a remote group entity; any other entity type throws IOException.
	 */
	public VCalendarAdapter(Entity entry, SolmeMexFeed parent) throws Exception
	{
		if (!isCompatible(entry))
		{
			throw new IOException("incompatible syncClass");
		}

		calendarId = entry.getSource();
		solmeMex = parent;

		if (calendar == null)
		{
			// Starts with an empty calendar so the events added by update() have a container; the
			// state of 6 set below keeps loadCalendar() from fetching over it.
			calendar = (VCalendar) MimeFactory.create("VCALENDAR", 29);
			changed = true;
		}

		state = 6;

		update(entry);

	}

	protected boolean isCompatible(Entity entry)
	{
		return entry instanceof GroupEntity;
	}

	@Override
	public int getRevision()
	{
		return state;
	}

	/**
	 * Fills entries from the feed only while no calendar data is held, the state is not 6 and
	 * there is an id. Throws SyncException when the feed returns nothing.
	 */
	public void loadCalendar() throws Exception
	{
		// load the calendar data, if not already loaded
		if ((calendar == null) && (state != 6) && !TextUtils.isEmpty(calendarId))
		{
			calendar = solmeMex.getCalendar(calendarId);

			if (calendar == null)
			{
				Log.error("VCalendarAdapter", "no calendar data returned for " + calendarId);
				throw new SyncException("no calendar data returned for " + calendarId);
			}

			if (TextUtils.isEmpty(calendarName))
			{
				calendarName = calendar.getIcalData();
			}

			try
			{
				Set events = calendar.getComponents(VEvent.class);

				if (events != null && events.size() > 0)
				{
					for (MimeComponent event : (Set<MimeComponent>) events)
					{

						CalendarComponent eventAdapter = new EventSyncAdapter(calendar, (VEvent) event, calendarId,
								calendarName, state);

						if (!eventAdapter.isException())
						{
							// If several events are not exceptions, the last one becomes the main
							// event.
							mainEvent = eventAdapter;
							uid = eventAdapter.uid;
						}
						entries.add(eventAdapter);
					}
				}

			}
			catch (Exception e)
			{
				// report this and give up
				throw new Exception("Could not process calendar data in " + calendarId, e);
			}

			// just in case there was no main event but exceptions
			if ((mainEvent == null) && (entries.size() > 0))
			{
				// Without a main event, the first entry supplies the uid; with no entries the uid
				// stays as it was.
				uid = entries.get(0).uid;
				Log.debug("VCalendarAdapter", "getting uid from first exception");
			}

			if (mainEvent != null)
			{
				for (CalendarComponent eventAdapter : entries)
				{
					// Recurrence ids are fixed only on exceptions, and only when the main
					// event is all-day.
					if (eventAdapter.isException() && mainEvent.isAllDay)
					{
						((EventSyncAdapter) eventAdapter).fixRecurrenceId();
					}
				}
			}
		}
	}

	@Override
	public boolean updateAll() throws Exception
	{
		// State 4 is final: entries are neither updated nor committed.
		if (state == 4)
		{
			// calendar was deleted
			return false;
		}

		if (removed)
		{
			Log.debug("VCalendarAdapter", "removing VCalendar " + calendarId);
			// Removal is reported once; the state then becomes 4 and later calls return false.
			removed = false;
			changed = false;
			state = 4;
			return true;
		}

		// update all entries and collect the time zones
		Map<String, MimeComponent> timeZones = new HashMap<String, MimeComponent>();

		for (CalendarComponent entry : entries)
		{
			// first check for the timezone in the registered time zones
			String timeZone = entry.getTimeZoneId();

			MimeComponent tz;

			// A zone already found is not looked up again; null and UTC ids never produce a
			// warning.
			if (!TextUtils.isEmpty(timeZone) && !timeZones.containsKey(timeZone)
					&& (tz = TimeZoneRegistry.find(timeZone)) != null)
			{
				timeZones.put(timeZone, tz);
			}
			else if (timeZone != null && !timeZones.containsKey(timeZone) && !"Etc/UTC".equalsIgnoreCase(timeZone)
					&& !"UTC".equals(timeZone))
			{
				Log.warn("VCalendarAdapter", "could not find definition for time zone: " + timeZone + " in " + calendarId);
			}

			// then update the entry
			changed |= entry.updateAll();

			// and commit all changes
			entry.commit();
		}

		// Read and clear, so the next call reports only changes made after this one.
		boolean changed = this.changed;
		this.changed = false;

		return changed;
	}

	@Override
	public void update(Entity entry) throws Exception
	{
		if (!(entry instanceof GroupEntity))
		{
			throw new IOException("incompatible syncclass");
		}
		// Every current child is marked deleted first, and the remote children come back as new
		// adapters. getEntries() may load from the feed here.
		for (Entity child : getEntries())
		{
			((EventSyncAdapter) child).markDeleted();
		}

		GroupEntity remoteList = (GroupEntity) entry;

		source = remoteList;

		for (Entity event : remoteList.getChildren())
		{
			addEntry(event);
		}

		changed = true;
	}

	@Override
	public String getKey()
	{
		return calendarName;
	}

	@Override
	public String getSource() throws Exception
	{
		return calendarId;
	}

	@Override
	public boolean matches(Entity remoteEntry) throws Exception
	{
		return isCompatible(remoteEntry)
				// check sources
				&& TextUtils.equals(calendarId, remoteEntry.getSource());
	}

	@Override
	public boolean isLinked(Entity remoteEntry) throws Exception
	{
		// Only remote entries of revision 1 can be linked, and then both source and name must
		// match.
		if (remoteEntry.getRevision() == 1)
		{
			return matches(remoteEntry) &&
					TextUtils.equals(calendarName, remoteEntry.getKey());
		}
		return false;

	}

	@Override
	public boolean hasFlag(int flag)
	{
		// True only when flag has no bit other than bit 0, e.g. 0 or 1; 3 gives false.
		return (1 & flag) == flag;
	}

	@Override
	public void onProperty(String property, String value) throws Exception
	{
	}

	/**
	 * Mark this calendar for removal;
	 */
	public void markForRemoval()
	{
		// calendar was removed
		removed = true;
		// we have a change
		changed = true;
	}

	@Override
	public String resolveKey(String key)
	{
		return null;
	}

	@Override
	public boolean isActive()
	{
		// Side effect: when the result is true, the loaded calendar data is dropped.
		boolean active = !removed && !changed && state != 6;

		for (Entity entry : entries)
		{
			active &= entry.isActive();
		}

		if (active)
		{
			// nothing pending, let the GC free the calendar data
			calendar = null;
		}

		return active;
	}

	@Override
	public Entity addEntry(Entity entry) throws Exception
	{
		if (!(entry instanceof ValueEntity))
		{
			throw new InvalidClassException("unexpected class");
		}

		// Either branch receives the current uid, which is still empty if no calendar was loaded;
		// an entry that is not an exception becomes the main event.
		CalendarComponent eventAdapter = new EventSyncAdapter(entry, calendar);

		entries.add(eventAdapter);
		if (eventAdapter.isException())
		{
			eventAdapter.setUid(uid);
		}
		else
		{
			mainEvent = eventAdapter;
			eventAdapter.setUid(uid);
		}
		changed = true;

		return eventAdapter;
	}

	@Override
	public Entity[] getEntries() throws Exception
	{
		// An empty list triggers loadCalendar(), which only fetches while no calendar data is
		// held.
		if (entries.size() == 0)
		{
			loadCalendar();
		}
		return entries.toArray(new Entity[entries.size()]);
	}

	@Override
	public Entity findEntry(Entity entry) throws Exception
	{
		for (Entity ours : entries)
		{
			if (ours.matches(entry))
			{
				return ours;
			}
		}

		return null;
	}

	@Override
	public String getSourceName()
	{
		return calendarId;
	}

	@Override
	public boolean supportsFlags(int flags)
	{
		// Accepts only subsets of bits 0 and 2: 5 or 4 gives true, 2 gives false.
		return (flags & 5) == flags;
	}

	@Override
	public void removeEntry(Entity entry) throws Exception
	{
		// Entries not held here are ignored and leave the changed flag alone.
		if (entries.contains(entry) && entry instanceof EventSyncAdapter)
		{
			((EventSyncAdapter) entry).markDeleted();
			changed = true;
		}
	}

	@Override
	public Set<Entity> getChildren() throws Exception
	{
		if (entries.size() == 0)
		{
			// the calendar is not loaded, do this now
			try
			{
				loadCalendar();
			}
			catch (Exception e)
			{
				// Load failures are rethrown only in debug mode; otherwise the trace is printed
				// and a possibly empty set is returned.
				if (SyncFlags.debug)
				{
					throw e;
				}
				else
				{
					e.printStackTrace();
				}
			}
		}
		return new HashSet<Entity>(entries);
	}

	@Override
	public void preload(List<Entity> future) throws Exception
	{
	}

}
