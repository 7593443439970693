package calendar.event.sync;

import android.text.TextUtils;
import android.text.format.Time;

import sync.ParentSyncClass;

import durations.Duration;
import datetime.ZonedTime;

import calendar.sync.IntProperty;
import calendar.sync.SourceEntity;
import calendar.sync.StringProperty;
import calendar.sync.TimeListProperty;
import calendar.sync.TimeProperty;

import codec.Strings;

import entity.Entity;

import entities.CountEntity;
import entities.MethodEntity;
import entities.NamedEntity;
import entities.StringEntity;
import entities.TimeEntity;
import entities.TimeListEntity;
import entities.ToggleEntity;
import entities.ValueEntity;

import settings.SyncFlags;

import logging.Log;

import mime.ComponentFactory;
import mime.MimeComponent;
import mime.MimeEntity;

import mimeformat.MimeFormatException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.UnescapedTextEntity;
import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VCalendarEntity;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;

/**
 * VEvent sync adapter.
 * 
 */
public class EventSyncAdapter extends CalendarComponent implements ValueEntity
{

	/**
	 * The attendees of this event.
	 */
	protected final List<SyncAttendee> attendees = new ArrayList<SyncAttendee>();

	/**
	 * Matches "mailto:" in any letter case, and group 1 is everything after the colon.
	 */
	private static final Pattern mailtoPattern = Pattern.compile("[Mm][Aa][Ii][Ll][Tt][Oo]:(.*)");

	/**
	 * Placeholder RECURRENCE-ID for a cancelled single event without any recurrence.
	 */
	private final static Time referenceTime;
	/**
	 * The placeholder is compared by value in updateAll, so it must never equal a real
	 * RECURRENCE-ID.
	 */
	static
	{
		referenceTime = new Time("UTC");
		referenceTime.parse("19720523T231447Z");
	}

	/**
	 * Indicates whether all sub entries have been loaded already.
	 */
	private boolean loaded = false;

	/**
	 * The VCalendar parent entry.
	 */
	private VCalendar calendar;

	/**
	 * The VEvent associated with this entry.
	 */
	private VEvent event;

	/**
	 * The tag of this VEvent, this is null if it wasn't sent to the server, yet
	 */
	private String eventTag;

	/**
	 * The id of the owner entry.
	 */
	private String ownerId;

	private int syncStatus;

	private boolean deleteRequested = false;

	private boolean changed = false;

	public String timeZone;

	/**
	 * The email of the organizer.
	 */
	public String organizer = null;

	/**
	 * The RECURRENCE-ID of this event. This is set if this event is an exception. It is also set to reference time for a cancelled single event. The method
	 * fixRecurrenceId fixes the RECURRENCE-ID if necessary.
	 */
	private Time recurrenceId = null;

	/**
	 * Switch written times to UTC.
	 */
	private boolean useUtc = false;

	/**
	 * 
	 * @param calendar
	 *            The VCalendar parent entry.
	 * @param event
	 *            The VEvent associated with this entry, or <code>null</code> if no VEvent is available.
	 * @param eventTag
	 *            The tag of this VEvent, this is null if it wasn't sent to the server, yet.
	 * @param ownerId
	 *            The id of the owner entry.
	 * @param syncStatus
	 *            The VEvent's status.
	 */
	public EventSyncAdapter(VCalendar calendar, VEvent event, String eventTag, String ownerId, int syncStatus)
	{
		this.eventTag = eventTag;
		this.ownerId = ownerId;
		this.calendar = calendar;
		this.event = event;
		this.syncStatus = syncStatus;
	}

	/**
	 * Creates a new SyncAdapter with the CALENDAR parent object defined in the give syncclass.
	 * 
	 * @param syncclass
	 *            The syncclass to copy the sub-entries from.
	 * @param parent
	 *            The VCalendar parent entry.
	 * @throws Exception
	 *             If the given syncclass is incompatible to this sync adapter, of if anything went wrong while copying the sub-entries from the given sync adapter.
	 */
	public EventSyncAdapter(Entity syncclass, VCalendar parent) throws Exception
	{
		this.syncStatus = 5;
		calendar = null;
		event = null;
		eventTag = null;
		ownerId = null;

		if (isCompatible(syncclass))
		{
			eventTag = syncclass.getSource();
			calendar = parent;
			// event was set to null just above, so a new VEVENT is always created and changed is
			// always set.
			if (event == null)
			{
				event = (VEvent) ComponentFactory.create("VEVENT", 29);
				changed = true;
			}
			calendar.addComponent(event);
			// Status 6 makes parseEvent skip parsing. The properties come from update instead, and
			// updateAll reports true.
			syncStatus = 6;
			update(syncclass);
		}
		else
		{
			throw new IOException("incompatible syncClass");
		}
	}

	/**
	 * Fix all-day times of EXDATE or RDATE entries.
	 * 
	 * @param exdates
	 *            the times to fix
	 * @param timeZone
	 *            the timezone of the event start
	 */
	private void fixAllDayTimes(List<Time> exdates, String timeZone)
	{
		for (Time time : exdates)
		{
			if (!time.allDay)
			{
				// A time that is not midnight is first viewed in the event's start zone. If it
				// falls on midnight there, it keeps that date unchanged.
				if ((time.hour != 0 || time.minute != 0 || time.second != 0))
				{
					time.switchTimezone(timeZone);
				}
				// convert time
				if ((time.hour != 0 || time.minute != 0 || time.second != 0))
				{
					// From 12:00 UTC onwards the date rounds up, so 14:30 UTC on the 5th becomes
					// the all-day 6th.
					time.switchTimezone(Time.TIMEZONE_UTC);

					// add extra day if time+12h wraps
					int mday = time.hour + 12 >= 24 // normal offset wrap
							|| (time.hour == 11 && time.minute == 15)
					? 1 : 0;
					time.hour = 0;
					time.minute = 0;
					time.second = 0;
					time.set(time.monthDay + mday, time.month, time.year);
				}

				// Entries are changed in place, so the caller's list now holds all-day UTC dates.
				// Entries that were already all-day are left untouched.
				time.allDay = true;
				time.timezone = Time.TIMEZONE_UTC;

				Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday exception " + time.format2445());
			}
		}
	}

	/**
	 * Converts an invalid allday {@link Time} object.
	 * 
	 * @param time
	 *            the time to fixed
	 * @return The fixed time.
	 */
	public static Time normalizeAllDay(Time time)
	{
		// Only all-day values that carry a time or a non-UTC zone are changed. The same object is
		// changed in place and returned.
		if (time.allDay && (time.hour != 0 || time.minute != 0 || time.second != 0 || !Time.TIMEZONE_UTC.equals(time.timezone)))
		{
			Log.error("org.dmfs.icalendaradapter.VEventAdapter", Strings.join("  ", "invalid allday event ", "hour:", Integer.toString(time.hour), "minute:",
				Integer.toString(time.minute), "seconds:", Integer.toString(time.second), "tz:", time.timezone));

			if (time.hour != 0 || time.minute != 0 || time.second != 0)
			{
				if (!Time.TIMEZONE_UTC.equals(time.timezone))
				{
					// allDay is cleared around the zone switch so that the conversion uses the
					// clock time, and it is restored afterwards.
					time.allDay = false;
					Log.verbose("org.dmfs.icalendaradapter.VEventAdapter", "switching " + time.format2445() + " from " + time.timezone + " to " + Time.TIMEZONE_UTC);
					time.switchTimezone(Time.TIMEZONE_UTC);
					Log.verbose("org.dmfs.icalendaradapter.VEventAdapter", "time is now " + time.format2445());
					time.allDay = true;
				}
				// convert time
				if ((time.hour != 0 || time.minute != 0 || time.second != 0))
				{
					// add extra day if time+12h wraps
					int mday = time.hour + 12 >= 24 // normal offset wrap
							|| (time.hour == 11 && time.minute == 15)
					? 1 : 0;
					// Same rounding as fixAllDayTimes: hour 12 or later moves the value to the
					// next day.
					time.hour = 0;
					time.minute = 0;
					time.second = 0;
					time.set(time.monthDay + mday, time.month, time.year);
				}
			}
			time.timezone = Time.TIMEZONE_UTC;

			Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "fixed allday event " + time.format2445());
		}
		return time;
	}

	/**
	 * Checks if any other attendee than the one with the given email is associated with this VEvent.
	 * 
	 * @param email
	 *            a email or null
	 * @return True if at least one other attendee is associated with this event.
	 */
	private boolean hasForeignAttendee(String email)
	{
		for (SyncAttendee attendee : attendees)
		{
			// Attendees with revision 4 or pending removal do not count. A null email always
			// yields false.
			if (attendee != null && attendee.getRevision() != 4 && !attendee.pendingRemoval)
			{
				// has other attendee set
				if (email != null && !email.equals(attendee.getEmail()))
				{
					return true;
				}
			}
		}
		// none other attendee found
		return false;
	}

	protected boolean isCompatible(Entity syncclass)
	{
		return syncclass instanceof ValueEntity;
	}

	@Override
	public int getRevision()
	{
		return syncStatus;
	}

	/**
	 * Parsed the object contained in this sync adapter and copies all known properties to sub sync adapters.
	 * 
	 * @throws Exception
	 *             If the event is not valid.
	 */
	public void parseEvent() throws Exception
	{
		// load event if necessary
		if (event != null && syncStatus != 6 && !loaded)
		{
			boolean valid = false;
			// Falls back to the parent calendar's value when no owner id was given.
			if (TextUtils.isEmpty(ownerId))
			{
				ownerId = calendar.getIcalData();
			}
			// Set before the properties are read, so an exception below leaves the adapter marked
			// loaded; a later call then neither parses again nor throws again.
			loaded = true;
			attendees.clear();

			Time startTime = null;
			Time endTime = null;

			int calendarAccess = 0;
			int status = 1;

			List<Time> exdates = null;
			List<Time> rdates = null;
			List<String> rrules = null;

			// Names are compared case-insensitively and unknown names are ignored. For
			// single-valued properties a later duplicate overwrites an earlier one, while EXDATE
			// and RDATE accumulate.
			for (MimeEntity entry : event.getProperties())
			{
				// handle properties depending on name
				if ("DTSTART".equalsIgnoreCase(entry.getName()))
				{
					Time start = ((DateTimeEntity) entry).getDateTime();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);
					// isAllDay holds the all-day flag of DTSTART. EXDATEs and RDATEs are converted
					// to all-day dates only when it is true.
					isAllDay = start.allDay;
					addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", isAllDay);
					timeZone = start.timezone;
					addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timeZone);

					// keep DTSTART for the all-day fixes and the alarms
					startTime = start;
					valid = true;
				}
				else if ("DTEND".equalsIgnoreCase(entry.getName()))
				{
					endTime = ((DateTimeEntity) entry).getDateTime();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:END", endTime);
				}
				else if ("DURATION".equalsIgnoreCase(entry.getName()))
				{
					addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", new String(((TextEntity) entry).getText()));
				}
				else if ("DESCRIPTION".equalsIgnoreCase(entry.getName()))
				{
					addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", new String(((TextEntity) entry).getText()));
				}
				else if ("UID".equalsIgnoreCase(entry.getName()))
				{
					uid = new String(((TextEntity) entry).getText());
				}
				else if ("EXDATE".equalsIgnoreCase(entry.getName()))
				{
					if (exdates == null)
					{
						exdates = new ArrayList<Time>();
					}
					exdates.addAll(((DateTimeListEntity) entry).getDateTimes());
				}
				else if ("RECURRENCE-ID".equalsIgnoreCase(entry.getName()))
				{
					recurrenceId = ((DateTimeEntity) entry).getDateTime();
					addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
					addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
				}
				else if ("SUMMARY".equalsIgnoreCase(entry.getName()))
				{
					addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", new String(((TextEntity) entry).getText()));
				}
				else if ("RRULE".equalsIgnoreCase((entry.getName())))
				{
					// remove spaces from the rule
					String rruleValue = new String(((UnescapedTextEntity) entry).getValue().replaceAll(" ", ""));
					// cut RRULE: property
					if (rruleValue.startsWith("RRULE:"))
					{
						// 6 is the length of "RRULE:".
						rruleValue = rruleValue.substring(6);
					}
					try
					{
						// Strict mode throws on an invalid rule. Lax mode logs the rule and drops
						// only that rule.
						RecurrenceRule rrule = new RecurrenceRule(rruleValue, SyncFlags.strictRecurrence ? RecurrenceRule.RfcMode.RFC5545_STRICT
							: RecurrenceRule.RfcMode.RFC2445_LAX);
						if (rrules == null)
						{
							rrules = new ArrayList<String>();
						}
						// The rule is stored in the RecurrenceRule's own string form, not as the
						// raw input.
						rrules.add(rrule.toString());
					}
					catch (InvalidRecurrenceRuleException e)
					{
						if (SyncFlags.strictRecurrence)
						{
							throw new SyncException("invalid RRULE '" + rruleValue + "' in '" + eventTag + "'", e);
						}
						else
						{
							Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid RRULE '" + rruleValue + "' in '" + eventTag + "'");
						}
					}
				}
				else if ("RDATE".equalsIgnoreCase((entry.getName())))
				{
					if (rdates == null)
					{
						rdates = new ArrayList<Time>();
					}
					rdates.addAll(((DateTimeListEntity) entry).getDateTimes());
				}
				else if ("EXRULE".equalsIgnoreCase(entry.getName()))
				{
					addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE", new String(((UnescapedTextEntity) entry).getValue()));
				}
				else if ("LOCATION".equalsIgnoreCase(entry.getName()))
				{
					addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", new String(((TextEntity) entry).getText()));
				}
				else if ("ORGANIZER".equalsIgnoreCase(entry.getName()))
				{
					TextEntity textEntity = ((TextEntity) entry);
					organizer = new String(textEntity.getText());
					// prefer the EMAIL parameter if present

					String orgDataRaw = textEntity.getParameterValue("EMAIL");
					if (!TextUtils.isEmpty(orgDataRaw))
					{
						organizer = orgDataRaw;
					}
					Matcher mailtoMatcher = mailtoPattern.matcher(organizer);
					if (mailtoMatcher.find())
					{
						organizer = mailtoMatcher.group(1);
					}
					Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "loaded organizer: " + organizer);
					addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);
				}
				else if ("TRANSP".equalsIgnoreCase(entry.getName()))
				{
					int visibility = "TRANSPARENT".equalsIgnoreCase(((TextEntity) entry).getText()) ? 1 : 0;
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY", visibility);
				}
				else if ("CLASS".equalsIgnoreCase(entry.getName()))
				{
					if ("PRIVATE".equalsIgnoreCase(((TextEntity) entry).getText()))
					{
						// An unknown CLASS value keeps the previous value, which is 0 when none
						// was seen. updateAll maps the same numbers back to text.
						calendarAccess = 2;
					}
					else if ("PUBLIC".equalsIgnoreCase(((TextEntity) entry).getText()))
					{
						calendarAccess = 3;
					}
					else if ("CONFIDENTIAL".equalsIgnoreCase(((TextEntity) entry).getText()))
					{
						calendarAccess = 1;
					}
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", calendarAccess);
				}
				else if ("STATUS".equalsIgnoreCase(entry.getName()))
				{
					// Status stays 1 when STATUS is absent or its value is unknown. This default
					// also feeds the cancelled-event check below.
					if ("TENTATIVE".equalsIgnoreCase(((TextEntity) entry).getText()))
					{
						status = 0;
					}
					else if ("CONFIRMED".equalsIgnoreCase(((TextEntity) entry).getText()))
					{
						status = 1;
					}
					else if ("CANCELLED".equalsIgnoreCase(((TextEntity) entry).getText()))
					{
						status = 2;
					}
					addIntProperty("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
				}
				else if ("ATTENDEE".equalsIgnoreCase(entry.getName()) && SyncFlags.schedulingEnabled)
				{
					// Add attendee
					SyncAttendee attendee = new SyncAttendee(event, entry, syncStatus);
					// Kept both in properties and in attendees so that hasForeignAttendee can see
					// it. Attendees are only read when scheduling is enabled.
					properties.add(attendee);
					attendees.add(attendee);
				}
			}

			// Only DTSTART makes an event valid, so from here on startTime is non-null.
			if (!valid)
			{
				throw new Exception("invalid event or exception found in " + eventTag);
			}

			if (exdates != null)
			{
				// EXDATEs are converted only for all-day events, using the zone of the start.
				if (isAllDay)
				{
					fixAllDayTimes(exdates, startTime.timezone);
				}
				addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
			}

			if (rdates != null && rrules != null)
			{
				Log.warn("org.dmfs.icalendaradapter.VEventAdapter", "Workaround for Android issue #46546 triggered");
				/*
				 * add a far UNTIL to rules without COUNT or UNTIL if RDATEs are present
				 */
				for (int i = 0, count = rrules.size(); i < count; ++i)
				{
					// Locale.ENGLISH keeps the upper-casing independent of the device locale.
					String oldrrule = rrules.get(i).toUpperCase(Locale.ENGLISH);
					if (!oldrrule.contains(";COUNT=") && !oldrrule.contains(";UNTIL="))
					{
						// Only rules without COUNT or UNTIL get this suffix, and only when RDATEs
						// and RRULEs are both present. updateAll strips exactly this text before
						// writing, so the two strings must stay identical.
						String newrrule = oldrrule + ";UNTIL=21130215T172315Z";
						rrules.set(i, newrrule);
						Log.verbose("org.dmfs.icalendaradapter.VEventAdapter", "changed RRULE " + oldrrule + " to " + newrrule);
					}
				}
			}

			// RDATE and RRULE are kept only for events without a RECURRENCE-ID, while EXDATE above
			// is kept in either case.
			if (recurrenceId == null)
			{
				if (rdates != null)
				{
					if (isAllDay)
					{
						fixAllDayTimes(rdates, startTime.timezone);
					}
					addTimeListProperty("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);
				}
				if (rrules != null)
				{
					addStringProperty("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", Strings.join("\n", rrules));
				}
			}

			// cancelled single event: use the placeholder RECURRENCE-ID
			if (recurrenceId == null && rrules == null && rdates == null && status == 2)
			{
				// The placeholder makes isException true for this event. updateAll removes it
				// again when writing.
				recurrenceId = referenceTime;
				addTimeProperty("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", recurrenceId);
				addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", recurrenceId.allDay);
			}

			// VALARMS
			Set<MimeComponent> alarms = event.getComponents(VAlarm.class);
			if (alarms != null)
			{
				for (MimeComponent entry : alarms)
				{
					try
					{
						// End falls back to start when there is no DTEND. An alarm whose
						// construction throws a RuntimeException is skipped instead of failing the
						// event.
						properties.add(new SyncAlarm(event, (VAlarm) entry, syncStatus, startTime.toMillis(false), endTime != null ? endTime.toMillis(false) : startTime
							.toMillis(false)));
					}
					catch (RuntimeException e)
					{
						// skip alarm entries with invalid data
						Log.error("org.dmfs.icalendaradapter.VEventAdapter", "skipping invalid alarm: " + e.getMessage());
					}
				}
			}

		}
	}

	/**
	 * Returns true if any modifications were applied to this event.
	 * 
	 * @return True if any modifications were applied to this event, false otherwise.
	 * @throws Exception
	 *             If the event is not valid, or anything went wrong while applying the changes indicated by the sub-sync adapters of this adapter.
	 */
	@Override
	public boolean updateAll() throws Exception
	{

		/*
		 * find out whether the event was changed
		 */
		if (deleteRequested)
		{
			// A delete request skips the commit path and clears changed, so the result depends
			// only on syncStatus.
			if (calendar != null && event != null)
			{
				calendar.removeComponent(event);
			}
			deleteRequested = false;
			changed = false;
		}
		else
		{
			// An adapter with revision 4 never writes its properties back.
			if (syncStatus != 4)
			{
				// check whether any sub-object is dirty
				for (Entity entry : properties)
				{
					if (entry instanceof SyncAlarm)
					{
						changed |= ((SyncAlarm) entry).modified || ((SyncAlarm) entry).pendingRemoval;
					}
					if (entry instanceof SyncAttendee)
					{
						changed |= ((SyncAttendee) entry).modified || ((SyncAttendee) entry).pendingRemoval;
					}
					else if (entry instanceof StringProperty)
					{
						changed |= ((StringProperty) entry).loaded;
					}
					else if (entry instanceof IntProperty)
					{
						changed |= ((IntProperty) entry).loaded;
					}
					else if (entry instanceof SourceEntity)
					{
						changed |= ((SourceEntity) entry).changed;
					}
					else if (entry instanceof TimeProperty)
					{
						changed |= ((TimeProperty) entry).loaded;
					}
					else if (entry instanceof TimeListProperty)
					{
						changed |= ((TimeListProperty) entry).loaded;
					}
				}

				/*
				 * save the properties of this event to the VEvent object if any sub-object changed
				 */
				if (changed)
				{
					Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "committing VEvent " + eventTag);
					int status = 1;
					int privacy = 0;
					int visibility = 0;
					boolean recreateOrganizer = false;
					String duration = null;
					Time dtStart = null;
					Time dtEnd = null;
					// Every property rebuilt below is first passed to event.d. The loop then
					// writes only values that are non-empty, so an empty value writes nothing.
					event.removeProperties("SUMMARY");
					event.removeProperties("DESCRIPTION");
					event.removeProperties("CLASS");
					event.removeProperties("EXDATE");
					event.removeProperties("EXRULE");
					event.removeProperties("RDATE");
					event.removeProperties("RRULE");
					event.removeProperties("DTSTART");
					event.removeProperties("DURATION");
					event.removeProperties("DTEND");
					event.removeProperties("LOCATION");
					event.removeProperties("RECURRENCE-ID");
					event.removeProperties("STATUS");
					event.removeProperties("TRANSP");

					for (Entity entry : properties)
					{
						if (entry instanceof SyncAlarm)
						{
							((SyncAlarm) entry).commitAlarm();
						}
						else if (entry instanceof SyncAttendee)
						{
							((SyncAttendee) entry).commitAttendee();
						}
						else if (entry instanceof StringProperty)
						{
							StringProperty property = (StringProperty) entry;
							if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(property.name))
							{
								if (!TextUtils.isEmpty(property.value))
								{
									event.addProperty(VEvent.createProperty("", "DESCRIPTION", property.value == null ? "" : property.value));
								}
							}
							else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(property.name))
							{
								if (!TextUtils.isEmpty(property.value))
								{
									event.addProperty(VEvent.createProperty("", "SUMMARY", property.value));
								}
							}
							else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(property.name))
							{
								// The organizer is only remembered here. It is written after the
								// loop, and only when other attendees exist.
								if (!TextUtils.isEmpty(property.value) && (TextUtils.isEmpty(organizer) || !organizer.equals(property.value)))
								{
									recreateOrganizer = true;
									organizer = property.value;
								}
							}
							else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(property.name))
							{
								if (!TextUtils.isEmpty(property.value))
								{
									event.addProperty(VEvent.createProperty("", "LOCATION", property.value));
								}
							}
							else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(property.name))
							{
								if (!TextUtils.isEmpty(property.value))
								{
									event.addProperty(VEvent.createProperty("", "EXRULE", property.value));
								}
							}
							else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(property.name))
							{
								duration = property.value;
							}
							else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(property.name))
							{
								// TIMEZONE is not written to the event
							}
							else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(property.name))
							{
								if (!TextUtils.isEmpty(property.value))
								{
									for (String rrule : property.value.toUpperCase(Locale.ENGLISH).split("\n"))
									{
										// Must match the suffix appended in parseEvent character
										// for character. The rule was upper-cased just above, so
										// the comparison is case-exact.
										if (rrule.contains(";UNTIL=21130215T172315Z"))
										{
											// remove the UNTIL added while parsing
											Log.verbose("org.dmfs.icalendaradapter.VEventAdapter", "removing #46546 workaround from " + rrule);
											rrule = rrule.replace(";UNTIL=21130215T172315Z", "");
											Log.verbose("org.dmfs.icalendaradapter.VEventAdapter", "saving rrule " + rrule);
										}
										event.addProperty(VEvent.createProperty("", "RRULE", rrule));
									}
								}
							}
							property.loaded = false;
						}
						else if (entry instanceof TimeProperty)
						{
							TimeProperty property = (TimeProperty) entry;
							if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(property.name))
							{
								// save DTSTART property
								property.value = normalizeAllDay(property.value);
								if (useUtc)
								{
									property.value.switchTimezone("UTC");
								}
								dtStart = property.value;

								event.addProperty(VEvent.createProperty("", "DTSTART", property.value));

							}
							else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(property.name))
							{
								// DTEND is only held here and is written only when no DURATION is
								// present.
								dtEnd = normalizeAllDay(property.value);
							}
							else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(property.name))
							{
								recurrenceId = normalizeAllDay(property.value);
							}
							property.loaded = false;
						}
						else if (entry instanceof TimeListProperty)
						{
							TimeListProperty property = (TimeListProperty) entry;
							if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(property.name))
							{
								if (property.values != null && property.values.size() > 0)
								{
									for (Time rdate : property.values)
									{
										// one RDATE entry per date
										ArrayList<Time> singleRdate = new ArrayList<Time>();
										singleRdate.add(rdate);
										event.addProperty(VEvent.createProperty("", "RDATE", singleRdate));
									}
								}
							}
							else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(property.name))
							{
								if (property.values != null && property.values.size() > 0)
								{
									for (Time exdate : property.values)
									{
										ArrayList<Time> singleExdate = new ArrayList<Time>();
										singleExdate.add(exdate);
										event.addProperty(VEvent.createProperty("", "EXDATE", singleExdate));
									}
								}
							}
							property.loaded = false;
						}
						else if (entry instanceof SourceEntity)
						{
							SourceEntity property = (SourceEntity) entry;
							if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(property.source))
							{
								isAllDay = property.flag;
							}
							else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(property.source))
							{
								// nothing to write
							}
							property.changed = false;
						}
						else if (entry instanceof IntProperty)
						{
							IntProperty property = (IntProperty) entry;
							if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(property.name))
							{
								privacy = property.value;
								String priRepr = "";
								switch (privacy)
								{
									case 2:
										priRepr = "PRIVATE";
										break;
									case 3:
										priRepr = "PUBLIC";
										break;
									case 1:
										priRepr = "CONFIDENTIAL";
										break;
									default:
										break;
								}
								// A CLASS is added only when none exists yet. Privacy 0 or an
								// unknown value writes nothing.
								if (!TextUtils.isEmpty(priRepr) && event.findProperties("CLASS").size() == 0)
								{
									// only add CLASS if there is none yet
									event.addProperty(VEvent.createProperty("", "CLASS", priRepr));
								}
							}
							else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(property.name))
							{
								status = property.value;
								Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "event status is " + status);
								String statusRepr = "";
								switch (status)
								{
									case 0:
										statusRepr = "TENTATIVE";
										break;
									case 1:
										statusRepr = "CONFIRMED";
										break;
									// Status 3 is also written as CONFIRMED. Any other unlisted
									// value writes no STATUS.
									case 3:
										statusRepr = "CONFIRMED";
										break;
									case 2:
										statusRepr = "CANCELLED";
										break;
								}
								if (!TextUtils.isEmpty(statusRepr))
								{
									event.addProperty(VEvent.createProperty("", "STATUS", statusRepr));
								}
							}
							else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(property.name))
							{
								visibility = property.value;
								event.addProperty(VEvent.createProperty("", "TRANSP", visibility == 1 ? "TRANSPARENT" : "OPAQUE"));
							}
							property.loaded = false;
						}
					}

					// A cancelled event is made TRANSPARENT unless its visibility is already 1.
					if (status == 2 && visibility != 1)
					{
						event.replaceProperty(VEvent.createProperty("", "TRANSP", "TRANSPARENT"));
					}

					// DURATION takes precedence over DTEND. In compatibility mode DTEND = DTSTART
					// + duration is written instead, for example a start at 10:00 plus PT1H30M
					// gives 11:30. If the duration fails to parse, neither is written.
					if (duration != null)
					{
						// recreate duration
						Duration dur = new Duration();
						try
						{
							dur.parse(duration);
							dur.setTotal(dur.getTotal());
							if (SyncFlags.compatibilityMode)
							{
								// recreate DTEND
								Time recreatedDtEnd = new ZonedTime(dtStart.timezone);
								recreatedDtEnd.set(dur.addTo(dtStart.toMillis(false)));
								if (dtStart.allDay)
								{
									// An all-day end is stored as midnight UTC with all-day set.
									recreatedDtEnd.switchTimezone("UTC");
									recreatedDtEnd.allDay = true;
									recreatedDtEnd.hour = 0;
									recreatedDtEnd.minute = 0;
									recreatedDtEnd.second = 0;
								}
								else if (useUtc)
								{
									recreatedDtEnd.switchTimezone("UTC");
								}
								Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "created DTEND " + recreatedDtEnd.format2445());
								event.addProperty(VEvent.createProperty("", "DTEND", recreatedDtEnd));
							}
							else
							{
								String recreatedDuration = dur.toString();
								Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "recreated duration " + recreatedDuration);
								event.addProperty(VEvent.createProperty("", "DURATION", recreatedDuration));
							}
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}
					}
					else if (dtEnd != null)
					{
						if (useUtc)
						{
							dtEnd.switchTimezone("UTC");
						}
						event.addProperty(VEvent.createProperty("", "DTEND", dtEnd));
					}

					ZonedTime now = new ZonedTime(Time.TIMEZONE_UTC);
					now.setToNow();

					// LAST-MODIFIED and DTSTAMP share one instant.
					event.replaceProperty(VEvent.createProperty("", "LAST-MODIFIED", now));
					event.replaceProperty(VEvent.createProperty("", "DTSTAMP", now));

					// write the organizer if there are other attendees
					if (SyncFlags.schedulingEnabled && (recreateOrganizer || event.findProperties("ORGANIZER").size() == 0) && hasForeignAttendee(organizer))
					{
						Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "saving organizer: mailto:" + (organizer.contains("@") ? "mailto:" + organizer : organizer));
						// The mailto prefix is added only when the value contains '@'. The EMAIL
						// parameter is added only in compatibility mode.
						VCalendarEntity organizerEntity = VEvent.createProperty("", "ORGANIZER", organizer.contains("@") ? "mailto:" + organizer : organizer);
						event.replaceProperty(organizerEntity);
						if (SyncFlags.compatibilityMode && organizer.contains("@"))
						{
							organizerEntity.setParameterValue("EMAIL", organizer);
						}
					}
					else if (SyncFlags.schedulingEnabled && event.findProperties("ATTENDEE").size() == 1 && !hasForeignAttendee(organizer))
					{
						// Remove the only attendee if there is no other attendee
						event.removeProperties("ATTENDEE");
					}

					// A null tag means the event was never sent, so CREATED is written. Otherwise
					// SEQUENCE is raised outside compatibility mode, and an unreadable SEQUENCE
					// counts as 0, which gives 1.
					if (eventTag == null)
					{
						event.replaceProperty(VEvent.createProperty("", "CREATED", now));
					}
					else
					{
						int sequence = 0;
						MimeEntity sequenceProperty = event.findProperty("SEQUENCE");
						if (sequenceProperty != null)
						{
							try
							{
								sequence = Integer.parseInt(((TextEntity) sequenceProperty).getText());
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						if (!SyncFlags.compatibilityMode)
						{
							event.replaceProperty(VEvent.createProperty("", "SEQUENCE", Integer.toString(sequence + 1)));
						}
					}
					// isException may trigger parsing. A RECURRENCE-ID is always written in UTC.
					if (isException() && recurrenceId != null)
					{
						// fix recurrenceId timezone
						if (!recurrenceId.timezone.equals("UTC"))
						{
							recurrenceId.switchTimezone("UTC");
						}
						event.replaceProperty(VEvent.createProperty("", "RECURRENCE-ID", recurrenceId));
						// drop the placeholder RECURRENCE-ID again
						if (Time.compare(recurrenceId, referenceTime) == 0)
						{
							event.removeProperties("RECURRENCE-ID");
						}

					}

					// This status stays in place until commit() runs with no further changes.
					syncStatus = 6;
				}
			}
		}
		// changed is cleared on every call, so a second call returns false unless syncStatus is 6.
		boolean changes = changed;
		changed = false;
		return changes || syncStatus == 6;
	}

	@Override
	public void update(Entity syncclass) throws Exception
	{
		if (syncclass instanceof ValueEntity)
		{
			changed = true;
			// changed is set even when the source has no sub entries.
			for (Entity entry : ((ParentSyncClass) syncclass).getEntries())
			{
				addEntry(entry);
			}
		}
		else
		{
			throw new IOException("incompatible syncclass");
		}
	}

	@Override
	public String getKey()
	{
		return ownerId;
	}

	@Override
	public String getSource() throws Exception
	{
		// Each instance gets its own source, for example tag "abc" with a RECURRENCE-ID at 1000 ms
		// gives "abc@1000", which never matches the plain tag of the master.
		if (isException())
			return eventTag + "@" + recurrenceId.toMillis(false);
		else
		{
			return eventTag;
		}
	}

	@Override
	public boolean matches(Entity syncclass) throws Exception
	{
		return isCompatible(syncclass) && TextUtils.equals(getSource(), syncclass.getSource());
	}

	@Override
	public boolean isLinked(Entity syncclass) throws Exception
	{
		// Linked only when the other revision is 1, the sources match and both owner ids are
		// equal.
		return (syncclass.getRevision() == 1 && matches(syncclass) && TextUtils.equals(ownerId, syncclass.getKey()));
	}

	@Override
	public boolean hasFlag(int flag)
	{
		// True only for 0 and 1. For example flag 3 gives 3 & 1 = 1, which differs from 3, so the
		// result is false.
		return (flag & 1) == flag;
	}

	@Override
	public void onProperty(String key, String value) throws Exception
	{
		// nothing to do
	}

	public void markDeleted()
	{
		deleteRequested = true;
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
		// Active only when nothing is pending here and every sub entry is active too.
		boolean active = !deleteRequested && !changed && syncStatus != 6;
		for (Entity entry : properties)
		{
			active &= entry.isActive();
		}

		if (active)
		{
			// Once this adapter and every sub entry are idle, the VEvent and VCalendar references
			// are released. From then on parseEvent and setUid find no event and do nothing.
			event = null;
			calendar = null;
		}

		return active;
	}

	@Override
	public boolean isException() throws Exception
	{
		parseEvent();
		return recurrenceId != null;
	}

	@Override
	public Entity addEntry(Entity entry) throws Exception
	{
		Entity result = null;
		// The checks run in this order, so an entry of several types takes the first match.
		// Unsupported types return null and leave changed untouched.
		if (entry instanceof MethodEntity)
		{
			result = new SyncAlarm(entry, event);
			properties.add(result);
		}
		else if (entry instanceof NamedEntity)
		{
			result = new SyncAttendee(entry, event);
			properties.add(result);
			attendees.add((SyncAttendee) result);
		}
		else if (entry instanceof ToggleEntity)
		{
			result = new SourceEntity(entry);
			properties.add(result);
		}
		else if (entry instanceof TimeEntity)
		{
			result = new TimeProperty(entry);
			properties.add(result);
		}
		else if (entry instanceof StringEntity)
		{
			result = new StringProperty(entry);
			properties.add(result);
		}
		else if (entry instanceof TimeListEntity)
		{
			result = new TimeListProperty(entry);
			properties.add(result);
		}
		else if (entry instanceof CountEntity)
		{
			result = new IntProperty(entry);
			properties.add(result);
		}
		else
		{
			return null;
		}
		changed |= entry != null;
		return result;
	}

	@Override
	public Entity[] getEntries() throws Exception
	{
		parseEvent();
		return properties.toArray(new Entity[properties.size()]);
	}

	@Override
	public Entity findEntry(Entity syncclass) throws Exception
	{
		for (Entity entity : properties)
		{
			if (entity.matches(syncclass))
			{
				return entity;
			}
		}
		return null;
	}

	@Override
	public void preload(List<Entity> subentries) throws Exception
	{
	}

	@Override
	public String getSourceName()
	{
		// Errors from parsing are swallowed here, and the key falls back to the tag.
		try
		{
			// append the RECURRENCE-ID if there is one
			if (isException())
			{
				Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "VEvent " + eventTag + "@" + recurrenceId.toMillis(false));
				return eventTag + "@" + recurrenceId.toMillis(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return eventTag;
	}

	@Override
	public void removeEntry(Entity entity) throws Exception
	{
		// Alarms and attendees stay in properties with pendingRemoval set, so that updateAll sees
		// them. Other kinds are dropped at once.
		if (properties.contains(entity))
		{
			if (entity instanceof SyncAlarm)
			{
				((SyncAlarm) entity).markForRemoval();
			}
			else if (entity instanceof SyncAttendee)
			{
				((SyncAttendee) entity).markForRemoval();
				attendees.remove(entity);
			}
			else
			{
				properties.remove(entity);
			}
		}
		// changed is set even when the entity was not part of this event.
		changed |= entity != null;
	}

	@Override
	public String getOriginalId()
	{
		return eventTag;
	}

	/**
	 * Fixes the RECURRENCE-ID if necessary.
	 * 
	 * A RECURRENCE-ID in a timezone other than UTC is reinterpreted as the same date in UTC. A RECURRENCE-ID in UTC with a time is moved to midnight UTC, on the next day if
	 * the hour is after 12. Otherwise the RECURRENCE-ID is marked as all-day.
	 */
	public void fixRecurrenceId()
	{
		if (recurrenceId != null)
		{
			Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "original recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString() + "  "
				+ recurrenceId.timezone);
			// Whenever a RECURRENCE-ID exists, IS_ORIG_ALLDAY is reported as true, whatever the
			// original value was.
			addBooleanProperty("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", true);
			// A missing timezone is treated like UTC. All-day values and UTC values at midnight
			// are only flagged all-day.
			if (recurrenceId.allDay || recurrenceId.timezone == null || recurrenceId.timezone.equals(Time.TIMEZONE_UTC))
			{
				if (!recurrenceId.allDay && (recurrenceId.hour != 0 || recurrenceId.minute != 0 || recurrenceId.second != 0))
				{
					int monthDay = recurrenceId.monthDay;
					// Only hours 13 to 23 roll over, and 12:00 UTC stays on the same day. Example:
					// 18:00 UTC on the 5th becomes 00:00 UTC on the 6th.
					if (recurrenceId.hour > 12)
					{
						++monthDay;
					}
					int month = recurrenceId.month;
					int year = recurrenceId.year;
					// clear resets every field to the UTC zone. Time.set with day, month and year
					// then marks the value all-day and zeroes the time.
					recurrenceId.clear(Time.TIMEZONE_UTC);
					recurrenceId.set(monthDay, month, year);
					// Carries a day past the month end into the next month, for example the 32nd
					// of January becomes the 1st of February.
					recurrenceId.normalize(false);

					Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
				}
				else
				// no time shifting required
				{
					recurrenceId.allDay = true;
				}
			}
			else
			// shift needed
			{
				// The local date fields are kept and reread as a UTC date, so the instant is not
				// converted. 00:30 on the 6th in a zone east of UTC stays the 6th and does not
				// become the 5th.
				int monthDay = recurrenceId.monthDay;
				int month = recurrenceId.month;
				int year = recurrenceId.year;
				recurrenceId.clear(Time.TIMEZONE_UTC);
				recurrenceId.set(monthDay, month, year);

				Log.debug("org.dmfs.icalendaradapter.VEventAdapter", "fixed recurrenceid: " + new Date(recurrenceId.toMillis(false)).toGMTString());
			}
		}
	}

	@Override
	public void commit()
	{
		// Status 1 is set only when nothing changed since the last updateAll call.
		if (!changed)
		{
			syncStatus = 1;
		}
	}

	@Override
	public void setUid(String uid) throws MimeFormatException
	{
		if (event != null)
		{
			event.replaceProperty(VEvent.createProperty("", "UID", uid));
			this.uid = uid;
		}
	}

	@Override
	public String getTimeZoneId()
	{
		String tz = null;
		for (Entity entry : this.properties)
		{
			if (entry instanceof StringProperty)
			{
				StringProperty property = (StringProperty) entry;
				if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(property.name))
				{
					tz = property.value;
				}
			}
			else if (entry instanceof SourceEntity)
			{
				SourceEntity property = (SourceEntity) entry;
				// A true all-day flag yields null no matter where TIMEZONE appears in the list.
				if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(property.source) && property.flag)
				{
					// all-day events have no specific timezone
					tz = null;
					break;
				}
			}
		}
		return tz;
	}

}
