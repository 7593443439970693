/*
 * Tests SolmeMexFeed: it downloads an iCalendar feed over HTTP, indexes events by UID and keeps a
 * digest per event, and the tests also cover caching, redirects, preemptive authentication and
 * error reporting, plus one ScanEngine test. A LocalServer on a free port serves files from a
 * temporary folder. serve writes a feed of CRLF lines there and returns its URL, while start opens
 * extra HttpServers with custom handlers. calendar, event and concat assemble feed text as line
 * arrays. Both kinds of server are stopped after each test, and the TemporaryFolder rule deletes
 * the files.
 */
package org.dmfs.solmemex;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.impl.auth.BasicSchemeFactory;

import errors.DavException;
import errors.HttpStatusException;
import localserver.LocalServer;

import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefix.StringPrefixMatcher;
import scan.ScanEngine;
import scan.ScanResult;
import tagrange.simple.TagRangeDescriptorImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


@RunWith(RobolectricTestRunner.class)
public class SolmeMexFeedTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	private LocalServer server;

	/**
	 * Holds every server made by start, so stopServer can stop them all.
	 */
	private final List<HttpServer> servers = new ArrayList<HttpServer>();


	@Before
	public void startServer() throws Exception
	{
		// Port 0 takes any free port, which serve reads back with getPort.
		server = new LocalServer(folder.getRoot(), 0).start();
	}


	@After
	public void stopServer()
	{
		server.stop();
		for (HttpServer started : servers)
		{
			// A delay of 0 stops each server at once, without waiting for open exchanges.
			started.stop(0);
		}
	}


	/**
	 * Serves a feed made of the given lines (CRLF) and returns its URL.
	 */
	private String serve(String name, String... lines) throws Exception
	{
		// Every line, the last one included, ends in CRLF.
		Files.write(new File(folder.getRoot(), name).toPath(), (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
		return "http://127.0.0.1:" + server.getPort() + "/" + name;
	}


	/**
	 * Starts a server with the given handler, stopped after the test.
	 */
	private HttpServer start(HttpHandler handler) throws Exception
	{
		// Bound to loopback on a free port, with the default backlog.
		HttpServer started = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		started.createContext("/", handler);
		started.start();
		servers.add(started);
		return started;
	}


	/**
	 * Wraps the body lines in BEGIN:VCALENDAR, VERSION:2.0 and END:VCALENDAR; for example, one
	 * body line gives four lines.
	 */
	private static String[] calendar(String... body)
	{
		ArrayList<String> lines = new ArrayList<String>();
		lines.add("BEGIN:VCALENDAR");
		lines.add("VERSION:2.0");
		for (String line : body)
		{
			lines.add(line);
		}
		lines.add("END:VCALENDAR");
		return lines.toArray(new String[0]);
	}


	/**
	 * Every event gets the same UTC DTSTART right after its UID, followed by the given lines.
	 */
	private static String[] event(String uid, String... body)
	{
		ArrayList<String> lines = new ArrayList<String>();
		lines.add("BEGIN:VEVENT");
		lines.add("UID:" + uid);
		lines.add("DTSTART:20250101T100000Z");
		for (String line : body)
		{
			lines.add(line);
		}
		lines.add("END:VEVENT");
		return lines.toArray(new String[0]);
	}


	private static String[] concat(String[]... parts)
	{
		ArrayList<String> lines = new ArrayList<String>();
		for (String[] part : parts)
		{
			for (String line : part)
			{
				lines.add(line);
			}
		}
		return lines.toArray(new String[0]);
	}


	/**
	 * Drains the iterator into a set, so the comparisons ignore order and repeats.
	 */
	private static Set<String> set(Iterator<String> ids)
	{
		Set<String> result = new HashSet<String>();
		ids.forEachRemaining(result::add);
		return result;
	}


	@Test
	public void refreshAcceptsCalendarsAndRefusesOtherContentTypes() throws Exception
	{
		assertTrue(new SolmeMexFeed(context, serve("cal.ics", calendar(event("a")))).refresh());
		// The .json file is refused even though its body mentions VCALENDAR, so refresh decides by
		// what is served rather than by the text.
		assertFalse(new SolmeMexFeed(context, serve("cal.json", "{\"BEGIN\": \"VCALENDAR\"}")).refresh());
	}


	@Test
	public void syncIndexesEveryEventByUid() throws Exception
	{
		// The first event has UID:x inside a DESCRIPTION and two UID lines. A VTODO, an event with
		// a deleted status and an alarm, and an event without UID follow.
		String url = serve("cal.ics", calendar(concat(
			new String[] { "BEGIN:VEVENT", "DESCRIPTION:not a UID:x", "UID:one", "UID:second", "END:VEVENT" },
			new String[] { "BEGIN:VTODO", "UID:todo", "STATUS:NEEDS-ACTION", "END:VTODO" },
			event("two", "STATUS:DELETED", "BEGIN:VALARM", "ACTION:DISPLAY", "TRIGGER:-PT5M", "END:VALARM"),
			new String[] { "BEGIN:VEVENT", "SUMMARY:no uid", "END:VEVENT" })));
		SolmeMexFeed feed = new SolmeMexFeed(context, url);
		feed.sync("", false);

		// a full feed has no deleted events: STATUS:DELETED counts only in a minimal response
		assertEquals(Set.of(url + "#one", url + "#two"), set(feed.getEventIds()));
		// An id is the feed URL, '#', and the UID. Only the first UID line of an event counts, not
		// the text inside DESCRIPTION, and the VTODO and the event without UID get no id.
		assertEquals(Set.of(url + "#one", url + "#two"), set(feed.getIds()));
		assertFalse(feed.getDeletedIds().hasNext());
		// getIcalData holds a lowercase hex digest rather than the event text, and the two events
		// give different digests.
		assertTrue(feed.getIcalData(url + "#one").matches("[0-9a-f]+"));
		assertNotEquals(feed.getIcalData(url + "#one"), feed.getIcalData(url + "#two"));
	}


	@Test
	public void digestIgnoresTimestampsAndLineEnds() throws Exception
	{
		String[] one = event("one", "DTSTAMP:20240101T000000Z", "SEQUENCE:1", "SUMMARY:One");
		String url = serve("cal.ics", calendar(concat(one, event("two", "SUMMARY:Two"))));
		SolmeMexFeed feed = new SolmeMexFeed(context, url);
		feed.sync("", false);
		String digestOne = feed.getIcalData(url + "#one");
		String digestTwo = feed.getIcalData(url + "#two");

		// the same events with LF line ends, other time stamps, and a new summary for "two"
		String changed = String.join("\n", calendar(concat(event("one", "DTSTAMP:20250505T000000Z", "SEQUENCE:2", "SUMMARY:One"),
			event("two", "SUMMARY:Changed")))) + "\n";
		Files.write(new File(folder.getRoot(), "cal.ics").toPath(), changed.getBytes(StandardCharsets.UTF_8));
		// Here, as in notModifiedReusesTheCache, the three-argument constructor with true is used
		// for a second sync of a URL that was synced before.
		feed = new SolmeMexFeed(context, url, true);
		feed.sync("", false);

		// The new DTSTAMP, the new SEQUENCE and the LF line ends leave the digest of one
		// unchanged, while the new SUMMARY changes the digest of two.
		assertEquals(digestOne, feed.getIcalData(url + "#one"));
		assertNotEquals(digestTwo, feed.getIcalData(url + "#two"));
	}


	@Test
	public void notModifiedReusesTheCache() throws Exception
	{
		String url = serve("cal.ics", calendar(event("one")));
		// The first sync stores the local copy that SolmeMexResource.load finds by the feed URL.
		new SolmeMexFeed(context, url).sync("", false);
		// the local copy differs from what is served: only a 304 leads to it
		Files.write(SolmeMexResource.load(context, Uri.parse(url)).getDataFile().toPath(),
			String.join("\r\n", calendar(concat(event("one"), event("cached")))).getBytes(StandardCharsets.UTF_8));

		SolmeMexFeed feed = new SolmeMexFeed(context, url, true);
		feed.sync("", false);

		// The cached event appears although the server never served it, so the second sync used
		// the local copy.
		assertEquals(Set.of(url + "#one", url + "#cached"), set(feed.getEventIds()));
	}


	@Test
	public void interruptedDownloadIsNotTakenAsComplete() throws Exception
	{
		String url = serve("cal.ics", calendar(concat(event("one"), event("two"))));
		try (InputStream in = new SolmeMexFeed(context, url).openStream())
		{
			// Reading 20 bytes and closing the stream leaves the download unfinished.
			in.read(new byte[20]);
		}

		SolmeMexFeed feed = new SolmeMexFeed(context, url);
		feed.sync("", false);

		// A later sync still finds both events, so the partial download was not kept as the feed.
		assertEquals(Set.of(url + "#one", url + "#two"), set(feed.getEventIds()));
	}


	@Test
	public void getCalendarRebuildsOneEvent() throws Exception
	{
		// registered by the feed's reader, VCalendarAdapter
		VCalendar.registerAll();
		String url = serve("cal.ics", calendar(concat(event("one", "SUMMARY:One"), event("two", "SUMMARY:Two"))));
		SolmeMexFeed feed = new SolmeMexFeed(context, url);
		feed.sync("", false);

		// The id selects one event, and the rebuilt calendar holds only that event.
		VCalendar calendar = feed.getCalendar(url + "#two");

		assertEquals(1, calendar.getEntries(VEvent.class).size());
		ArrayList<String> lines = calendar.writeLines(new ArrayList<String>());
		assertTrue(lines.toString(), lines.contains("UID:two") && lines.contains("SUMMARY:Two") && !lines.contains("UID:one"));
	}


	@Test
	public void getResourceTakesNameAndColourFromTheFeed() throws Exception
	{
		// This feed gives X-WR-CALNAME and an eight-digit colour whose last two digits are alpha:
		// #1100FF80 keeps 11, 00 and FF as red, green and blue and yields 0xFF1100FF. The second
		// feed has no name, so my_team.ics becomes "my team", with the extension dropped and the
		// underscore turned into a space.
		SolmeMexResource named = (SolmeMexResource) new SolmeMexFeed(context,
			serve("cal.ics", calendar(concat(new String[] { "X-WR-CALNAME:Team days", "X-APPLE-CALENDAR-COLOR:#1100FF80" }, event("one")))))
			.getResource();
		assertEquals("Team days", named.getDisplayName());
		// an alpha value is dropped, the colour is opaque
		assertEquals(Integer.valueOf(0xFF1100FF), named.getColor());

		// without a name, the file name stands in
		assertEquals("my team", new SolmeMexFeed(context, serve("my_team.ics", calendar(event("one")))).getResource().getDisplayName());
	}


	@Test
	public void aRedirectLoopFailsOnlyItsOwnRequest() throws Exception
	{
		// /cal.ics moved to /new.ics, which points back to /cal.ics until it is mended
		AtomicBoolean mended = new AtomicBoolean();
		HttpServer moving = start(exchange -> {
			// Before mending, every path answers 302, with /cal.ics pointing to /new.ics and
			// /new.ics back to it. After mending, only /cal.ics redirects, and /new.ics answers
			// 200 with the calendar.
			boolean moved = !mended.get() || exchange.getRequestURI().getPath().equals("/cal.ics");
			byte[] body = (moved ? "moved" : String.join("\r\n", calendar(event("one"))) + "\r\n").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Location", exchange.getRequestURI().getPath().equals("/cal.ics") ? "/new.ics" : "/cal.ics");
			exchange.sendResponseHeaders(moved ? 302 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		String url = "http://127.0.0.1:" + moving.getAddress().getPort() + "/cal.ics";
		SolmeMexFeed feed = new SolmeMexFeed(context, url);
		try
		{
			feed.sync("", false);
			fail();
		}
		catch (ClientProtocolException e)
		{
			// The loop ends the sync with a ClientProtocolException carrying this message.
			assertEquals("redirect loop detected", e.getMessage());
		}

		mended.set(true);
		// The same feed object syncs once the server is mended, so the failed request left nothing
		// behind that blocks it.
		feed.sync("", false);

		// The ids keep the requested URL, not the redirect target.
		assertEquals(Set.of(url + "#one"), set(feed.getEventIds()));
	}


	@Test
	public void preemptiveAuthSurvivesANewConfiguration() throws Exception
	{
		AtomicReference<String> authorization = new AtomicReference<String>();
		HttpServer checking = start(exchange -> {
			authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = (String.join("\r\n", calendar(event("one"))) + "\r\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		SolmeMexFeed feed = new SolmeMexFeed(context, "http://127.0.0.1:" + checking.getAddress().getPort() + "/cal.ics");
		// Credentials for any scope are set on the feed's client before preemptive authentication
		// is configured.
		feed.withClient(client -> client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("anna", "secret")));
		feed.configurePreemptiveAuth(new BasicSchemeFactory(), true);
		// Configuring twice must not lose the credentials set earlier.
		feed.configurePreemptiveAuth(new BasicSchemeFactory(), true);

		feed.sync("", false);

		// The only request already carries Basic credentials, so they were sent without waiting
		// for a 401 challenge.
		assertEquals("Basic YW5uYTpzZWNyZXQ=", authorization.get());
	}


	@Test
	public void scannersLeftByAClosedRangeReadNothingAfterIt() throws Exception
	{
		StringPrefixMatcher uid = new StringPrefixMatcher("UID:");
		ScanEngine engine = new ScanEngine(new ByteArrayInputStream(
			"BEGIN:VEVENT\nUID:one\nEND:VEVENT\nBEGIN:VEVENT\nEND:VEVENT\nUID:outside\n".getBytes(StandardCharsets.UTF_8)));
		// UID: is registered as a tag of the VEVENT range, so the matcher is fed only from inside
		// such ranges.
		engine.addDescriptor(new TagRangeDescriptorImpl("BEGIN:VEVENT\n", "END:VEVENT\n", engine, 10).addTag(uid));

		ScanResult result = engine.build();

		// Each of the two events opens a branch.
		assertEquals(2, result.branches.size());
		// The second range closes without a UID, and UID:outside follows the last END:VEVENT; the
		// matcher's candidate ends with no value, so nothing after the closed range reached it.
		assertNull(result.matchCandidates.get(uid).getValue());
	}


	@Test
	public void httpErrorsAreReported() throws Exception
	{
		String missing = "http://127.0.0.1:" + server.getPort() + "/missing.ics";
		try
		{
			new SolmeMexFeed(context, missing).sync("", false);
			fail();
		}
		catch (DavException e)
		{
			// A 404 from the file server surfaces as a DavException whose message contains the
			// status.
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}

		// a server error is tried 8 times in all, then reported with the status code and the URL
		AtomicInteger requests = new AtomicInteger();
		// Every request is counted and answered with 500 and a four-byte body.
		HttpServer failing = start(exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(500, 4);
			exchange.getResponseBody().write("oops".getBytes());
			exchange.close();
		});
		String url = "http://127.0.0.1:" + failing.getAddress().getPort() + "/cal.ics";
		try
		{
			new SolmeMexFeed(context, url).sync("", false);
			fail();
		}
		catch (HttpStatusException e)
		{
			assertEquals(500, e.statusCode);
			assertEquals(url, e.getMessage());
			// 8 requests are the first try plus seven retries, after which the status is reported
			// in statusCode and the URL as the message.
			assertEquals(8, requests.get());
		}
	}
}
