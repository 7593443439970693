/*
 * Mirrors a remote iCalendar feed into a local file and indexes the VEVENT or VTODO components in
 * it by UID. Every read goes through openCachedOrRemote, which serves the cached file or downloads
 * a new copy through a tee that commits the file and its metadata to the SolmeMexResource only
 * once the stream is read to its end. sync runs scanIcsFeed, which fills the id sets and keeps the
 * scan result. getCalendar needs that result and the cached file to cut out the components for one
 * id. refresh and getResource probe the feed with HEAD or a partial GET and update the resource's
 * version, revision, name and color.
 */
package org.dmfs.solmemex;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.util.EntityUtils;

import dav.ContentType;
import dav.DavClient;

import tagrange.simple.TagRangeDescriptorImpl;

import digest.DigestMatcher;

import errors.DavException;
import errors.HttpStatusException;
import errors.ReadOnlyException;
import errors.ResponseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.util.Log;

import match.Candidate;
import match.TagMatcher;

import dav.methods.DavGet;
import dav.methods.DavHead;

import mime.MimeParser;
import mime.qp.UnfoldingInputStream;
import mime.qp.QuotedPrintableReader;

import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.mimedir.icalendar.VCalendar;

import parse.ScanException;

import prefix.StringPrefixMatcher;

import tagrange.stream.RangeInputStream;

import scan.ScanEngine;
import scan.ScanResult;

import tagrange.TagRange;

/**
 * A SolmeMex feed, this is a static text UTF-8 file containing the iCal data.
 */
public class SolmeMexFeed extends DavClient
{
	private Time lastCheckTime;

	private Time lastSyncTime;

	private boolean minimalResponse = false;

	/**
	 * Starts true and is set false by sync or reset.
	 */
	private boolean pending = true;

	/**
	 * Every indexed component with a UID, as feed URI plus "#" plus the UID; each entry is also in
	 * exactly one of deletedIds and eventIds.
	 */
	private Set<String> ids = new HashSet<String>();

	private Set<String> deletedIds = new HashSet<String>();

	private Set<String> eventIds = new HashSet<String>();

	/**
	 * Filled by indexStream for components not counted as deleted, with the text of the candidate
	 * matched by dtstampFilter, and read back by getIcalData.
	 */
	private Map<String, String> icalDataById = new HashMap<String, String>();

	/**
	 * Created on the first getCalendar call and then handed each new RangeInputStream through
	 * setInput.
	 */
	private QuotedPrintableReader icalReader = null;

	/**
	 * Result of the last indexStream; getCalendar walks its branches and candidateBranches, so it
	 * stays null until a scan has run.
	 */
	private ScanResult parsedCalendar = null;

	/**
	 * Set only when refresh reaches the HEAD request; getResource treats null as "refresh has not
	 * run" and otherwise uses it for a fallback filename.
	 */
	private DavHead headResponse;

	private final Context context;

	private SolmeMexResource resource;

	private final static TagMatcher<?> dtstampFilter;

	/**
	 * initialize static filter
	 */
	static
	{
		// The predicate accepts empty lines and lines starting with DTSTAMP, LAST-MODIFIED,
		// CREATED or SEQUENCE, in all upper or all lower case only; if DigestMatcher throws
		// NoSuchAlgorithmException the filter stays null.
		TagMatcher<?> tmp = null;
		try
		{
			tmp = new DigestMatcher(line ->
			{
				if (TextUtils.isEmpty(line))
				{
					return true;
				}
				if (line.startsWith("DTSTAMP") || line.startsWith("LAST-MODIFIED") || line.startsWith("CREATED") || line.startsWith("SEQUENCE"))
				{
					return true;
				}
				if (line.startsWith("dtstamp") || line.startsWith("last-modified") || line.startsWith("created") || line.startsWith("sequence"))
				{
					return true;
				}
				return false;
			});
		}
		catch (NoSuchAlgorithmException e)
		{
			tmp = null;
			e.printStackTrace();
		}
		dtstampFilter = tmp;
	}

	/**
	 * indexStream and getCalendar tell the three filters apart by identity (==), so each must stay
	 * a single shared instance.
	 */
	private final static TagMatcher<?> statusFilter = new StringPrefixMatcher("STATUS:");

	private final static TagMatcher<?> uidFilter = new StringPrefixMatcher("UID:");

	public SolmeMexFeed(Context context, String url)
	{
		this(context, url, false);
	}

	/**
	 * @param context
	 *            the context to use, needed to load resources
	 * @param url
	 *            the url pointing to the feed
	 * @param ignoreLocalCache
	 *            if set to true the last download time of the local copy is reset
	 */
	public SolmeMexFeed(Context context, String url, boolean ignoreLocalCache)
	{
		super(url);
		this.baseUri = URI.create(url);
		setUserAgent(context, "CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip");
		lastCheckTime = null;
		lastSyncTime = null;
		this.context = context;
		// Loads the stored cache metadata for this URL. A lastDownload of -1 fails the
		// getLastDownload() >= 0 test in refresh, so a failed HEAD then falls back to a GET.
		this.resource = SolmeMexResource.load(context, Uri.parse(url));
		if (ignoreLocalCache)
		{
			resource.setLastDownload(-1);
		}
	}

	/**
	 * Parses an HTML hex-encoded color string and returns the color as int value.
	 * 
	 * @param value
	 *            an HTML hex-encoded color string, e.g. "#1100FF"
	 * @return the color as int or null if the string could not be parsed
	 */
	private Integer parseColor(String value)
	{
		if (value == null)
		{
			return null;
		}
		if (value.startsWith("#"))
		{
			value = value.substring(1);
		}
		try
		{
			// Parsing as long lets eight hex digits above 0x7FFFFFFF succeed. For example,
			// "#1100FF" gives 0x1100FF and returns 0xFF1100FF, while "1100FF80" is shifted right
			// by 8 to the same 0x1100FF before the opaque alpha is set. An empty string throws
			// NumberFormatException and yields null.
			int intValue = (int) Long.parseLong(value, 16);
			if (value.length() > 6)
			{
				// drop the trailing alpha value
				return 0xFF000000 | ((intValue >> 8) & 0xFFFFFF);
			}
			else
			{
				// solid color
				return 0xFF000000 | intValue;
			}
		}
		catch (NumberFormatException e)
		{
			Log.e("SolmeMex", "error in color "+value);
			return null;
		}
	}

	/**
	 * Both patterns are only applied to the first 1024 characters read by getResource; the
	 * captured name runs to the end of its line.
	 */
	private final static Pattern calNamePattern = Pattern.compile("X-WR-CALNAME:\\s*([^\n\r]*)", Pattern.CASE_INSENSITIVE);

	private final static Pattern colorPattern = Pattern.compile("X-APPLE-CALENDAR-COLOR:\\s*([#0-9a-fA-F]*)", Pattern.CASE_INSENSITIVE);

	/**
	 * Downloads the current content from the ics feed and determines the ids of all contained components of the given type.
	 */
	private void scanIcsFeed(String component) throws ClientProtocolException, IOException, ResponseException, ReadOnlyException, DavException,
		NoSuchAlgorithmException, ScanException
	{
		Log.i("SolmeMex", "scanning ics feed!");
		// Clearing first means a failed download leaves all three sets empty rather than holding
		// the previous scan.
		ids.clear();
		deletedIds.clear();
		eventIds.clear();
		// On the cached and not-modified paths openStream restores minimalResponse, and a
		// Preference-Applied header on a download sets it; indexStream reads it to decide which
		// ids are deleted.
		InputStream in = openStream();
		try
		{
			indexStream(in, component);
		}
		finally
		{
			in.close();
		}
	}

	private void indexStream(InputStream in, String component) throws ScanException, IOException
	{
		long startTime = System.currentTimeMillis();
		ScanEngine engine = new ScanEngine(in);
		// The delimiters include the line break, so one descriptor covers LF and the other CRLF
		// files; both carry the same three filters.
		TagRangeDescriptorImpl vEventDescriptor = new TagRangeDescriptorImpl("BEGIN:" + component + "\n", "END:" + component + "\n", engine, 10);
		vEventDescriptor.addTag(dtstampFilter);
		vEventDescriptor.addTag(statusFilter);
		vEventDescriptor.addTag(uidFilter);
		engine.addDescriptor(vEventDescriptor);

		TagRangeDescriptorImpl crlfDescriptor = new TagRangeDescriptorImpl("BEGIN:" + component + "\r\n", "END:" + component + "\r\n", engine, 10);
		crlfDescriptor.addTag(dtstampFilter);
		crlfDescriptor.addTag(statusFilter);
		crlfDescriptor.addTag(uidFilter);
		engine.addDescriptor(crlfDescriptor);

		parsedCalendar = engine.build();
		int eventCount = 0;
		// If a filter matched more than once in a component, the last candidate wins.
		for (TagRange branch : parsedCalendar.branches)
		{
			Candidate dtstamp = null;
			Candidate uid = null;
			Candidate status = null;
			for (Candidate match : branch.getTags())
			{
				if (match.getMatcher() == uidFilter)
				{
					uid = match;
				}
				else if (match.getMatcher() == dtstampFilter)
				{
					dtstamp = match;
				}
				else if (match.getMatcher() == statusFilter)
				{
					status = match;
				}
			}
			if (uid != null)
			{
				// For example, UID "abc" in a feed with base URI U gives "U#abc"; getCalendar
				// rebuilds the same string to find the component again.
				String ident = baseUri.toString() + "#" + uid.toString();
				ids.add(ident);
				// The condition reduces to a STATUS candidate being present, minimalResponse being
				// true and the trimmed value being DELETED; in a full response every component
				// with a UID counts as an event.
				if (status != null && minimalResponse && (!minimalResponse || "DELETED".equals(status.getValue().toString().trim())))
				{
					deletedIds.add(ident);
				}
				else
				{
					eventIds.add(ident);
					icalDataById.put(ident, dtstamp.toString());
				}
				eventCount++;
			}
			else
			{
				Log.i("SolmeMex", "no UID found in " + component + " Object from " + branch.getStartOffset() + " to " + branch.getEndOffset() + " - ignoring");
			}
		}
		Log.i("SolmeMex", "indexed " + eventCount + " " + component + " objects in " + (System.currentTimeMillis() - startTime) + " ms");
	}

	/**
	 * Updates the etag and the last modification time of the current content.
	 * 
	 * @return true if the feed looks like a calendar or a local copy has been downloaded before
	 * @throws IOException
	 * @throws ResponseException
	 * @throws ReadOnlyException
	 */
	public boolean refresh() throws IOException, ResponseException, ReadOnlyException
	{
		long now = System.currentTimeMillis();
		// Skips the network when a download exists and the last HEAD ran under 59 seconds ago; the
		// stored etag becomes the version and the revision is set one millisecond before the last
		// download time.
		if (resource.getLastDownload() > 0 && resource.getLastHead() > now - 59000)
		{
			// solmemex was downloaded successfully recently and was recently refreshed, we probably don't need to run the HTTP Head request again
			resource.setVersion(resource.getEtag());
			resource.setRevision(resource.getLastDownload() - 1);
			resource.setLastHead(now);
			resource.save(context);
			return true;
		}

		Log.d("SolmeMex", "running Head request");

		headResponse = new DavHead(baseUri);
		boolean success = execute(headResponse);

		// By Java precedence this reads (success and text/calendar) or lastDownload >= 0, so a
		// feed with download history enters this branch even when the HEAD failed.
		if (success
			&& "text/calendar".equalsIgnoreCase(new ContentType(headResponse.getContentType()).mimeType)
			|| resource.getLastDownload() >= 0)
		{
			Log.i("SolmeMex", "content-type " + headResponse.getContentType());
			Log.i("SolmeMex", "etag " + headResponse.getEtag());

			String etag = headResponse.getEtag();
			// The placeholder string compared here is kept out of the version.
			if (!"---no etag returned on HEAD---".equals(etag))
			{
				resource.setVersion(etag);
			}
			long lastModified = headResponse.getLastModified();
			// Last-Modified becomes the revision only when it lies within the last 100 days
			// (8,640,000,000 ms).
			if (lastModified > now - 100L * 24 * 3600 * 1000)
			{
				Log.d("SolmeMex", "last modification: " + lastModified);
				resource.setRevision(lastModified);
			}
			if ((etag == null || "---no etag returned on HEAD---".equals(etag)) && lastModified > now - 60 * 1000)
			{
				// looks strange that last-modified reflects the current download time which indicates we issued this request right after the last modification we'll
				// wait one second or so and check again
				Log.i("SolmeMex", "last-modified just changed, checking again");
				try
				{
					Thread.sleep(1100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// The same DavHead object is executed again, so its getters now reflect the second
				// response.
				if (execute(headResponse) && lastModified != headResponse.getLastModified())
				{
					Log.d("SolmeMex", "ignoring last-modified, look like it's always the current time");
					resource.setRevision(-1);
				}
			}
			// lastHead is stored only once a download exists, so the shortcut at the top of
			// refresh never fires before the first download.
			if (resource.getLastDownload() > 0)
			{
				resource.setLastHead(now);
				resource.save(context);
			}
			// Same precedence as the entry test but with > 0: a failed HEAD with lastDownload 0
			// enters the branch and still returns false.
			return success
				&& "text/calendar".equalsIgnoreCase(new ContentType(headResponse.getContentType()).mimeType)
				|| resource.getLastDownload() > 0;
		}
		else
		{
			Log.i("SolmeMex", "HEAD request failed, retrying GET request");
			// retry with a GET request
			InputStreamReader in = null;
			try
			{
				in = new InputStreamReader(openStream());
				// Only the first 1024 characters are inspected. The rest is drained so that a
				// fresh download reaches its end, which is what makes openCachedOrRemote commit
				// the file.
				char[] buffer = new char[1024];
				char[] skipBuffer = new char[32768];
				int count = in.read(buffer);
				while (in.read(skipBuffer) > 0)
				{
				}
				if (count > 0)
				{
					// look for BEGIN:VCALENDAR at the beginning
					return new String(buffer, 0, count).toUpperCase(Locale.ENGLISH).startsWith("BEGIN:VCALENDAR");
				}
			}
			catch (Exception e)
			{
				Log.e("SolmeMex", "could not fetch data", e);
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}
			}
			// Reached when the body is empty or reading it failed.
			return false;
		}
	}

	/**
	 * Returns the AbstractCalendarResource of this feed after updating its display name and color from the feed data.
	 * 
	 * @return The AbstractCalendarResource of this feed.
	 */
	public AbstractCalendarResource getResource()
	{
		// After the 59-second shortcut refresh leaves headResponse null, so refresh runs on every
		// call and the filename fallback below is skipped.
		if (headResponse == null)
		{
			try
			{
				refresh();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (ResponseException e)
			{
				e.printStackTrace();
			}
			catch (ReadOnlyException e)
			{
				e.printStackTrace();
			}
		}
		String newName = null;
		InputStreamReader in = null;
		try
		{
			in = new InputStreamReader(openStream());
			char[] buffer = new char[1024];
			char[] skipBuffer = new char[32768];
			int count = in.read(buffer);
			// Draining to the end commits a downloaded copy, as in refresh.
			while (in.read(skipBuffer) > 0)
			{
			}
			if (count > 0)
			{
				// look for X-WR-CALNAME
				String firstChunk = new String(buffer, 0, count);
				Matcher m = calNamePattern.matcher(firstChunk);
				if (m.find())
				{
					newName = m.group(1);
					resource.setDisplayName(newName);
				}
				Matcher colorMatcher = colorPattern.matcher(firstChunk);
				if (colorMatcher.find())
				{
					Integer color = parseColor(colorMatcher.group(1));
					if (color != null)
					{
						resource.setColor(color);
					}
				}
			}
		}
		catch (Exception e)
		{
			// name and color are optional
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// ignore
				}
			}
		}
		// For example, with no filename header and path "/cals/team_meeting.ics" the name becomes
		// "team meeting"; a path ending in "/" gives an empty name, so the whole path is used.
		if (newName == null && headResponse != null)
		{
			String name = headResponse.getFilename();
			// use filename instead
			if (name == null)
			{
				name = baseUri.getPath();
				int start = name.lastIndexOf('/');
				name = name.substring(start + 1);
			}
			if (name.endsWith(".ics"))
			{
				name = name.substring(0, name.length() - 4);
			}
			resource.setDisplayName(name.length() > 0 ? name.replace("_", " ") : baseUri.getPath());
		}
		return resource;
	}

	/** Returns all known deleted ids */
	public Iterator<String> getDeletedIds()
	{
		return deletedIds.iterator();
	}

	/** Returns all known ids */
	public Iterator<String> getIds()
	{
		return ids.iterator();
	}

	/** Returns all known event ids */
	public Iterator<String> getEventIds()
	{
		return eventIds.iterator();
	}

	public VCalendar getCalendar(String eventId) throws IOException
	{
		File localFile = resource.getDataFile();
		// Opened outside the try, so a missing data file throws FileNotFoundException to the
		// caller instead of returning null.
		RandomAccessFile raf = new RandomAccessFile(localFile, "r");
		try
		{
			// collect the ranges of all components with the requested id
			Set ranges = new HashSet();
			// Each branch whose UID candidate rebuilds to eventId contributes all branches
			// recorded for that candidate, and the set drops duplicates. Before any scan
			// parsedCalendar is null; the resulting exception is caught below and null is
			// returned.
			for (TagRange range : parsedCalendar.branches)
			{
				for (Candidate match : range.getTags())
				{
					if (match.getMatcher() == uidFilter)
					{
						if (eventId.equals(baseUri.toString() + "#" + match.toString()))
						{
							ranges.addAll(parsedCalendar.candidateBranches.get(match));
							break;
						}
					}
				}
			}
			RangeInputStream in = new RangeInputStream(new ArrayList(ranges), raf);
			try
			{
				// The selected byte ranges are wrapped in a minimal VCALENDAR envelope so the
				// parser sees a complete calendar.
				in.setIntro("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n".getBytes());
				in.setOutro("END:VCALENDAR\r\n".getBytes());

				// reuse the reader if it already exists
				if (icalReader == null)
				{
					icalReader = new QuotedPrintableReader(in, "UTF-8", 29);
				}
				else
				{
					icalReader.setInput(in);
				}

				VCalendar vCal = (VCalendar) MimeParser.parse(icalReader, 93);
				if (vCal != null)
				{
					// The text attached is the stored dtstamp candidate text, not the bytes of the
					// parsed ranges.
					vCal.setText(getIcalData(eventId));
				}
				return vCal;
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			Log.d("SolmeMex", " " + e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			raf.close();
		}
		return null;
	}

	public String getIcalData(String eventId)
	{
		return icalDataById.get(eventId);
	}

	public void sync(String syncType, boolean todo) throws IOException, ResponseException, ReadOnlyException, DavException
	{
		// For example, repeated 5xx errors allow 8 attempts in total; on the eighth, --retries
		// reaches 0 and the exception is rethrown.
		int retries = 8;
		do
		{
			try
			{
				// Reset before each attempt so that only the stream opened in this attempt sets
				// it.
				minimalResponse = false;
				pending = false;
				scanIcsFeed(todo ? "VTODO" : "VEVENT");
				return;
			}
			catch (HttpStatusException e)
			{
				// A non-empty syncType that meets 403, 412, or 400 from a host containing "google"
				// is cleared, so this branch runs at most once; syncType is not passed to
				// scanIcsFeed.
				if (!TextUtils.isEmpty(syncType) && (e.statusCode == HttpStatus.SC_FORBIDDEN
					|| e.statusCode == HttpStatus.SC_PRECONDITION_FAILED
					|| e.statusCode == HttpStatus.SC_BAD_REQUEST && baseUri.getHost().contains("google")))
				{
					Log.d("SolmeMex", "sync-collection error, retrying with full sync");
					retries--;
					syncType = "";
				}
				else if (--retries > 0 && e.statusCode >= 500)
				{
					Log.w("SolmeMex", "Server error - retrying up to " + retries + " times");
				}
				else
				{
					throw e;
				}
			}
			catch (NoSuchAlgorithmException e)
			{
				// Ends sync without an exception, leaving the sets as the failed scan left them.
				e.printStackTrace();
				return;
			}
		}
		while (true);
	}

	public void reset()
	{
		// icalDataById and parsedCalendar are kept.
		ids.clear();
		deletedIds.clear();
		eventIds.clear();
		minimalResponse = true;
		pending = false;
	}

	private boolean autoRefresh = false;

	public InputStream openStream(Header... headers) throws IllegalStateException, ParseException, IOException, ResponseException, ReadOnlyException, DavException
	{
		return openCachedOrRemote(false, headers);
	}

	public InputStream openCachedOrRemote(boolean localOnly, Header... headers) throws IllegalStateException, ParseException, IOException, ResponseException,
		ReadOnlyException, DavException
	{
		boolean errorOnCachedVersion = false;
		// When the cached copy is current, the stored diff flag restores minimalResponse. If
		// opening the file fails, the download below runs without If-None-Match.
		if (!resource.needsDownload())
		{
			try
			{
				minimalResponse = resource.isDiff();
				return new FileInputStream(resource.getDataFile());
			}
			catch (Exception e)
			{
				errorOnCachedVersion = true;
			}
		}
		if (localOnly)
		{
			throw new IOException("no cached file available");
		}
		DavGet webDav = new DavGet(baseUri);
		if (headers != null)
		{
			webDav.setHeaders(headers);
		}
		// The conditional request is sent only with a stored etag, a readable cache and an
		// existing data file, because a 304 answer is served from that file.
		if (resource.getEtag() != null && !errorOnCachedVersion && resource.getDataFile().exists())
		{
			Log.i("SolmeMex", "using if-none-match: " + resource.getEtag());
			webDav.setIfNoneMatch(resource.getEtag());
			webDav.addHeader("Prefer", "return=minimal");
		}
		if (execute(webDav))
		{
			InputStream in = new UnfoldingInputStream(webDav.openContent());

			// The body goes to a side file. It replaces the data file, and the download with its etag
			// is recorded, only once the caller has read the returned stream to the end.
			final File partFile = new File(resource.getDataFile().getPath() + ".part");
			OutputStream out = new FileOutputStream(partFile);
			// Only the first Preference-Applied header is checked; without one, minimalResponse
			// keeps its previous value.
			Header[] preferenceApplied = webDav.getHeaders("Preference-Applied");
			if (preferenceApplied != null && preferenceApplied.length > 0)
			{
				minimalResponse = preferenceApplied[0].getValue().contains("return=minimal");
			}
			// Captured now because the commit runs later, at the end of the stream, when the field
			// may have changed.
			final boolean diff = minimalResponse;
			final long downloadTime = System.currentTimeMillis();
			return new TeeInputStream(in, out, () ->
			{
				partFile.renameTo(resource.getDataFile());
				resource.setLastDownload(downloadTime);
				long expires = webDav.getExpires();
				// Expiry is recorded only when the Expires value lies in the future; -1 means
				// none.
				if (expires != -1 && expires > System.currentTimeMillis())
				{
					Log.i("SolmeMex", "local copy will expire on : " + expires);
					resource.setExpiryTime(expires);
				}

				if (!"---no etag returned on GET---".equals(webDav.getEtag()))
				{
					resource.setEtag(webDav.getEtag());
				}
				resource.setDiff(diff);
				resource.save(context);
			});
		}
		else if (webDav.getStatusCode() == HttpStatus.SC_NOT_MODIFIED)
		{
			// A 304 answer counts as a fresh download time, and the stored file is served.
			resource.setLastDownload(System.currentTimeMillis());
			resource.save(context);
			Log.i("SolmeMex", "Server returned \"not modified\" - using local copy");
			minimalResponse = resource.isDiff();
			return new FileInputStream(resource.getDataFile());
		}
		else if (webDav.getStatusCode() == HttpStatus.SC_NOT_FOUND)
		{
			throw new DavException("get on '" + baseUri + "' failed with 404 Not Found " + EntityUtils.toString(webDav.getEntity()));
		}
		else
		{
			throw new HttpStatusException(webDav.getStatusCode(), EntityUtils.toString(webDav.getEntity()), baseUri.toString());
		}
	}

	/**
	 * An InputStream that copies everything it reads to an OutputStream, which it closes and then
	 * runs done when the input has come to its end.
	 */
	private static class TeeInputStream extends InputStream
	{

		private final InputStream in;
		private final OutputStream out;
		private Runnable done;

		public TeeInputStream(InputStream in, OutputStream out, Runnable done)
		{
			this.in = in;
			this.out = out;
			this.done = done;
		}

		/**
		 * Runs done once: it is nulled after the first end of stream, so further -1 reads do not
		 * repeat the rename. Closing before the end never runs it, which leaves the ".part" file
		 * and the old metadata in place.
		 */
		private int end(int count) throws IOException
		{
			if (count < 0 && done != null)
			{
				out.close();
				done.run();
				done = null;
			}
			return count;
		}

		@Override
		public int read(byte[] buffer) throws IOException
		{
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			int count = in.read(buffer, offset, length);
			// A zero-length read writes nothing and does not count as the end; only a negative
			// count does.
			if (count > 0)
			{
				out.write(buffer, offset, count);
			}
			return end(count);
		}

		@Override
		public int read() throws IOException
		{
			int b = in.read();
			if (b >= 0)
			{
				out.write(b);
			}
			return end(b);
		}

		@Override
		public void close() throws IOException
		{
			in.close();
			out.close();
		}
	}

	public boolean isAutoRefresh()
	{
		return autoRefresh;
	}

	public boolean isMinimalResponse()
	{
		// Reflects the last stream opened, or the forced true set by reset.
		return minimalResponse;
	}

	public boolean isPending()
	{
		return pending;
	}
}
