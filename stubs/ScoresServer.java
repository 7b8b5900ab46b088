/*
 * STAND-IN for the game's global scores server, which cannot be had here. It answers what
 * Scores sends, on 127.0.0.1, and keeps the scores in memory while it runs:
 *   GET  any path        -> a zip holding woodbridges.xml, the 6 best scores of each stage as
 *                           <i><s>stage</s><p>place</p><n>name</n><sc>score</sc></i>
 *   POST ?name=&stage=&score=&chk=, body data=<bridge>
 *                        -> keeps the score when chk is the game's checksum of it
 * Start: java stubs/ScoresServer.java [port]   (default port 8642)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ScoresServer
{
	private static final int PLACES = 6;
	private static final List<String[]> mScores = new ArrayList<String[]>();	// stage, name, score, data

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ScoresServer::handle);
		server.start();
		System.out.println("scores stand-in on http://127.0.0.1:" + port + "/scores");
	}

	private static void handle(HttpExchange ex) throws IOException
	{
		byte[] answer;
		int status = 200;

		if ("POST".equals(ex.getRequestMethod()))
		{
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			Map<String, String> body = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String stage = q.get("stage"), name = q.get("name"), score = q.get("score");
			if (stage != null && name != null && score != null
					&& md5(stage + "-:+" + name + "-:+" + score + "-:+1").equals(q.get("chk")))
			{
				synchronized (mScores)
				{
					mScores.add(new String[] { stage, name, score, body.getOrDefault("data", "") });
				}
				answer = "OK\n".getBytes(StandardCharsets.UTF_8);
			}
			else
			{
				status = 403;
				answer = "BAD CHECKSUM\n".getBytes(StandardCharsets.UTF_8);
			}
		}
		else
			answer = zip(table());

		ex.sendResponseHeaders(status, answer.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(answer);
		}
	}

	private static String table()
	{
		List<String[]> sorted;
		synchronized (mScores)
		{
			sorted = new ArrayList<String[]>(mScores);
		}
		sorted.sort((a, b) -> Long.compare(Long.parseLong(b[2]), Long.parseLong(a[2])));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<scores>\n");
		Map<String, Integer> places = new HashMap<String, Integer>();
		for (String[] s : sorted)
		{
			int place = places.merge(s[0], 1, Integer::sum);
			if (place <= PLACES)
				xml.append("<i><s>").append(s[0]).append("</s><p>").append(place).append("</p><n>").append(escape(s[1]))
						.append("</n><sc>").append(s[2]).append("</sc></i>\n");
		}
		return xml.append("</scores>\n").toString();
	}

	private static byte[] zip(String xml) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			zip.putNextEntry(new ZipEntry("woodbridges.xml"));
			zip.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> params(String text)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (text != null)
			for (String pair : text.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String md5(String s)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
