package start;

import java.io.File;

import localserver.LocalServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;


/**
 * The program's start: serves stubs/data on 127.0.0.1:18080 with the replacement server and runs {@link App} under
 * Robolectric with the webcal URLs given as arguments.
 */
public class Start
{
	public static void main(String[] args) throws Exception
	{
		LocalServer server = new LocalServer(new File("stubs/data"), 18080).start();
		Result result;
		try
		{
			System.setProperty("start.urls", String.join(" ", args));
			result = new JUnitCore().run(App.class);
		}
		finally
		{
			server.stop();
		}
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
