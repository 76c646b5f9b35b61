// Stand-in for the Kewego video API (api.kewego.com), which can't be had here. It answers the two
// calls the video component makes: app/getToken gives an app token, iphone/getStreamURL gives,
// for a valid token, the stream of a video it serves, and otherwise an error; stream/<sig>.avi
// serves that video.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class KewegoServer {
	/** The videos it serves, by signature. */
	public static final Set<String> VIDEOS = Collections.singleton("iCityTour42");

	private final HttpServer server;
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

	public KewegoServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app/getToken/", exchange -> {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			send(exchange, 200, "{\"kewego_response\": {\"message\": {\"appToken\": \"" + token + "\"}}}");
		});
		server.createContext("/iphone/getStreamURL/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String token = parameter(query, "appToken"), sig = parameter(query, "sig");
			// An error comes with status 200, in a kewego_response that holds it and no message:
			// the form the video component reads.
			if (!tokens.contains(token))
				send(exchange, 200, "{\"kewego_response\": {\"error\": \"invalid appToken\"}}");
			else if (!VIDEOS.contains(sig))
				send(exchange, 200, "{\"kewego_response\": {\"error\": \"unknown video\"}}");
			else
				send(exchange, 200, "{\"kewego_response\": {\"message\": {\"videoStream\": \"http://api.kewego.com/stream/" + sig + ".avi\"}}}");
		});
		server.createContext("/stream/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/stream/".length());
			if (name.endsWith(".avi") && VIDEOS.contains(name.substring(0, name.length() - 4))) {
				byte[] video = SampleIssues.avi();
				exchange.sendResponseHeaders(200, video.length);
				exchange.getResponseBody().write(video);
				exchange.close();
			} else
				send(exchange, 404, "");
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static String parameter(String query, String name) {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return pair.substring(name.length() + 1);
		return null;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
