/*
 * Holds the log tag that profiling timings are written under.
 */
package solmemex;

public class ProfilingConfig
{
	public static String PROFILING_ACTION = "org.dmfs.solmemex.PROFILING";
}
