/*
 * One HttpServer context sends every request to handle, which merges the OAuth Authorization
 * header fields, query and form-body parameters into one map and then picks the reply by path. A
 * request token moves from issued to authorized to exchanged for an access token, and that token
 * then names the caller of the API calls.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the Twitter API server, which can't be reached here. It answers what twitter4j 4.0.7 asks for the
 * calls that the Twitter plug-in makes: the OAuth sign-in (request token, the browser's authorize page, access token),
 * verify_credentials, statuses/update and friendships/show, with its state in memory. It checks no OAuth signature.
 * The authorize page signs in the user that its screen_name parameter names; without one the user denies.
 * Start: java stubs/twitter/stub/TwitterApiServer.java PORT [FOLLOWER:FOLLOWED ...]
 */
public class TwitterApiServer {
	/** Each posted status, as "screen_name: text". */
	public final List<String> statuses = new CopyOnWriteArrayList<>();
	private final Set<String> follows;
	/** Request token to {callback, verifier, screen name}. */
	private final Map<String, String[]> requestTokens = new HashMap<>();
	/** Access token to screen name. */
	private final Map<String, String> users = new HashMap<>();
	private final Map<String, Long> ids = new HashMap<>();
	private final HttpServer server;

	public TwitterApiServer(int port, String... follows) throws IOException {
		this.follows = Set.of(follows);
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new TwitterApiServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Twitter API stand-in on http://localhost:" + args[0]);
	}

	public void stop() {
		server.stop(0);
	}

	private static void params(String query, Map<String, String> into) {
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.contains("="))
				into.put(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, UTF_8);
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private long id(String name) {
		// Ids count up from 1000 in the order names are first seen, so the first user is 1000,
		// unlike Twitter, whose ids are not sequential.
		return ids.computeIfAbsent(name, n -> 1000L + ids.size());
	}

	private String user(String name) {
		return "{\"id\":" + id(name) + ",\"screen_name\":\"" + name + "\"}";
	}

	private String side(String name, String other) {
		return user(name).replace("}", ",\"following\":" + follows.contains(name + ":" + other)
				+ ",\"followed_by\":" + follows.contains(other + ":" + name) + "}");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<>();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization == null ? "" : authorization);
		while (m.find())
			p.put(m.group(1), decode(m.group(2)));
		params(exchange.getRequestURI().getRawQuery(), p);
		params(new String(exchange.getRequestBody().readAllBytes(), UTF_8), p);
		String path = exchange.getRequestURI().getPath(), token = p.get("oauth_token"), name = users.get(token);
		String[] request = requestTokens.get(token);
		int code = 200;
		String body = "";
		if (path.equals("/oauth/request_token")) {
			token = random();
			requestTokens.put(token, new String[] {p.get("oauth_callback"), null, null});
			body = "oauth_token=" + token + "&oauth_token_secret=" + random() + "&oauth_callback_confirmed=true";
		} else if (path.equals("/oauth/authorize") && request != null) {
			String callback = request[0] + (request[0].contains("?") ? "&" : "?");
			if (p.containsKey("screen_name")) {
				request[1] = random();
				request[2] = p.get("screen_name");
				callback += "oauth_token=" + token + "&oauth_verifier=" + request[1];
			} else {
				requestTokens.remove(token);
				callback += "denied=" + token;
			}
			exchange.getResponseHeaders().set("Location", callback);
			code = 302;
		} else if (path.equals("/oauth/access_token") && request != null && request[1] != null
				&& request[1].equals(p.get("oauth_verifier"))) {
			requestTokens.remove(token);
			String access = id(request[2]) + "-" + random();
			users.put(access, request[2]);
			body = "oauth_token=" + access + "&oauth_token_secret=" + random() + "&user_id=" + id(request[2])
					+ "&screen_name=" + request[2];
		} else if (name == null) {
			code = 401;
			body = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
		} else if (path.endsWith("/account/verify_credentials.json")) {
			body = user(name);
		} else if (path.endsWith("/statuses/update.json")) {
			statuses.add(name + ": " + p.get("status"));
			System.out.println("Twitter API stand-in: " + name + " posted: " + p.get("status"));
			body = "{\"id\":" + statuses.size() + ",\"user\":" + user(name) + "}";
		} else if (path.endsWith("/friendships/show.json")) {
			String source = p.get("source_screen_name"), target = p.get("target_screen_name");
			body = "{\"relationship\":{\"source\":" + side(source, target) + ",\"target\":" + side(target, source) + "}}";
		} else {
			code = 404;
			body = "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}";
		}
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
