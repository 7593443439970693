/*
 * Single-method callback that is handed a Cursor to act on.
 */
package calendar.sync;

import android.database.Cursor;

public interface CursorHandler
{
	public void handle(Cursor c);
}
