/*
 * Wraps one event reminder row (row id, method and minutes) as a sync entity and writes its
 * pending changes through an AlarmWriter. An entity is read from a cursor row, copied from another
 * MethodEntity through update, or created empty with method -1. cancel and update set pending
 * flags, and commit consumes them as batch operations. Because the source string is built from
 * method and minutes, a change to either one counts as a different reminder.
 */
package calendar.sync;

import android.database.Cursor;

import entities.MethodEntity;
import entity.Entity;
import settings.SyncFlags;
import logging.Log;

import java.io.IOException;

/**
 * {@link Entity} and entity sync controller for event alerts.
 */
public class AlarmEntity implements MethodEntity
{
	protected int syncState;
	/**
	 * Stays -1 unless readCursor loads a row id; commit uses -1 to choose a plain insert over a
	 * delete-and-insert.
	 */
	private long id = -1;
	private int method;
	private int minutes;
	protected boolean pendingRemoval = false;
	protected boolean pendingUpdate = false;


	public AlarmEntity(Cursor cursor)
	{
		readCursor(cursor);
		// syncState is what getRevision reports. A row read from the cursor gets 4 only when it
		// has zero minutes and SyncFlags.skipZeroMinuteReminders is set; every other row gets 5.
		if (minutes == 0 && SyncFlags.skipZeroMinuteReminders)
		{
			syncState = 4;
		}
		else
		{
			syncState = 5;
		}
	}


	/**
	 * If entity is not a MethodEntity, update copies nothing, so method and minutes keep their
	 * zero defaults and pendingUpdate stays false.
	 */
	public AlarmEntity(Entity entity) throws Exception
	{
		update(entity);
		syncState = 6;
	}


	public AlarmEntity()
	{
		// Method -1 makes commit skip every writer call while still clearing its flags.
		method = -1;
		minutes = 0;
		syncState = 2;
	}


	protected void readCursor(Cursor alarm)
	{
		id = alarm.getLong(alarm.getColumnIndex("_id"));
		minutes = alarm.getInt(alarm.getColumnIndex("minutes"));
		method = alarm.getInt(alarm.getColumnIndex("method"));
	}


	protected boolean isCompatible(Entity entity)
	{
		return (entity instanceof MethodEntity);
	}


	@Override
	public String getKey()
	{
		return null;
	}


	@Override
	public int getMethod()
	{
		return method;
	}


	@Override
	public int getMinutes()
	{
		return minutes;
	}


	@Override
	public void update(Entity entity) throws Exception
	{
		if (isCompatible(entity))
		{
			MethodEntity other = (MethodEntity) entity;
			method = other.getMethod();
			minutes = other.getMinutes();
			pendingUpdate = true;
		}
	}


	@Override
	public String resolveKey(String key)
	{
		return null;
	}


	@Override
	public String getSource() throws Exception
	{
		// For example, method 1 with 15 minutes ends in "1x15", and matches compares these
		// strings.
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(method) + "x" + Integer.toString(minutes);
	}


	@Override
	public int getRevision()
	{
		return syncState;
	}


	@Override
	public boolean hasFlag(int flag)
	{
		return (flag & 0) == flag;
	}


	@Override
	public boolean isLinked(Entity entity) throws Exception
	{
		return matches(entity) && ((MethodEntity) entity).getMethod() == method;
	}


	@Override
	public boolean isActive()
	{
		return false;
	}


	@Override
	public boolean matches(Entity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	public void cancel()
	{
		Log.debug("org.dmfs.sync.entities.calendar.SyncAlarm", "removing alarm");
		pendingRemoval = true;
	}


	public boolean commit(AlarmWriter writer) throws IOException
	{
		int method = this.method;
		// Removal is checked first, so an entity that is both cancelled and updated is only
		// deleted.
		if (pendingRemoval)
		{
			if (method != -1)
			{
				writer.setAlarmId(id);
				writer.deleteAlarm();
				writer.execute();
			}
			pendingRemoval = false;
			return true;
		}
		if (pendingUpdate)
		{
			// update alarm
			if (id == -1)
			{
				// insert new alarm
				if (method != -1)
				{
					writer.insertAlarm(minutes, method);
					writer.execute();
				}
			}
			else
			{
				if (method != -1)
				{
					// replace the current alarm
					writer.setAlarmId(id);
					// deleteAlarm resets the writer's alarm id to -1 after selecting this row,
					// which the insertAlarm call below needs, since it throws while an id is set.
					writer.deleteAlarm();
					writer.execute();
					writer.insertAlarm(minutes, method);
					writer.execute();
				}
			}
			pendingUpdate = false;
			// Returns true even when method is -1 and nothing was written, because a pending flag
			// was consumed.
			return true;
		}
		return false;
	}

}
