package settings;

/**
 * Switches of the event sync.
 */
public final class SyncFlags
{
	/**
	 * Read reminders at zero minutes from the calendar as removed.
	 */
	public static boolean skipZeroMinuteReminders = false;

	/**
	 * Leave alarms at zero minutes out of the feed's data.
	 */
	public static boolean skipZeroMinuteAlarms = false;

	/**
	 * Give a calendar event without reminders a placeholder alarm ("no reminder").
	 */
	public static boolean placeholderAlarm = false;

	/**
	 * Read the attendees of calendar events and write the organizer.
	 */
	public static boolean ORGANIZER = true;

	/**
	 * Write new tentative calendar events as confirmed.
	 */
	public static boolean STATUS_FORCED = false;

	/**
	 * Write attendees into the calendar (attendees) and into the feed's data (syncAttendees).
	 */
	public static boolean attendees = true;
	public static boolean syncAttendees = true;

	/**
	 * Read the ATTENDEEs and the ORGANIZER of the feed's events.
	 */
	public static boolean schedulingEnabled = true;

	/**
	 * Read RRULEs strictly (RFC 5545): an invalid rule fails its event instead of being skipped.
	 */
	public static boolean strictRecurrence = false;

	/**
	 * Write DTEND instead of DURATION, an EMAIL parameter with the organizer and no SEQUENCE.
	 */
	public static boolean compatibilityMode = false;

	/**
	 * Fail on a calendar of the feed that can not be read instead of skipping it.
	 */
	public static boolean debug = false;
}
