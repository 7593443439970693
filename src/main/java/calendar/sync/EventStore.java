/*
 * Access point for a calendar's events: it hands out EventOperation objects by local or source id,
 * streams matching rows to callbacks, and creates alarm and attendee writers that add to a given
 * batch.
 */
package calendar.sync;

import sync2.BatchOperations;

public interface EventStore
{
    public EventOperation getEvent(long localId);

    public EventOperation getEventBySourceId(String sourceId);

    public boolean queryEvents(String uid, CursorObserver observer);

    public boolean queryEvents(long id, CursorObserver observer);

    public AlarmWriter createAlarmWriter(long eventId, BatchOperations batchOperations);

    public boolean hasSource(String source);

    public void queryReminders(long eventId, CursorHandler handler);

    public void queryAttendees(long eventId, CursorProcessor processor);

    public AttendeeWriter createAttendeeWriter(long eventId, BatchOperations batchOperations);
}
