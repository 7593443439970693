/*
 * Stand-in for the exception of the outside recurrence rule library (org.dmfs.rfc5545.recur), which is not taken
 * from a registry here. Written from its callers.
 */
package org.dmfs.rfc5545.recur;

public class InvalidRecurrenceRuleException extends Exception
{
	public InvalidRecurrenceRuleException(String message)
	{
		super(message);
	}
}
