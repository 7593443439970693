package calendar.event.sync;

import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.UUID;

import codec.CodecException;
import entities.MethodEntity;
import entity.Entity;
import error.MimeException;
import settings.SyncFlags;
import logging.Log;
import mime.error.DecodeException;
import mime.error.MimeReadException;
import mime.error.MimeWriteException;
import mime.ComponentFactory;
import mime.qp.Property;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VEvent;
import durations.Duration;
import datetime.ZonedTime;

/**
 * SyncAlarm encapsulates the alarms of an VEvent. Changes are written with a
 * TRIGGER given as DURATION and the ACTIONs DISPLAY or NONE.
 */
public class SyncAlarm implements MethodEntity {
	/**
	 * Tag to be used for logging.
	 */
	private static final String TAG = "org.dmfs.sync.entities.calendar.SyncAlarm";
	/**
	 * Revision number.
	 */
	private int state;
	/**
	 * The parent VEvent.
	 */
	private VEvent event;
	/**
	 * The VAlarm property.
	 */
	private VAlarm valarm;
	/**
	 * The alarm action number.
	 */
	private int action;
	/**
	 * The minutes before the event.
	 */
	private int minutesBefore;
	/**
	 * pendingRemoval indicates that this VAlarm should be removed from the VEvent entry
	 */
	public boolean pendingRemoval = false;
	/**
	 * If modified is true, the values must be updated in commitAlarm. Note: set this flag whereever where changing internal fields
	 */
	public boolean modified = false;

	/**
	 * Create a SyncAlarm from the VAlarm.
	 * 
	 * @param containedIn
	 *            The event that contains this alarm.
	 * @param in
	 *            The alarm data.
	 * @param revision
	 *            current revision
	 * @param now
	 *            Current time.
	 * @param eventStart
	 *            Start of Event
	 * @throws MimeException
	 * @throws CodecException
	 * @throws ParseException
	 * @throws InvalidAlarmException
	 */
	public SyncAlarm(VEvent containedIn, VAlarm in, int revision, long eventStart, long now)
			throws MimeException, CodecException, ParseException, InvalidAlarmException {

		valarm = in;
		event = containedIn;
		state = revision;

		// Action codes: 0 means none was given, 1 display, 2 email, -1 no reminder. An ACTION
		// value not listed below leaves the code as it is.
		action = 0;

		for (Property p : in.getProperties())
			if ("ACTION".equalsIgnoreCase(p.getName())) {
				// This local shadows the field, so the assignments below must use this.action.
				String action = ((TextEntity) p).getText();
				if ("AUDIO".equalsIgnoreCase(action)) {
					// audio alarms are treated as display alarms
					this.action = 1;
				} else if ("EMAIL".equalsIgnoreCase(action)) {
					this.action = 2;
				} else if ("DISPLAY".equalsIgnoreCase(action)) {
					this.action = 1;
				} else if ("PROCEDURE".equalsIgnoreCase(action))
					this.action = 1; // just display the message body
				else if ("NONE".equalsIgnoreCase(action))
					this.action = -1;

			} else if ("TRIGGER".equalsIgnoreCase(p.getName())) {
				String trigger = new String(((TextEntity) p).getText());

				// A value containing P is parsed as a duration. Dividing by -60000 turns a
				// negative offset in ms into positive minutes before the event: -900000 ms gives
				// 15.
				if (trigger.contains("P")) {
					Duration dur = new Duration();
					dur.parse(trigger);
					minutesBefore = (int) (dur.toMillis() / -60000);
				} else {
					// An absolute trigger is parsed in the current time zone; a trigger 3600000 ms
					// before eventStart gives 60 minutes.
					Time triggerTime = new ZonedTime(Time.getCurrentTimezone());
					// we could get an exception here?
					triggerTime.parse(trigger);

					// divide through 60 secs - and 1000 msecs
					minutesBefore = (int) ((eventStart - triggerTime.toMillis(false)) / 60000);
					
				}
			}

		Log.d(TAG, "valarm loaded: " + minutesBefore + "   " + action);
	}

	/**
	 * Create a SyncAlarm.
	 * 
	 * @param entity
	 *            The alarm.
	 * @param container
	 *            The event that contains the alarm.
	 * @throws Exception
	 */
	public SyncAlarm(Entity entity, VEvent container) throws Exception {
		if (!isCompatible(entity)) {
			throw new IOException("incompatible syncClass");
		}
		// State 6 marks the alarm as dirty: commitAlarm writes it and isActive keeps it until
		// then.
		state = 6;// revision is set to DIRTY until a commit of the
								// container VEVENT will be executed)
		event = container;

		update(entity); // fill the member fields from the given entity

		Log.d(TAG, "create valarm : " + minutesBefore + "   " + action);
	}

	protected boolean isCompatible(Entity ent) {
		if (!(ent instanceof MethodEntity)) {
			return false;
		}
		return true;
	}

	@Override
	public String getKey() {
		// no key available as we implement a regular Entity interface
		return null;
	}

	@Override
	public int getMethod() {

		return action;
	}

	@Override
	public int getMinutes() {

		return minutesBefore;
	}

	@Override
	public void update(Entity ent) throws Exception {
		if (isCompatible(ent)) {
			action = ((MethodEntity) ent).getMethod();

			minutesBefore = ((MethodEntity) ent).getMinutes();

		}
	}

	@Override
	public String resolveKey(String key) {
		return null;
	}

	@Override
	public String getSource() throws Exception {
		// compile a string from identifying attributes
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(action) + "x"
				+ Integer.toString(minutesBefore);
	}

	@Override
	public int getRevision() {
		return state;
	}

	@Override
	public boolean hasFlag(int flags) {
		// flags & 0 is always 0, so this is true only for flags == 0.
		if ((flags & 0) == flags) { // no Flags supported
			return true;
		}
		return false;
	}

	@Override
	public boolean isLinked(Entity ent) throws Exception {
		// the entities must match and have the same action type
		return (matches(ent) && ((MethodEntity) ent).getMethod() == action);

	}

	@Override
	public boolean isActive() {
		// release all connections to the linked entry as soon as there is no
		// modification left to commit and it was removed/committed
		if ((!modified) && (state != 6) && !pendingRemoval) {
			// References are dropped only when nothing is left to write; after that commitAlarm
			// returns false because event is null.
			valarm = null;
			event = null;
			return true;
		}
		return false;
	}

	@Override
	public boolean matches(Entity ent) throws Exception {
		return isCompatible(ent) && getSource().equals(ent.getSource());

	}

	/**
	 * Commit the changes to the VAlarm. This ends up in the VEVENT to be
	 * commited on its part.
	 * 
	 * @return true if content (or removal) was called - a more or less formal return code as the VEVENT will determine, if
	 *         it was commited.
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws DecodeException
	 * @throws MimeReadException
	 * @throws MimeWriteException
	 */
	public boolean commitAlarm() throws IllegalAccessException, InstantiationException, MimeWriteException,
			MimeReadException, DecodeException {

		// Removal is checked before any update and returns true even if no VAlarm was attached.
		if (pendingRemoval) {
			Log.d(TAG, "removing Alarm " + minutesBefore);
			if (event != null && valarm != null) // just in case
				event.removeComponent(valarm);
			pendingRemoval = false;
			return true;
		}
		// && binds tighter than ||: skip when unmodified and not dirty, or when there is no event.
		if (!modified && state != 6 || event == null) {
			// no action needed, or contained in an event
			return false;
		}
		
		// alarms at zero minutes are not added when this flag is set
		if (SyncFlags.skipZeroMinuteAlarms && minutesBefore == 0) {
			return false;
		}

		// Returns before modified and state are cleared, so such an alarm stays pending.
		if (action == 2 || action == 3) {
			/*
			 * sending notification emails is not supported
			 */
			return false;
		}

		Log.d(TAG, "updating alarm " + minutesBefore);

		// A new VAlarm is attached to the event before its properties are filled in.
		if (valarm == null) {
			// create a valarm
			valarm = (VAlarm) ComponentFactory.create("VALARM", 29);
			event.addComponent(valarm);

		}

		// All existing TRIGGERs are removed so that the duration written below is the only one.
		for (Property valarmTRIGGER : valarm.findProperties("TRIGGER"))
			valarm.removeProperty(valarmTRIGGER);

		Duration dur = new Duration();
		// Negative milliseconds mean before the start: 15 minutes gives -900000.
		dur.setMillis(minutesBefore * 60L * -1000);
		TextEntity trigger = (TextEntity) VAlarm.createProperty("", "TRIGGER", dur.toString());
		trigger.setParameterValue("VALUE", "DURATION");// VALUE=DURATION; to indicate a "
										// before" (-) or "after" (+) without
										// actual date
		valarm.addProperty(trigger);

		// Any action value not handled here leaves the existing ACTION property unchanged.
		switch (action) {
		case -1: // no reminder
			valarm.replaceProperty(VAlarm.createProperty("", "ACTION", "NONE"));
			TextEntity emptyTrigger = (TextEntity) VAlarm.createProperty("", "TRIGGER", "19760401T005545Z");
			emptyTrigger.setParameterValue("VALUE", "DATE-TIME");
			valarm.replaceProperty(emptyTrigger);
			valarm.replaceProperty(VAlarm.createProperty("", "X-APPLE-DEFAULT-ALARM", "TRUE"));

			break;
		case 0: // system default
		case 1: // DISPLAY
			valarm.replaceProperty(VAlarm.createProperty("", "ACTION", "DISPLAY"));
			break;
		}

		// An existing DESCRIPTION or X-WR-ALARMUID is kept; these are only added when missing.
		if (valarm.findProperties("DESCRIPTION").size() == 0) {
			// add a default description if there is none
			valarm.addProperty(VAlarm.createProperty("", "DESCRIPTION", "Default Event Notification"));
		}
		if (valarm.findProperties("X-WR-ALARMUID").size() == 0) {
			// give the alarm a unique id
			valarm.addProperty(VAlarm.createProperty("", "X-WR-ALARMUID", UUID.randomUUID().toString()));
		}

		// State 1 clears the dirty marker so isActive can release the references.
		modified = false;
		state = 1;

		return true;
	}

	/***
	 * Mark this VAlarm for removal the next time commitAlarm is called.
	 */
	public void markForRemoval() {
		Log.d(TAG, "mark VAlarm for removal");
		// modified is not set here; commitAlarm checks pendingRemoval before anything else.
		pendingRemoval = true;

	}
}
