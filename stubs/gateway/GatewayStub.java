/*
 * A plain stand-in for the member gateway that FormRequestWithJSONResult posts to, which cannot be
 * had here. It is no gateway: a JDK HttpServer on 127.0.0.1 that answers each POST with a JSON
 * object computed from what it received: the path, each form field decoded (the "data" field
 * parsed back into an object), and the request's headers (names in lower case). Test code only.
 */
package gateway;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayStub {

	/** Starts the stand-in on 127.0.0.1 at the given port (0 for a free one). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
			String body = scanner.hasNext() ? scanner.next() : "";
			int status = 200;
			String reply;
			try {
				JSONObject form = new JSONObject();
				for (String pair : body.split("&")) {
					if (pair.isEmpty()) {
						continue;
					}
					int eq = pair.indexOf('=');
					String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
					String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
					form.put(key, key.equals("data") ? new JSONObject(value) : value);
				}
				JSONObject headers = new JSONObject();
				for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
					headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
				}
				reply = new JSONObject().put("path", exchange.getRequestURI().getPath())
						.put("form", form).put("headers", headers).toString();
			} catch (JSONException | RuntimeException e) {
				status = 400;
				reply = String.valueOf(e);
			}
			byte[] out = reply.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(status, out.length);
			try (OutputStream stream = exchange.getResponseBody()) {
				stream.write(out);
			}
		});
		server.start();
		return server;
	}
}
