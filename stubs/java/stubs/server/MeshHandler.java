// Stands in for the servers meshapp.example (library and app updates) and crash-upload.example (crash dumps);
// what it holds comes from stubs/updates.properties.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class MeshHandler implements HttpHandler {
	static final String UPDATES = "updates.properties";

	public static String appVersion;
	public static long appDate;
	public static int libraryVersion;
	public static String libraryFile;
	// file part of each crash upload, by its query "appversion=..&crashguid=.."
	public static final Map<String, byte[]> crashUploads = new ConcurrentHashMap<>();

	static {
		load();
	}

	public static void load() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(Paths.get(System.getProperty("stubs.dir", "stubs"), UPDATES).toFile())) {
			p.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		appVersion = p.getProperty("app.version");
		appDate = Instant.parse(p.getProperty("app.date")).toEpochMilli();
		libraryVersion = Integer.parseInt(p.getProperty("library.version"));
		libraryFile = p.getProperty("library.file");
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] parts = path.split("/");
		if (path.startsWith("/android/update/") && parts.length == 5 && libraryVersion > Integer.parseInt(parts[3])) {
			send(ex, 200, Files.readAllBytes(Paths.get(libraryFile)));
		} else if (path.equals("/com.elrora.android.MeshClient.apk")) {
			ex.getResponseHeaders().set("Location", "/MeshClient." + appVersion + ".apk");
			send(ex, 302, null);
		} else if (path.equals("/MeshClient." + appVersion + ".apk")) {
			SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			ex.getResponseHeaders().set("Last-Modified", df.format(new Date(appDate)));
			send(ex, 200, null);
		} else if (path.equals("/android/crashrptandroid.php") && ex.getRequestMethod().equals("POST")) {
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			String s = new String(body, StandardCharsets.ISO_8859_1);
			int start = s.indexOf("\r\n\r\n", s.indexOf(boundary)) + 4;
			int end = s.indexOf("\r\n" + boundary, start);
			crashUploads.put(ex.getRequestURI().getQuery(), Arrays.copyOfRange(body, start, end));
			send(ex, 200, null);
		} else {
			send(ex, 404, null);
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
