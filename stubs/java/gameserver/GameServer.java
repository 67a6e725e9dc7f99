/*
 * Stand-in for the game's server, which can't be had here: a small plain HTTP server (the JDK's
 * com.sun.net.httpserver) on loopback. POST /api/callback/uc/getuid.php with form field SID answers the
 * uid it assigns to that SID ("-1" for an empty SID); GET /daapi.php answers the URL of the APK that it
 * serves, which it sends with its Content-Length, honouring a Range request so that a paused download
 * resumes; it sends it a piece at a time, as a network would, so that a download shows its progress and
 * can be paused midway. Each answer ends with char 6, the game's field separator. Given a key store, it
 * speaks HTTPS, and the APK's URL that it answers is an https one.
 *
 * Alone: java -cp target/classes gameserver.GameServer [PORT [APK]]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
	public static final String APK_PATH = "/com.jalvalia.xyzj.uc.apk";
	private static final String GAP = String.valueOf((char) 6);
	private static final int PIECE = 16 * 1024;

	private final HttpServer mServer;
	private final byte[] mApk;
	private final Map<String, String> mUids = new HashMap<String, String>();

	public GameServer(int port, byte[] apk) throws IOException {
		this(port, apk, null);
	}

	/** With a PKCS12 key store (password "changeit"), it speaks HTTPS. */
	public GameServer(int port, byte[] apk, String keyStore) throws IOException {
		mApk = apk;
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (keyStore == null) {
			mServer = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
			mServer = https;
		}
		mServer.createContext("/api/callback/uc/getuid.php", this::uid);
		mServer.createContext("/daapi.php", this::apkUrl);
		mServer.createContext(APK_PATH, this::apk);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	/** Bytes that stand for an APK where none is named. */
	public static byte[] makeApk(int size) {
		byte[] apk = new byte[size];
		for (int i = 0; i < size; i++) {
			apk[i] = (byte) (i * 31 + i / 251);
		}
		return apk;
	}

	private static SSLContext tls(String keyStore) throws IOException {
		char[] password = "changeit".toCharArray();
		try (FileInputStream in = new FileInputStream(keyStore)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(managers.getKeyManagers(), null, null);
			return tls;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	private void uid(HttpExchange exchange) throws IOException {
		String sid = "";
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : form.split("&")) {
			if (field.startsWith("SID=")) {
				sid = URLDecoder.decode(field.substring(4), StandardCharsets.UTF_8);
			}
		}
		String uid = "-1";
		if (!sid.isEmpty()) {
			synchronized (mUids) {
				uid = mUids.computeIfAbsent(sid, s -> String.valueOf(100001 + mUids.size()));
			}
		}
		send(exchange, 200, (uid + GAP).getBytes(StandardCharsets.UTF_8));
	}

	private void apkUrl(HttpExchange exchange) throws IOException {
		String scheme = mServer instanceof HttpsServer ? "https://" : "http://";
		String url = scheme + exchange.getRequestHeaders().getFirst("Host") + APK_PATH;
		send(exchange, 200, (url + GAP).getBytes(StandardCharsets.UTF_8));
	}

	private void apk(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.startsWith("bytes=")) {
			from = Math.min(Integer.parseInt(range.substring(6, range.indexOf('-'))), mApk.length);
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + from + "-" + (mApk.length - 1) + "/" + mApk.length);
		}
		exchange.sendResponseHeaders(range == null ? 200 : 206, mApk.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int at = from; at < mApk.length; at += PIECE) {
				out.write(mApk, at, Math.min(PIECE, mApk.length - at));
				out.flush();
				Thread.sleep(25);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		byte[] apk = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : makeApk(256 * 1024);
		new GameServer(port, apk);
		System.out.println("game server on 127.0.0.1:" + port + ", APK of " + apk.length + " bytes");
	}
}
