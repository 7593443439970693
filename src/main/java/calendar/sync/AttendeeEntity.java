/*
 * Wraps one event attendee row (row id, name, email, and nullable type, status and relationship)
 * as a sync entity and writes its pending changes through an AttendeeWriter. It is built from a
 * cursor row in state 5 or copied from another NamedEntity in state 6. cancel marks it for removal
 * and update marks it for rewrite. commit turns these flags into delete and insert operations and
 * does nothing while SyncFlags.attendees is off. Attendees match by email, and isLinked also
 * requires equal name, type and status.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;

import entities.NamedEntity;
import entity.Entity;
import settings.SyncFlags;
import logging.Log;

import java.io.IOException;

/**
 * {@link Entity} wrapper for event attendees.
 */
public class AttendeeEntity implements NamedEntity
{
	protected int syncState;
	private long id = -1;
	private String email;
	private String name;
	/**
	 * Type, status and relationship stay null when the cursor column is NULL or the copied entity
	 * returns null, and they are written back as null.
	 */
	private Integer type = null;
	private Integer status = null;
	private Integer relationship = null;
	protected boolean pendingRemoval = false;
	protected boolean pendingUpdate = false;


	public AttendeeEntity(Cursor cursor)
	{
		readCursor(cursor);
		Log.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee loaded: " + id + "  " + name + "   " + email + "   " + type + "  " + status + "  " + relationship);
		syncState = 5;
	}


	/**
	 * If entity is not a NamedEntity, nothing is copied and pendingUpdate stays false, leaving
	 * every field at its default.
	 */
	public AttendeeEntity(Entity entity) throws Exception
	{
		update(entity);
		syncState = 6;
		Log.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee copied: " + id + "  " + name + "   " + email + "   " + type + "  " + status + "  " + relationship);
	}


	protected void readCursor(Cursor attendee)
	{
		id = attendee.getLong(attendee.getColumnIndex("_id"));
		name = attendee.getString(attendee.getColumnIndex("attendeeName"));
		email = attendee.getString(attendee.getColumnIndex("attendeeEmail"));
		if (!attendee.isNull(attendee.getColumnIndex("attendeeType")))
		{
			type = attendee.getInt(attendee.getColumnIndex("attendeeType"));
		}
		if (!attendee.isNull(attendee.getColumnIndex("attendeeStatus")))
		{
			status = attendee.getInt(attendee.getColumnIndex("attendeeStatus"));
		}
		if (!attendee.isNull(attendee.getColumnIndex("attendeeRelationship")))
		{
			relationship = attendee.getInt(attendee.getColumnIndex("attendeeRelationship"));
		}
	}


	protected boolean isCompatible(Entity entity)
	{
		return (entity instanceof NamedEntity);
	}


	@Override
	public String getKey()
	{
		return null;
	}


	@Override
	public void update(Entity entity) throws Exception
	{
		if (isCompatible(entity))
		{
			NamedEntity other = (NamedEntity) entity;
			name = other.getName();
			// The getters below return the same fields, so copying between attendees keeps every
			// field.
			email = other.getEmail();
			type = other.getType();
			status = other.getStatus();
			relationship = other.getRelationship();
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
		// A null email becomes the text "null" through string concatenation, so two attendees
		// without an email match each other.
		return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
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
		if (matches(entity))
		{
			NamedEntity other = (NamedEntity) entity;

			// Type and status count as equal when both are null or both hold the same value;
			// relationship is not compared.
			return TextUtils.equals(other.getName(), name) && (this.type != null && this.type.equals(other.getType()) || this.type == null && other.getType() == null)
				&& (this.status != null && this.status.equals(other.getStatus()) || this.status == null && other.getStatus() == null);
		}
		return false;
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
		Log.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "removing attendee " + email);
		pendingRemoval = true;
	}


	/**
	 * Returns <code>true</code> if this attendee is marked for removal or disabled.
	 */
	public boolean isPending()
	{
		return pendingRemoval || syncState == 4;
	}


	public boolean commit(AttendeeWriter writer) throws IOException
	{
		// With attendee sync off, the pending flags stay set, so a later commit made with the flag
		// on still writes them.
		if (!SyncFlags.attendees)
		{
			return false;
		}
		// Removal is checked before update, so an attendee that is both cancelled and updated is
		// only deleted.
		if (pendingRemoval)
		{
			// With id -1, deleteAttendee throws unless the writer has already executed an
			// operation, whose result it then back-references.
			writer.setAttendeeId(id);
			writer.deleteAttendee();
			writer.execute();
			Log.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "removing attendee " + email);
			pendingRemoval = false;
			return true;
		}
		if (pendingUpdate)
		{
			// update attendee
			ContentProviderOperation.Builder builder;
			if (id == -1)
			{
				// insert new attendee
				builder = writer.insertAttendee();
			}
			else
			{
				// replace the current attendee
				writer.setAttendeeId(id);
				// deleteAttendee resets the writer's id to -1, which insertAttendee requires,
				// since it throws while an id is set.
				writer.deleteAttendee();
				writer.execute();
				builder = writer.insertAttendee();
			}
			// Values are set on the builder before execute, because execute builds the builder as
			// it stands at that point.
			builder.withValue("attendeeEmail", email).withValue("attendeeName", name).withValue("attendeeRelationship", relationship)
				.withValue("attendeeStatus", status).withValue("attendeeType", type);
			writer.execute();
			Log.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee committed");
			pendingUpdate = false;
			return true;
		}
		return false;
	}


	@Override
	public Integer getRelationship()
	{
		return relationship;
	}


	@Override
	public Integer getStatus()
	{
		return status;
	}


	@Override
	public Integer getType()
	{
		return type;
	}


	@Override
	public String getEmail()
	{
		return email;
	}


	@Override
	public String getName()
	{
		return name;
	}
}
