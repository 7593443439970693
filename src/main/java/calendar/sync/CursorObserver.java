/*
 * Callback with separate hooks for loading and for refreshing an entry from a Cursor.
 */
package calendar.sync;

import android.database.Cursor;

public interface CursorObserver
{
	public void loadEntry(Cursor c);
	public void refreshEntry(Cursor c);
}
