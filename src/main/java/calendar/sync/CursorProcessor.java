/*
 * Single-method callback that processes the rows reached through a given Cursor.
 */
package calendar.sync;

import android.database.Cursor;

public interface CursorProcessor
{
	public void process(Cursor c);
}
