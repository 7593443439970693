package datetime;

import android.text.format.Time;

/**
 * A {@link Time} in a given time zone. The iCalendar model looks up entity constructors by this class.
 */
public class ZonedTime extends Time
{
	public ZonedTime(String timezone)
	{
		super(timezone);
	}
}
