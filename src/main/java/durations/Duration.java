package durations;

import java.text.ParseException;

/**
 * An RFC 5545 duration, such as "P2W", "P1DT12H" or "-PT15M".
 */
public class Duration
{
	private final static long SECOND = 1000;
	private final static long MINUTE = 60 * SECOND;
	private final static long HOUR = 60 * MINUTE;
	private final static long DAY = 24 * HOUR;
	private final static long WEEK = 7 * DAY;

	/**
	 * 1 or -1.
	 */
	public int sign = 1;
	public int weeks;
	public int days;
	public int hours;
	public int minutes;
	public int seconds;


	/**
	 * Parses a duration value. Week values may stand beside day and time values, which RFC 2445 data sometimes has.
	 * 
	 * @throws ParseException
	 *             if the text is no duration.
	 */
	public void parse(String text) throws ParseException
	{
		sign = 1;
		weeks = days = hours = minutes = seconds = 0;
		if (text == null)
		{
			throw new ParseException("no duration", 0);
		}
		String value = text.trim().toUpperCase();
		int pos = 0;
		if (value.startsWith("-") || value.startsWith("+"))
		{
			sign = value.charAt(0) == '-' ? -1 : 1;
			pos++;
		}
		if (pos >= value.length() || value.charAt(pos) != 'P')
		{
			throw new ParseException("duration must start with P: " + text, pos);
		}
		pos++;
		boolean inTime = false;
		boolean parts = false;
		boolean timeParts = false;
		int number = -1;
		for (; pos < value.length(); pos++)
		{
			char c = value.charAt(pos);
			if (c >= '0' && c <= '9')
			{
				number = (number < 0 ? 0 : number * 10) + (c - '0');
				continue;
			}
			if (c == 'T' && !inTime && number < 0)
			{
				inTime = true;
				continue;
			}
			if (number < 0)
			{
				throw new ParseException("number expected in " + text, pos);
			}
			if (!inTime && c == 'W')
			{
				weeks = number;
			}
			else if (!inTime && c == 'D')
			{
				days = number;
			}
			else if (inTime && c == 'H')
			{
				hours = number;
			}
			else if (inTime && c == 'M')
			{
				minutes = number;
			}
			else if (inTime && c == 'S')
			{
				seconds = number;
			}
			else
			{
				throw new ParseException("unexpected '" + c + "' in " + text, pos);
			}
			parts = true;
			timeParts |= inTime;
			number = -1;
		}
		if (number >= 0 || !parts || inTime && !timeParts)
		{
			throw new ParseException("incomplete duration " + text, pos);
		}
	}


	/**
	 * The duration in milliseconds, negative for a negative duration.
	 */
	public long getMillis()
	{
		return sign * (weeks * WEEK + days * DAY + hours * HOUR + minutes * MINUTE + seconds * SECOND);
	}


	public long toMillis()
	{
		return getMillis();
	}


	public long getTotal()
	{
		return getMillis();
	}


	/**
	 * Sets the duration from milliseconds (whole seconds count). A whole number of weeks gives weeks only, anything
	 * else days, hours, minutes and seconds.
	 */
	public void setMillis(long millis)
	{
		sign = millis < 0 ? -1 : 1;
		long rest = Math.abs(millis) / SECOND * SECOND;
		weeks = days = hours = minutes = seconds = 0;
		if (rest != 0 && rest % WEEK == 0)
		{
			weeks = (int) (rest / WEEK);
			return;
		}
		days = (int) (rest / DAY);
		rest %= DAY;
		hours = (int) (rest / HOUR);
		rest %= HOUR;
		minutes = (int) (rest / MINUTE);
		rest %= MINUTE;
		seconds = (int) (rest / SECOND);
	}


	public void setTotal(long millis)
	{
		setMillis(millis);
	}


	/**
	 * Returns the given time in milliseconds plus this duration.
	 */
	public long addTo(long millis)
	{
		return millis + getMillis();
	}


	/**
	 * Writes the duration in RFC 5545 form. Weeks beside other values are written as days.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(sign < 0 ? "-P" : "P");
		if (weeks != 0 && days == 0 && hours == 0 && minutes == 0 && seconds == 0)
		{
			return result.append(weeks).append('W').toString();
		}
		int allDays = weeks * 7 + days;
		if (allDays != 0)
		{
			result.append(allDays).append('D');
		}
		if (hours != 0 || minutes != 0 || seconds != 0 || allDays == 0)
		{
			result.append('T');
			if (hours != 0)
			{
				result.append(hours).append('H');
			}
			if (minutes != 0)
			{
				result.append(minutes).append('M');
			}
			if (seconds != 0 || hours == 0 && minutes == 0)
			{
				result.append(seconds).append('S');
			}
		}
		return result.toString();
	}
}
