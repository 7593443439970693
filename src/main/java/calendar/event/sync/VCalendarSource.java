/*
 * Keeps one VCalendarAdapter per calendar id, all backed by a shared SolmeMexFeed, and acts as the
 * parent sync class over them. getEntries fills the map from the feed's id lists, while addEntry
 * and findEntry insert adapters built from remote entries or source ids. updateAll then asks every
 * stored adapter to update and reports whether any of them changed.
 */
package calendar.event.sync;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.solmemex.SolmeMexFeed;

import sync.ParentSyncClass;
import entities.GroupEntity;
import entity.Entity;
import logging.Log;

public class VCalendarSource implements ParentSyncClass
{

	// our calendars
	private Map<String, VCalendarAdapter> calendars = new HashMap<String, VCalendarAdapter>();

	// our web calendar
	private final SolmeMexFeed solmeMex;

	// do we have changes to commit?
	private boolean changed = false;

	public VCalendarSource(SolmeMexFeed web)
	{
		solmeMex = web;
	}

	@Override
	public Entity addEntry(Entity entry) throws Exception
	{
		if (!GroupEntity.class.isInstance(entry))
		{
			return null;
		}

		VCalendarAdapter adapter = new VCalendarAdapter(entry, solmeMex);

		// Adapters are keyed by their source id; when that is null the entry's toString value is
		// used, so a null key is never stored.
		String id = adapter.getSource();
		if (id == null)
		{
			id = entry.toString();
		}

		calendars.put(id, adapter);

		return adapter;
	}

	@Override
	public Entity[] getEntries()
	{
		// Each call replaces any stored adapter for these ids, and later puts win, so an id listed
		// by both getIds and getDeletedIds ends with state 4.
		Iterator eventIds = solmeMex.getEventIds();
		while (eventIds.hasNext())
		{
			String id = (String) eventIds.next();
			calendars.put(id, new VCalendarAdapter(solmeMex, id, solmeMex.getIcalData(id), 3));
		}

		Iterator ids = solmeMex.getIds();
		while (ids.hasNext())
		{
			String id = (String) ids.next();
			calendars.put(id, new VCalendarAdapter(solmeMex, id, solmeMex.getIcalData(id), 5));
		}

		Iterator deletedIds = solmeMex.getDeletedIds();
		while (deletedIds.hasNext())
		{
			String id = (String) deletedIds.next();
			calendars.put(id, new VCalendarAdapter(solmeMex, id, solmeMex.getIcalData(id), 4));
		}

		return calendars.values().toArray(new Entity[calendars.size()]);

	}

	@Override
	public void removeEntry(Entity missing) throws Exception
	{
		// A null entry is ignored; any other entry must be a VCalendarAdapter or the cast below
		// throws ClassCastException.
		if (missing == null)
		{
			return;
		}
		// we use our adapter to remove the events
		((VCalendarAdapter) missing).markForRemoval();
		changed = true;

	}

	@Override
	public boolean updateAll() throws Exception
	{
		boolean changed = false;
		for (VCalendarAdapter adapter : calendars.values())
		{
			changed |= adapter.updateAll();
		}

		// now we are clean again
		this.changed = false;
		return changed;
	}

	@Override
	public String getKey()
	{
		return null;
	}

	@Override
	public String getSourceName()
	{
		return "org.dmfs.vcalendaradapter.VCalendarSource";
	}

	@Override
	public boolean supportsFlags(int flags)
	{
		if (solmeMex.isMinimalResponse())
		{
			// Flags must be a subset of the mask chosen by the feed mode: with minimal response,
			// 0x10 passes since 0x10 & 0x12 == 0x10, but 0x01 fails.
			return (flags & 0x12) == flags;
		}
		else if (solmeMex.isPending())
		{
			return (flags & 0x21) == flags;
		}
		else
		{
			return (flags & 0x11) == flags;
		}
	}

	@Override
	public void onProperty(String property, String value) throws Exception
	{
	}

	@Override
	public Entity findEntry(Entity child) throws Exception
	{
		String id = child.getSource();

		VCalendarAdapter adapter = calendars.get(id);
		if (adapter != null)
		{
			// already exists
			return adapter;
		}
		// does not exist, create the entry by the source
		if (!TextUtils.isEmpty(id))
		{
			// A missing id gets a fresh adapter with an empty name, revision 1 under minimal
			// response and 4 otherwise; a null or empty id returns null.
			adapter = new VCalendarAdapter(solmeMex, id, "",
					solmeMex.isMinimalResponse() ? 1 : 4);
			calendars.put(id, adapter);
			return adapter;
		}
		return null;
	}

	@Override
	public void preload(List<Entity> future) throws Exception
	{
		List<String> ids = new ArrayList<String>();
		for (Entity entry : future)
		{
			String source = entry.getSource();
			if (!TextUtils.isEmpty(source))
			{
				ids.add(source);
			}
		}

		Log.debug("org.dmfs.vcalendaradapter.VCalendarSource", "preloading " + ids.size() + " entities");

	}

}
