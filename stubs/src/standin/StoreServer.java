// Stand-in for the store and content servers, which can't be had here. The store API
// (fetchAppContents.php, purchased.php, paymentValid.php, validate.php) answers from
// stubs/data/catalogue.json and the purchases it has recorded per device; the content server
// serves the files of its folder: /contents/<id>.png and <id>.mz, /publics/<id>_1.zip.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreServer implements HttpHandler {
	/** The app whose issues the catalogue holds; the store refuses any other (403). */
	public static final String APP_ID = "mozzoreader";
	private final HttpServer server;
	private final File folder;
	private final JSONArray catalogue;
	/** Purchases by device and content id: true once confirmed. */
	private final Map<String, Boolean> purchases = new ConcurrentHashMap<String, Boolean>();
	/** Speed of the content server in bytes per second, 0 for as fast as it goes. */
	public volatile int bytesPerSecond = 0;

	/**
	 * Serves the sample issues, written into folder, on 127.0.0.1 at port (0 for a free one).
	 */
	public StoreServer(File folder, int port) throws IOException, JSONException {
		this.folder = folder;
		catalogue = SampleIssues.writeCatalogue(folder);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public String store() {
		return base() + "store/";
	}

	public String contents() {
		return base() + "contents/";
	}

	public String publics() {
		return base() + "publics/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals("/store/fetchAppContents.php") && exchange.getRequestMethod().equals("POST")) {
				Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (!APP_ID.equals(form.get("AppID"))) {
					send(exchange, 403, new byte[0]);
					return;
				}
				String device = form.get("AndroidID") + "|" + form.get("TelephonyID") + "|" + form.get("WifiMAC") + "|" + form.get("HiddenSerialNo") + "|" + form.get("SerialNo");
				JSONArray answer = new JSONArray();
				for (int i = 0; i < catalogue.length(); i++) {
					JSONObject issue = new JSONObject(catalogue.getJSONObject(i).toString());
					Boolean confirmed = purchases.get(device + "|" + issue.getString("ContentID"));
					issue.put("Owned", confirmed != null ? "1" : "0");
					issue.put("Validated", confirmed == null || confirmed ? "1" : "0");
					answer.put(issue);
				}
				send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/store/purchased.php")) {
				if (!known(query.get("contentid")))
					send(exchange, 404, new byte[0]);
				else {
					// PayPal is out of reach, so its payments count as confirmed at once; a market
					// payment waits for validate.php.
					String key = device(query) + "|" + query.get("contentid");
					purchases.put(key, "PPL".equals(query.get("platform")) || Boolean.TRUE.equals(purchases.get(key)));
					send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.equals("/store/paymentValid.php")) {
				boolean confirmed = Boolean.TRUE.equals(purchases.get(device(query) + "|" + query.get("contentid")));
				send(exchange, 200, (confirmed ? "1" : "0").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/store/validate.php")) {
				if (!known(query.get("contentid")))
					send(exchange, 404, new byte[0]);
				else {
					purchases.put(device(query) + "|" + query.get("contentid"), true);
					send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith("/contents/") || path.startsWith("/publics/")) {
				File file = new File(folder, path.substring(path.indexOf('/', 1) + 1));
				boolean served = path.startsWith("/publics/") ? file.getName().endsWith("_1.zip") : !file.getName().endsWith("_1.zip");
				if (served && file.isFile() && file.getParentFile().equals(folder)) {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					for (int sent = 0; sent < body.length; sent += 4096) {
						out.write(body, sent, Math.min(4096, body.length - sent));
						if (bytesPerSecond > 0)
							pause(4096 * 1000L / bytesPerSecond);
					}
					out.close();
				}
				else
					send(exchange, 404, new byte[0]);
			} else
				send(exchange, 404, new byte[0]);
		} catch (JSONException e) {
			send(exchange, 500, new byte[0]);
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private boolean known(String contentId) throws JSONException {
		for (int i = 0; i < catalogue.length(); i++)
			if (catalogue.getJSONObject(i).getString("ContentID").equals(contentId))
				return true;
		return false;
	}

	private static String device(Map<String, String> query) {
		return query.get("androidid") + "|" + query.get("telephonyid") + "|" + query.get("wifimac") + "|" + query.get("hiddenserial") + "|" + query.get("serial");
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		return values;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Arguments: the folder to serve (default target/store) and the port (default: a free one).
	 */
	public static void main(String[] args) throws Exception {
		StoreServer server = new StoreServer(new File(args.length > 0 ? args[0] : "target/store"), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("FCCONTENTSTORE " + server.store());
		System.out.println("DOMAIN " + server.contents());
		System.out.println("DOMAINIA " + server.publics());
	}
}
