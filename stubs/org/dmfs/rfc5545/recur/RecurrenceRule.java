/*
 * Stand-in for the recurrence rule class of the outside recurrence rule library (org.dmfs.rfc5545.recur), which is
 * not taken from a registry here. Written from its callers: it checks an RRULE value and writes it back normalised.
 */
package org.dmfs.rfc5545.recur;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class RecurrenceRule
{
	/**
	 * How strictly a rule is read.
	 */
	public enum RfcMode
	{
		/**
		 * Empty, unknown and X- parts are dropped, names and values may be lower case.
		 */
		RFC2445_LAX,

		/**
		 * Every part must be known, upper case and given once, and COUNT and UNTIL exclude each other.
		 */
		RFC5545_STRICT
	}

	private final static String NUMBER = "[+-]?\\d{1,3}";
	private final static String WEEKDAY = "(SU|MO|TU|WE|TH|FR|SA)";

	private enum Part
	{
		FREQ("SECONDLY|MINUTELY|HOURLY|DAILY|WEEKLY|MONTHLY|YEARLY", 0, 0), UNTIL("\\d{8}(T\\d{6}Z?)?", 0, 0), COUNT("\\d+", 1,
			Integer.MAX_VALUE), INTERVAL("\\d+", 1, Integer.MAX_VALUE), BYSECOND("\\d{1,2}", 0, 60), BYMINUTE("\\d{1,2}", 0, 59), BYHOUR(
			"\\d{1,2}", 0, 23), BYDAY("([+-]?\\d{1,2})?" + WEEKDAY, 1, 53), BYMONTHDAY(NUMBER, 1, 31), BYYEARDAY(NUMBER, 1, 366), BYWEEKNO(
			NUMBER, 1, 53), BYMONTH("\\d{1,2}", 1, 12), BYSETPOS(NUMBER, 1, 366), WKST(WEEKDAY, 0, 0);

		private final Pattern pattern;
		private final int min;
		private final int max;


		Part(String pattern, int min, int max)
		{
			this.pattern = Pattern.compile(pattern);
			this.min = min;
			this.max = max;
		}


		boolean isList()
		{
			return name().startsWith("BY");
		}


		boolean isValid(String value)
		{
			if (!pattern.matcher(value).matches())
			{
				return false;
			}
			if (max == 0)
			{
				return true;
			}
			String digits = value.replaceAll("[^0-9]", "");
			if (digits.length() == 0)
			{
				// a weekday without a number
				return true;
			}
			long number = Long.parseLong(digits);
			return number >= min && number <= max;
		}
	}

	private final Map<Part, String> parts = new EnumMap<Part, String>(Part.class);


	public RecurrenceRule(String rule, RfcMode mode) throws InvalidRecurrenceRuleException
	{
		boolean strict = mode == RfcMode.RFC5545_STRICT;
		if (rule == null)
		{
			throw new InvalidRecurrenceRuleException("no rule");
		}
		for (String part : rule.split(";", -1))
		{
			if (!strict)
			{
				part = part.trim().toUpperCase(Locale.ENGLISH);
				if (part.length() == 0)
				{
					continue;
				}
			}
			int eq = part.indexOf('=');
			if (eq <= 0)
			{
				throw new InvalidRecurrenceRuleException("malformed part '" + part + "' in " + rule);
			}
			Part name;
			try
			{
				name = Part.valueOf(part.substring(0, eq));
			}
			catch (IllegalArgumentException e)
			{
				if (strict)
				{
					throw new InvalidRecurrenceRuleException("unknown part '" + part + "' in " + rule);
				}
				continue;
			}
			String value = part.substring(eq + 1);
			for (String element : name.isList() ? value.split(",", -1) : new String[] { value })
			{
				if (!name.isValid(element))
				{
					throw new InvalidRecurrenceRuleException("invalid value '" + value + "' of " + name + " in " + rule);
				}
			}
			if (parts.put(name, value) != null && strict)
			{
				throw new InvalidRecurrenceRuleException(name + " given twice in " + rule);
			}
		}
		if (!parts.containsKey(Part.FREQ))
		{
			throw new InvalidRecurrenceRuleException("FREQ missing in " + rule);
		}
		if (strict && parts.containsKey(Part.COUNT) && parts.containsKey(Part.UNTIL))
		{
			throw new InvalidRecurrenceRuleException("COUNT and UNTIL in " + rule);
		}
	}


	/**
	 * The rule with FREQ first and the other parts in a fixed order.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		for (Map.Entry<Part, String> part : parts.entrySet())
		{
			if (result.length() > 0)
			{
				result.append(';');
			}
			result.append(part.getKey().name()).append('=').append(part.getValue());
		}
		return result.toString();
	}
}
