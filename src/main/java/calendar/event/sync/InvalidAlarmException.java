package calendar.event.sync;

/**
 * Indicate invalid alarms.
 */
@SuppressWarnings("serial")
public class InvalidAlarmException extends Exception {

}
