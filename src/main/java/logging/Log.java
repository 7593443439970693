/*
 * Forwards each logging call to android.util.Log with the same tag, message and throwable, and
 * returns its result unchanged. The short names d, i, v, w and e call android.util.Log directly.
 * Each long name, such as debug or error, calls the short method of the same level. A change to
 * how one level logs therefore belongs in its short method alone.
 */
package logging;

/**
 * Logging front end on {@link android.util.Log}, with both the short and the long method names the code uses.
 */
public final class Log {

    /**
     * The private constructor means the class can't be instantiated; it holds only static methods.
     */
    private Log() {
    }

    /**
     * The returned int is whatever android.util.Log returns, which is the number of bytes written.
     */
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return android.util.Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return android.util.Log.i(tag, msg, tr);
    }

    public static int v(String tag, String msg) {
        return android.util.Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return android.util.Log.v(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return android.util.Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }

    /**
     * This goes through d rather than android.util.Log, so both names for a level share one path.
     */
    public static int debug(String tag, String msg) {
        return d(tag, msg);
    }

    public static int debug(String tag, String msg, Throwable tr) {
        return d(tag, msg, tr);
    }

    public static int info(String tag, String msg) {
        return i(tag, msg);
    }

    public static int info(String tag, String msg, Throwable tr) {
        return i(tag, msg, tr);
    }

    public static int verbose(String tag, String msg) {
        return v(tag, msg);
    }

    public static int verbose(String tag, String msg, Throwable tr) {
        return v(tag, msg, tr);
    }

    public static int warn(String tag, String msg) {
        return w(tag, msg);
    }

    public static int warn(String tag, String msg, Throwable tr) {
        return w(tag, msg, tr);
    }

    public static int error(String tag, String msg) {
        return e(tag, msg);
    }

    public static int error(String tag, String msg, Throwable tr) {
        return e(tag, msg, tr);
    }
}
