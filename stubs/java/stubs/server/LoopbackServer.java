// Stands in for the outside servers the code calls (meshapp.example, crash-upload.example, api.yoz.io, e.yoz.io):
// one server on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS, self-signed certificate the build makes), by Host header.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoopbackServer implements HttpHandler {
	static final String KEYSTORE = "target/stubs-keystore.p12";
	static final char[] KEYPASS = "meshstubs".toCharArray();

	private static boolean started;

	private final HttpHandler mesh = new MeshHandler();
	private final HttpHandler sdk = new SdkHandler();

	public static synchronized void start() throws IOException, GeneralSecurityException {
		if (started) {
			return;
		}
		LoopbackServer dispatcher = new LoopbackServer();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", dispatcher);
		http.start();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, KEYPASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYPASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", dispatcher);
		https.start();
		started = true;
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		if (host.equals("meshapp.example") || host.equals("crash-upload.example")) {
			mesh.handle(ex);
		} else if (host.equals("api.yoz.io") || host.equals("e.yoz.io")) {
			sdk.handle(ex);
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		}
	}
}
