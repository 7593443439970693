/*
 * Mirrors one calendar-provider event row as a list of typed property, alarm and attendee entries
 * that a sync engine can compare and update. loadEntry reads the row from a cursor, decodes the
 * base-64 sync ids into url and originalId, picks syncType, and hands the columns to refreshEntry,
 * which turns each one into an entry. Reminder rows arrive through handle and attendee rows
 * through process. The Entity constructor instead copies another ValueEntity through update and
 * addEntry. updateAll folds the entries' change flags into dirty and, when set, writes one insert
 * or update plus alarm and attendee rows on the same EventOperation.
 */
package calendar.sync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import entities.ValueEntity;
import entities.MethodEntity;
import entities.NamedEntity;
import entities.ToggleEntity;
import entities.CountEntity;
import entities.StringEntity;
import entities.TimeListEntity;
import entities.TimeEntity;
import entity.Entity;
import sync.ParentSyncClass;
import settings.SyncFlags;
import datetime.ZonedTime;
import datetime.TimeZoneUtils;
import provider.CalendarContract;
import durations.Duration;
import logging.Log;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;

/**
 * Serves as the event-level sync object and as the cursor callback for its own reminder rows
 * (handle) and attendee rows (process).
 */
public class CalendarEvent implements ValueEntity, ParentSyncClass, CursorObserver, CursorHandler,
		CursorProcessor {
	/**
	 * Instance time of a recurrence exception, taken from originalInstanceTime or a RECURRENCE_ID
	 * entry; getSource and updateAll read it whenever isException is true.
	 */
	private Time originalTime = null;
	/**
	 * Decoded ORIGINAL_ID; any non-empty value makes isException true and replaces url as the sync
	 * id sent to the store.
	 */
	private String originalId;
	/**
	 * Filled by refreshEntry from the exdate column; addExdate appends to it.
	 */
	private List<Time> exdates;

	/**
	 * Every property, alarm and attendee in the order added; nothing replaces an entry of the same
	 * name, so in updateAll the last entry of a name wins.
	 */
	private final ArrayList<Entity> entries = new ArrayList<Entity>();

	/**
	 * Returned by getRevision; loadEntry picks it from the row, addExdate sets 3, markRemoved 4
	 * and the Entity constructor 6, while isLinked requires 1.
	 */
	private int syncType;
	private String url;
	private String uid;

	/**
	 * Set only by markDeleted; loadEntry reads the row's deleted column into a local, not into
	 * this field.
	 */
	private boolean deleted = false;
	private boolean loaded = false;

	/**
	 * -1 means no provider row is known, which makes updateAll insert and onProperty skip its
	 * write.
	 */
	private long eventId = -1;
	private EventStore store;
	/**
	 * Set by handle; loadEntry checks it right after the reminder query to decide on a placeholder
	 * alarm.
	 */
	private boolean hasAlarms = false;
	/**
	 * Accumulated in updateAll from the entries' change flags and cleared after a successful
	 * write.
	 */
	private boolean dirty = false;

	private boolean organizerChanged = false;
	private String organizer = null;

	/**
	 * Read from eventStatus; statusForced records that a status of 0 was replaced by 1, so
	 * onProperty writes 1 again.
	 */
	private int status;
	private boolean statusForced = false;

	/**
	 * Yields originalTime only when syncType is 2 or 3, uid is empty, no attendee email differed
	 * from the organizer and status is 2; every other case gives null.
	 */
	public Time getExceptionTime() {
		if ((syncType == 2 || syncType == 3)
				&& TextUtils.isEmpty(uid) && !organizerChanged
				&& status == 2)
			return originalTime;
		else
			return null;
	}

	/**
	 * A null time is ignored. The first call with no list creates one and registers it as an
	 * EXDATE entry; each call marks the event dirty and sets syncType 3.
	 */
	public void addExdate(Time time) {
		if (time == null)
			return;
		if (exdates == null) {
			exdates = new ArrayList<Time>();
			addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);
		}
		this.exdates.add(time);
		this.dirty = true;
		this.syncType = 3;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void loadEntry(final Cursor cursor) {
		// The store queries below are keyed by this row id.
		this.eventId = cursor.getLong(cursor.getColumnIndex("_id"));
		String word = cursor
				.getString(cursor.getColumnIndex("_sync_id"));
		if (!TextUtils.isEmpty(word)) {
			try {
				// A _sync_id that fails to decode, or decodes to text not starting with "http", is
				// dropped, so the event takes the empty-url branch below.
				this.url = new String(Base64.decode(word, Base64.URL_SAFE | Base64.NO_WRAP));

				if (!this.url.startsWith("http")) {
					Log.e("org.dmfs.calendar.Event", "illegal source '" + this.url + "' " + "in calendar: "
							+ cursor.getLong(cursor.getColumnIndex("calendar_id"))
							+ " - assuming new event");
					this.url = null;
				}
			} catch (final Exception e) {
				Log.e("org.dmfs.calendar.Event", "illegal base-64 '" + word + "' in calendar: "
						+ cursor.getLong(cursor.getColumnIndex("calendar_id"))
						+ " - assuming new event");
				this.url = null;
			}
		}

		this.uid = cursor.getString(cursor.getColumnIndex(CalendarContract.EventColumns.UID_2445));

		// These locals shadow the fields. As sync adapter the deleted column is never read and
		// dirty is forced false.
		boolean deleted = false;
		boolean dirty = false;

		if (!CalendarContract.IS_SYNC_ADAPTER)
			deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
		dirty = cursor.getInt(cursor.getColumnIndex(CalendarContract.SyncColumns.DIRTY)) != 0 && !deleted
				&& !CalendarContract.IS_SYNC_ADAPTER;

		// An exception row's decoded ORIGINAL_ID also overwrites url, and unlike _sync_id a bad
		// value here is thrown instead of dropped.
		word = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.ORIGINAL_ID));

		if (!TextUtils.isEmpty(word)) {

			try {
				this.url = originalId = new String(Base64.decode(word, Base64.URL_SAFE
						| Base64.NO_WRAP));
			} catch (final Exception e) {
				throw new IllegalArgumentException("invalid ORIGINAL_EVENT " + word + " Source "
						+ this.url, e);
			}
		}
		// Order matters: a deleted row gets 4 even without url, and a dirty row with no url gets
		// 2, not 3.
		if (deleted)
			this.syncType = 4;
		else if (TextUtils.isEmpty(url))
			this.syncType = 2;
		else if (dirty)
			this.syncType = 3;
		else
			this.syncType = 1;

		// Runs before the attendee query because process compares attendees with the organizer
		// that refreshEntry stores.
		refreshEntry(cursor);
		loaded = true;

		store.queryReminders(eventId, this);

		// hasAlarms is set only in handle, so the placeholder alarm is added only when the
		// reminder query produced no handle call and the flag is on.
		if (!hasAlarms && SyncFlags.placeholderAlarm)
			entries.add(new AlarmEntity());

		if (SyncFlags.ORGANIZER) {
			store.queryAttendees(eventId, this);
		}

		Log.d("org.dmfs.calendar.Event", "load event " + eventId + ": " + url + " - " + uid + " - "
				+ deleted + " - " + dirty + " - " + syncType);

	}

	/**
	 * Each add*Value method appends a new entry under the given name without looking for an
	 * existing one.
	 */
	public void addTextValue(final String uri, final String value) {
		entries.add(new StringProperty(uri, value));
	}

	public void addTimeValue(final String uri, final Time value) {
		entries.add(new TimeProperty(uri, value));
	}

	public void addTimeListValue(final String uri, final List<Time> value) {
		entries.add(new TimeListProperty(uri, value));
	}

	public void addBoolValue(final String uri, final boolean value) {
		entries.add(new SourceEntity(uri, value));
	}

	public void addIntValue(final String uri, final int value) {
		entries.add(new IntProperty(uri, value));
	}

	/**
	 * Appends a fresh entry for every column, so a second call on the same object leaves
	 * duplicates whose last copy wins in updateAll.
	 */
	@Override
	public void refreshEntry(final Cursor cursor) {

		final String timeZone = TimeZoneUtils.normalizeTimezone(cursor.getString(cursor
				.getColumnIndex("eventTimezone")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timeZone);

		// dtstart is not guarded: a null or non-numeric value throws NumberFormatException out of
		// this method.
		Time time = new ZonedTime("UTC");
		time.set(Long
				.parseLong(cursor.getString(cursor.getColumnIndex("dtstart"))));

		addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", time);
		Time cur;
		final Time start = time;
		// A null or non-numeric dtend is caught, leaving end null and adding no END entry;
		// updateAll then derives the end from the duration.
		try {

			time = new ZonedTime("UTC");
			time.set(Long.parseLong(cursor.getString(cursor
					.getColumnIndex("dtend"))));

			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:END", time);
			cur = time;
		} catch (final NumberFormatException e) {
			time = null;
			cur = time;
		}

		final Time end = cur;
		final String duration = cursor
				.getString(cursor.getColumnIndex("duration"));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", duration);

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", cursor.getString(cursor
				.getColumnIndex("description")));

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", cursor.getString(cursor
				.getColumnIndex("title")));

		organizer = cursor.getString(cursor.getColumnIndex("organizer"));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", organizer);

		final List<Time> rdates = DateTimeListEntity.parseDateTimes(
				cursor.getString(cursor.getColumnIndex("rdate")), "UTC");
		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", rdates);

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE",
				cursor.getString(cursor.getColumnIndex("rrule")));

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION",
				cursor.getString(cursor.getColumnIndex("eventLocation")));

		exdates = DateTimeListEntity.parseDateTimes(
				cursor.getString(cursor.getColumnIndex("exdate")), "UTC");
		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", exdates);

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE",
				cursor.getString(cursor.getColumnIndex("exrule")));

		addIntValue(
				"org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY",
				cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.PRIVACY)));

		addIntValue(
				"org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY",
				cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.VISIBILITY)));

		// A null eventStatus adds no STATUS entry and leaves the status field unchanged; updateAll
		// then writes 1.
		if (!cursor.isNull(cursor.getColumnIndex("eventStatus"))) {
			status = cursor.getInt(cursor.getColumnIndex("eventStatus"));
			// new tentative events may be forced to confirmed
			if (this.syncType == 2 && status == 0
					&& SyncFlags.STATUS_FORCED) {
				statusForced = true;
				status = 1;
			}
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);

		}

		boolean isAllDay = false;
		isAllDay = cursor.getInt(cursor.getColumnIndex("allDay")) != 0;
		addBoolValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY",
				cursor.getInt(cursor.getColumnIndex("allDay")) != 0);

		// All-day events flag start and end, and flag exdates and rdates that sit exactly at
		// midnight UTC and are not yet all-day.
		if (isAllDay) {
			start.allDay = true;
			if (end != null)
				end.allDay = true;

			for (final Time rdate : exdates)
				if (rdate.hour == 0 && rdate.minute == 0 && rdate.second == 0
						&& Time.TIMEZONE_UTC.equals(rdate.timezone) && !rdate.allDay)
					rdate.allDay = true;
			for (final Time rdate : rdates)
				if (rdate.hour == 0 && rdate.minute == 0 && rdate.second == 0
						&& Time.TIMEZONE_UTC.equals(rdate.timezone) && !rdate.allDay)
					rdate.allDay = true;
		}

		// Only timed events move into the event timezone; all-day times stay in UTC.
		if (timeZone != null && !isAllDay) {
			start.switchTimezone(timeZone);
			if (end != null) {
				end.switchTimezone(timeZone);
			}
		}

		try {
			final int columnIndex = cursor.getColumnIndex("originalInstanceTime");
			// The instance time is read only for exceptions; a non-null originalInstanceTime
			// without originalId falls through to the checks below.
			if (!cursor.isNull(columnIndex) && originalId != null) {

				originalTime = new ZonedTime("UTC");
				originalTime.set(Long.parseLong(cursor.getString(columnIndex)));

				final int originalAllDayIndex = cursor.getColumnIndex("originalAllDay");
				// The instance counts as all-day when originalAllDay is non-zero, or when that
				// column is empty and the event itself is all-day.
				if ((isAllDay && TextUtils.isEmpty(cursor.getString(originalAllDayIndex)))
						|| cursor.getInt(originalAllDayIndex) != 0) {
					// all-day instance time: move to midnight UTC of the nearest day
					if (originalTime.hour != 0 || originalTime.minute != 0
							|| originalTime.second != 0) {
						final int hour = originalTime.hour;
						final int month = originalTime.month;
						final int monthDay = originalTime.monthDay;
						// Rounds to the nearest day: hour 23 of day 14 becomes day 15, hour 12
						// stays on day 14; normalize then rolls a day past month end, such as 31 +
						// 1, into the next month.
						final int normalizedDay = hour > 12 ? monthDay + 1 : monthDay;
						final int year = originalTime.year;

						originalTime.clear("UTC");
						originalTime.set(normalizedDay, month, year);

						originalTime.normalize(false);
					}
					originalTime.allDay = true;
				}
				Log.d("org.dmfs.calendar.Event", "orig " + cursor.getString(originalAllDayIndex)
						+ " allday " + isAllDay + " origallday " + originalTime.allDay);
				addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", originalTime);
				addBoolValue(
						"org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY",
						cursor.getInt(cursor.getColumnIndex("originalAllDay")) == 1);

			} else if (originalId != null) {
				Log.d("org.dmfs.calendar.Event",
						"Invalid event found: Exception without exception time.\n"
								+ "See below for details:");
				Log.d("org.dmfs.calendar.Event", " ------------ start of event data ------------ ");
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					Log.d("org.dmfs.calendar.Event",
							cursor.getColumnName(i) + " : " + cursor.getString(i));
				}
				Log.d("org.dmfs.calendar.Event", " ------------- end of event data ------------- ");
			} else if (!cursor.isNull(columnIndex) && cursor.getLong(columnIndex) == 0) {
				Log.e("org.dmfs.calendar.Event",
						"originalInstanceTime with value 0 detected! "
								+ "Event is: '"
								+ cursor.getString(cursor
										.getColumnIndex("title")) + "'");
			}
		} catch (final NumberFormatException e) {
		}
	}

	@Override
	public Entity addEntry(final Entity obj) throws Exception {
		// Wraps the incoming entity by the first interface it implements, checked in this order;
		// an entity matching none is not stored and null is returned.
		Entity entry = null;
		if (obj instanceof MethodEntity) {
			entries.add(entry = new AlarmEntity(obj));
		} else if (obj instanceof NamedEntity) {
			entries.add(entry = new AttendeeEntity(obj));
		} else if (obj instanceof ToggleEntity) {
			entries.add(entry = new SourceEntity(obj));
		} else if (obj instanceof TimeEntity) {
			entries.add(entry = new TimeProperty(obj));
		} else if (obj instanceof TimeListEntity) {
			entries.add(entry = new TimeListProperty(obj));
		} else if (obj instanceof StringEntity) {
			entries.add(entry = new StringProperty(obj));
		} else if (obj instanceof CountEntity) {
			entries.add(entry = new IntProperty(obj));
		}
		return entry;
	}

	@Override
	public boolean updateAll() throws Exception {
		// The row is deleted at once and eventId reset to -1, while entries are kept.
		if (deleted) {
			final EventOperation event = store.getEvent(eventId);
			event.delete();
			event.execute();
			dirty = false;
			deleted = false;
			eventId = -1;
			return true;
		}

		Iterator<Entity> it = entries.iterator();

		// Defaults used when no entry of that name exists; status falls back to 1.
		int status = 1;

		int privacy = 0;
		int visibility = 0;
		int allDay = 0;
		int originalAllDay = 0;
		int hasAlarm = 0;

		Time start = null;
		Time end = null;
		String title = null;
		String descr = null;
		String duration = null;
		String organizer = null;
		String location = null;
		String exdate = null;
		String rdate = null;
		String exrule = null;
		String rrule = null;
		String timezone = null;

		while (it.hasNext()) {
			final Object obj = it.next();
			if (obj instanceof AlarmEntity) {
				final AlarmEntity alarm = (AlarmEntity) obj;
				// An alarm counts toward hasAlarm unless it is pending removal or has syncState 4.
				if (!alarm.pendingRemoval && alarm.syncState != 4)
					hasAlarm = 1;
				dirty |= alarm.pendingUpdate || alarm.pendingRemoval;
			} else if (obj instanceof StringProperty) {
				final StringProperty strprop = (StringProperty) obj;
				// Each property's loaded or changed flag is cleared as it is read, so a second
				// call with no new changes does not write again.
				dirty |= strprop.loaded;
				strprop.loaded = false;

				if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(strprop.name))
					descr = strprop.value;
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(strprop.name)) {
					title = strprop.value;
				}
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(strprop.name))
					location = strprop.value;
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE".equals(strprop.name))
					exrule = strprop.value;
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(strprop.name))
					organizer = strprop.value;
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(strprop.name))
					duration = strprop.value;
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(strprop.name))
					timezone = strprop.value;
				else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(strprop.name))
					rrule = strprop.value;
			} else if (obj instanceof TimeListProperty) {
				final TimeListProperty listprop = (TimeListProperty) obj;
				dirty |= listprop.loaded;
				listprop.loaded = false;
				if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(listprop.name))
					try {

						// A list that cannot be formatted aborts the whole update with the event
						// url in the message.
						exdate = DateTimeListEntity.formatDateTimes(listprop.values, "UTC");
					} catch (final Exception e) {
						throw (Exception) new Exception("could not serialize date-times in "
								+ this.url).initCause(e);
					}
				else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(listprop.name))
					try {

						rdate = DateTimeListEntity.formatDateTimes(listprop.values, "UTC");
					} catch (final Exception e) {
						throw (Exception) new Exception("could not serialize date-times in "
								+ this.url).initCause(e);
					}
			} else if (obj instanceof TimeProperty) {
				final TimeProperty timeprop = (TimeProperty) obj;
				dirty |= timeprop.loaded;
				timeprop.loaded = false;

				if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(timeprop.name))
					start = timeprop.value;
				else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:END".equals(timeprop.name))
					end = timeprop.value;
				else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(timeprop.name))
					originalTime = timeprop.value;
			} else if (obj instanceof SourceEntity) {
				final SourceEntity boolprop = (SourceEntity) obj;
				dirty |= boolprop.changed;
				boolprop.changed = false;
				if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY".equals(boolprop.source))
					allDay = boolprop.flag ? 1 : 0;
				else if ("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY".equals(boolprop.source))
					originalAllDay = boolprop.flag ? 1 : 0;
			} else if (obj instanceof IntProperty) {
				IntProperty intprop = (IntProperty) obj;
				dirty |= intprop.loaded;
				intprop.loaded = false;

				if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(intprop.name))
					privacy = intprop.value;
				else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(intprop.name))
					status = intprop.value;
				else if ("org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY".equals(intprop.name))
					visibility = intprop.value;
			}
		}

		if (deleted) {
			final EventOperation event = store.getEvent(eventId);
			event.delete();
			event.execute();
			dirty = false;
			deleted = false;
			return true;
		}
		if (dirty) {

			EventOperation event;
			ContentProviderOperation.Builder opCall;

			// With a known row id the row is updated; otherwise an insert is built. Exceptions
			// always send originalId as their sync id.
			if (eventId != -1) {
				event = store.getEvent(eventId);
				opCall = event.update(isException() ? originalId : url, uid, isException());
			} else {
				event = store.getEventBySourceId(url);
				opCall = event.insert(isException() ? originalId : url, uid, isException());
			}

			// Start is required; without it an IOException is thrown before anything is executed.
			if (start != null) {
				opCall.withValue("dtstart", start.toMillis(false));
			} else {
				Log.w("org.dmfs.calendar.Event", "no (valid) start value in " + url);
				throw new IOException("no (valid) start value in " + url);
			}
			// A non-recurring event gets dtend. If neither end nor a readable duration is known, it
			// lasts P1D when all-day and PT1S otherwise.
			if (TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdate)) {
				if (end == null) {
					if (TextUtils.isEmpty(duration)) {
						// Example: an all-day event with no end and no duration gets P1D, so dtend
						// is start plus one day; a timed one gets start plus one second.
						duration = allDay != 0 ? "P1D" : "PT1S";
					}
					final Duration dur = new Duration();

					try {
						dur.parse(duration);
					} catch (final ParseException e) {
						e.printStackTrace();
						dur.parse(allDay != 0 ? "P1D" : "PT1S");
					}
					end = new ZonedTime("UTC");
					end.set(dur.addTo(start.toMillis(false)));
				}
				opCall.withValue("dtend", end.toMillis(false));
			} else {
				final Duration dur;
				// Derives the duration from end minus start. For all-day events weeks fold into
				// days and leftover time rounds: one day and 13 hours becomes two days, 3 hours
				// with zero days becomes one day.
				if (duration == null && end != null) {
					dur = new Duration();
					dur.setMillis(end.toMillis(false) - start.toMillis(false));
					if (dur.weeks != 0 && allDay != 0) {
						dur.days += dur.weeks * 7;
						dur.weeks = 0;
					}
					if (allDay != 0 && (dur.hours != 0 || dur.minutes != 0 || dur.seconds != 0)) {
						if (dur.hours >= 12 || dur.days == 0) {
							dur.days++;
						}
						dur.hours = 0;
						dur.minutes = 0;
						dur.seconds = 0;
					}
					// A non-positive all-day span becomes P1D.
					if (dur.getMillis() <= 0 && allDay != 0)
						duration = "P1D";
					else
						duration = dur.toString();

					Log.d("org.dmfs.calendar.Event", "created duration " + duration);
				} else if (allDay != 0 && !TextUtils.isEmpty(duration)) {
					try {
						dur = new Duration();
						dur.parse(duration);
						dur.setMillis(dur.getMillis());
						if (dur.hours >= 12) {
							dur.days++;
						}
						dur.hours = 0;
						dur.minutes = 0;
						dur.seconds = 0;
						dur.sign = 1;
						int week = dur.weeks;
						if (week > 0) {
							dur.days += week * 7;
							dur.weeks = 0;
						}

						duration = dur.days == 0 ? "P1D" : dur.toString();
					} catch (final ParseException e) {
						duration = "P1D";
					}
					Log.d("org.dmfs.calendar.Event", "normalized duration " + duration);
				}
				// Last guard: an empty duration or one containing a minus sign falls back to P1D
				// or PT1S.
				if (TextUtils.isEmpty(duration) || duration.contains("-"))
					duration = allDay != 0 ? "P1D" : "PT1S";

				opCall.withValue("duration", duration);
			}

			opCall.withValue("title", title);
			opCall.withValue("description", descr);
			opCall.withValue("rrule", rrule);
			opCall.withValue("rdate", rdate);
			opCall.withValue("allDay", allDay);

			Log.d("org.dmfs.calendar.Event", "committing tz " + timezone);
			opCall.withValue("eventTimezone", timezone);
			opCall.withValue("eventLocation", location);
			opCall.withValue(CalendarContract.Events.PRIVACY, privacy);
			opCall.withValue(CalendarContract.Events.VISIBILITY, visibility);
			opCall.withValue("eventStatus", status);

			// True as soon as one attendee is not pending; pending ones alone do not count.
			boolean hasAttendeeData = false;

			for (final Entity entry : entries) {
				if (entry instanceof AttendeeEntity && !((AttendeeEntity) entry).isPending()) {
					hasAttendeeData = true;
					break;
				}
			}

			opCall.withValue("hasAttendeeData", hasAttendeeData);

			// The organizer column is written only when non-empty and the ORGANIZER flag is on, so
			// an update otherwise keeps the stored value.
			if (!TextUtils.isEmpty(organizer) && SyncFlags.ORGANIZER) {
				Log.d("org.dmfs.calendar.Event", "storing organizer " + organizer);
				opCall.withValue("organizer", organizer);
			}

			opCall.withValue("exdate", exdate);
			opCall.withValue("exrule", exrule);
			opCall.withValue("hasAlarm", hasAlarm);

			// Requires originalTime to be set for exceptions.
			if (isException()) {
				opCall.withValue("originalInstanceTime", originalTime.toMillis(false));
				opCall.withValue("originalAllDay", originalAllDay);
			}

			event.execute();

			// Alarm rows are written after the event; for a new event eventId is still -1, so each
			// writer gets the operation's back reference to point at the inserted row.
			it = entries.iterator();
			while (it.hasNext()) {
				final Entity entry = it.next();
				if (entry instanceof AlarmEntity) {
					AlarmWriter writer;
					if (eventId != -1)
						writer = store.createAlarmWriter(eventId, event.queue);
					else {
						writer = store.createAlarmWriter(-1, event.queue);
						writer.setEventIndex(event.getBackReference());
					}
					((AlarmEntity) entry).commit(writer);
				}
			}
			// Attendee rows follow the same rule as alarms, on the same queue.
			it = entries.iterator();
			while (it.hasNext()) {
				final Entity entry = it.next();
				if (entry instanceof AttendeeEntity) {
					AttendeeWriter writer;
					if (eventId != -1)
						writer = store.createAttendeeWriter(eventId, event.queue);
					else {
						writer = store.createAttendeeWriter(-1, event.queue);
						writer.setEventIndex(event.getBackReference());
					}
					((AttendeeEntity) entry).commit(writer);
				}
			}

			// eventId is not updated after an insert, so it stays -1 on this object.
			this.dirty = false;
			return true;
		}
		return false;
	}

	@Override
	public boolean hasFlag(final int flag) {
		// True only when flag has no bits other than 2: 0 and 2 pass, 1 and 3 fail.
		return (flag & 2) == flag;
	}

	@Override
	public boolean supportsFlags(final int flag) {
		// True only when flag has no bits other than 1 and 4: 0, 1, 4 and 5 pass, 2 fails.
		return (flag & 5) == flag;
	}

	@Override
	public Entity findEntry(final Entity entry) throws Exception {
		// The first entry whose matches accepts the argument wins.
		for (final Entity candidate : entries)
			if (candidate.matches(entry))
				return candidate;
		return null;
	}

	@Override
	public void preload(final List<Entity> candidates) throws Exception {
	}

	@Override
	public Entity[] getEntries() throws Exception {
		return entries.toArray(new Entity[entries.size()]);
	}

	@Override
	public int getRevision() {
		return this.syncType;
	}

	/**
	 * Exceptions are identified by originalId and instance millis, e.g. originalId "x" at 86400000
	 * gives "x@86400000"; others by url.
	 */
	@Override
	public String getSource() throws Exception {
		if (isException())
			return originalId + "@" + originalTime.toMillis(false);
		else
			return url;
	}

	@Override
	public String getKey() {
		return uid;
	}

	/**
	 * The store is assigned first because loadEntry queries reminders and attendees through it.
	 */
	public CalendarEvent(final Cursor eventCursor, final EventStore store) {
		this.store = store;
		loadEntry(eventCursor);
	}

	/**
	 * Copies another ValueEntity as an event with syncType 6; any other entity throws IOException.
	 */
	public CalendarEvent(final Entity e, final EventStore store) throws Exception {
		if (isEventSync(e)) {
			syncType = 6;
			this.url = e.getSource();
			this.uid = e.getKey();
			this.store = store;
			update(e);
		} else
			throw new IOException("incompatible syncClass");
	}

	@Override
	public String getSourceName() {
		if (isException())
			return originalId + "@" + originalTime.toMillis(false);
		else
			return url;
	}

	@Override
	public boolean isLinked(final Entity e) throws Exception {
		// Linked only for an unchanged row (syncType 1) with the same source and the same uid.
		return syncType == 1 && matches(e)
				&& TextUtils.equals(uid, e.getKey());
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean matches(final Entity e) throws Exception {
		// Compares getSource, so exceptions match only on the same originalId and instance time.
		return isEventSync(e) && TextUtils.equals(getSource(), e.getSource());
	}

	@Override
	public void removeEntry(final Entity entry) throws Exception {
		// Alarms and attendees are cancelled but stay in the list; other entries are removed. An
		// entry not in the list is ignored.
		if (entries.contains(entry) && entry instanceof AlarmEntity)
			((AlarmEntity) entry).cancel();
		else if (entries.contains(entry) && entry instanceof AttendeeEntity)
			((AttendeeEntity) entry).cancel();
		else if (entries.contains(entry))
			entries.remove(entry);
	}

	/**
	 * Only sets the flag; the row is deleted on the next updateAll.
	 */
	public void markDeleted() throws Exception {
		deleted = true;
		Log.d("org.dmfs.calendar.Event", "removing event " + getSource());
	}

	public void markRemoved() {
		this.syncType = 4;
	}

	@Override
	public String resolveKey(final String key) {
		// Ignores the argument and always returns the current uid.
		return uid;
	}

	@Override
	public boolean isException() {
		return !TextUtils.isEmpty(originalId);
	}

	protected boolean isEventSync(final Entity other) {
		return other instanceof ValueEntity;
	}

	@Override
	public void update(final Entity e) throws Exception {
		// Overwrites uid and url, copies originalId only for exceptions and marks the event dirty.
		// Entries are appended without clearing existing ones; e must also be a ParentSyncClass or
		// the cast throws ClassCastException.
		if (e instanceof ValueEntity) {
			final ValueEntity ve = (ValueEntity) e;
			uid = ve.getKey();
			url = ve.getSource();
			loaded = true;
			dirty = true;
			if (ve.isException()) {
				originalId = ve.getOriginalId();
			}
			for (Entity entity : ((ParentSyncClass) e).getEntries()) {
				addEntry(entity);
			}
			return;
		}
		throw new IOException("incompatible syncclass");
	}

	@Override
	public void onProperty(final String resource, final String key) throws Exception {
		// Acts only when the key differs; with the same key a new resource is not stored either.
		if (!TextUtils.equals(uid, key)) {
			uid = key;
			url = resource;
			// Without a stored row only the fields change; the new ids are written on the next
			// insert.
			if (eventId == -1)
				return;
			EventOperation event = store.getEvent(eventId);
			ContentProviderOperation.Builder opcall = event.update(url, uid,
					isException());
			// Re-sends the forced status so the stored row keeps 1.
			if (statusForced) {
				opcall.withValue("eventStatus", 1);
			}
			event.execute();
		}
	}

	@Override
	public String getOriginalId() {
		return originalId;
	}

	@Override
	public void handle(final Cursor cursor) {
		// Each reminder row becomes an AlarmEntity and marks the event as having alarms.
		final AlarmEntity alarm = new AlarmEntity(cursor);
		hasAlarms = true;
		entries.add(alarm);
	}

	@Override
	public void process(final Cursor cursor) {
		// Each attendee row becomes an AttendeeEntity; organizer was already set by refreshEntry
		// before loadEntry ran this query.
		final AttendeeEntity attendee = new AttendeeEntity(cursor);
		entries.add(attendee);
		// Set as soon as any attendee's email differs from the organizer, ignoring case. It is
		// never reset.
		organizerChanged |= organizer != null
				&& !organizer.equalsIgnoreCase(attendee.getEmail());
	}
}
