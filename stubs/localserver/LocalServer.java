package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the servers the app talks to: webcal servers (iCalendar feeds), the calendar
 * catalogue web service and its analytics collector. It serves the files of a data folder on
 * 127.0.0.1 (GET and HEAD, with an ETag, answering If-None-Match with 304) and accepts POSTs, whose
 * bodies it keeps.
 * <p>
 * Run on its own: {@code java -cp target/classes localserver.LocalServer [data folder] [port]}
 * (defaults stubs/data and 18080).
 */
public class LocalServer implements HttpHandler
{
	/**
	 * A request body received by POST.
	 */
	public static class Post
	{
		public final String path;

		public final byte[] body;


		Post(String path, byte[] body)
		{
			this.path = path;
			this.body = body;
		}
	}

	private final Path root;

	private final HttpServer server;

	private final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());


	/**
	 * Binds to 127.0.0.1 on the given port, 0 for any free one.
	 */
	public LocalServer(File dataFolder, int port) throws IOException
	{
		root = dataFolder.getCanonicalFile().toPath();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
	}


	public LocalServer start()
	{
		server.start();
		return this;
	}


	public void stop()
	{
		server.stop(0);
	}


	public int getPort()
	{
		return server.getAddress().getPort();
	}


	/**
	 * The bodies received by POST so far, oldest first.
	 */
	public List<Post> getPosts()
	{
		synchronized (posts)
		{
			return new ArrayList<Post>(posts);
		}
	}


	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(method))
			{
				posts.add(new Post(path, exchange.getRequestBody().readAllBytes()));
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			if (!"GET".equals(method) && !"HEAD".equals(method))
			{
				exchange.getResponseHeaders().set("Allow", "GET, HEAD, POST");
				send(exchange, 405, "method not allowed");
				return;
			}
			Path file = root.resolve(path.substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file))
			{
				send(exchange, 404, "not found: " + path);
				return;
			}
			byte[] content = Files.readAllBytes(file);
			String etag = '"' + hex(MessageDigest.getInstance("SHA-1").digest(content)) + '"';
			exchange.getResponseHeaders().set("ETag", etag);
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
			if (matches(exchange.getRequestHeaders().getFirst("If-None-Match"), etag))
			{
				exchange.sendResponseHeaders(304, -1);
			}
			else if ("HEAD".equals(method))
			{
				exchange.getResponseHeaders().set("Content-Length", Integer.toString(content.length));
				exchange.sendResponseHeaders(200, -1);
			}
			else
			{
				exchange.sendResponseHeaders(200, content.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(content);
				}
			}
		}
		catch (IOException | NoSuchAlgorithmException e)
		{
			send(exchange, 500, "server error: " + e);
		}
		finally
		{
			exchange.close();
		}
	}


	private static void send(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		if ("HEAD".equals(exchange.getRequestMethod()))
		{
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}


	/**
	 * Tells whether an If-None-Match value (a list of entity tags, or *) names the given tag.
	 */
	private static boolean matches(String ifNoneMatch, String etag)
	{
		if (ifNoneMatch == null)
		{
			return false;
		}
		for (String tag : ifNoneMatch.split(","))
		{
			tag = tag.trim();
			if (tag.equals("*") || tag.equals(etag) || tag.equals("W/" + etag))
			{
				return true;
			}
		}
		return false;
	}


	private static String contentType(String name)
	{
		String lower = name.toLowerCase();
		if (lower.endsWith(".ics"))
		{
			return "text/calendar";
		}
		if (lower.endsWith(".json"))
		{
			return "application/json";
		}
		if (lower.endsWith(".png"))
		{
			return "image/png";
		}
		return "application/octet-stream";
	}


	private static String hex(byte[] bytes)
	{
		StringBuilder result = new StringBuilder();
		for (byte b : bytes)
		{
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}


	public static void main(String[] args) throws IOException
	{
		File folder = new File(args.length > 0 ? args[0] : "stubs/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		new LocalServer(folder, port).start();
		System.out.println("serving " + folder.getCanonicalPath() + " on http://127.0.0.1:" + port + "/");
	}
}
