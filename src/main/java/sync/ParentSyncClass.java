package sync;

import entity.Entity;

import java.util.List;

/**
 * One side of a sync (the feed or the calendar) or an entry of it that holds entries of its own: the sync reads the
 * entries of both sides, pairs them by source and adds, updates or removes them on the side it writes to; updateAll
 * then writes what changed.
 */
public interface ParentSyncClass
{
	public Entity[] getEntries() throws Exception;

	public Entity addEntry(Entity entry) throws Exception;

	public Entity findEntry(Entity entry) throws Exception;

	public void removeEntry(Entity entry) throws Exception;

	/**
	 * Writes the changes of this side.
	 * 
	 * @return <code>true</code> if anything changed.
	 */
	public boolean updateAll() throws Exception;

	/**
	 * Announces the entries that the sync is about to read.
	 */
	public void preload(List<Entity> entries) throws Exception;

	public String getKey();

	public String getSourceName();

	public boolean supportsFlags(int flags);

	public void onProperty(String property, String value) throws Exception;
}
