// Stand-in for Google's OAuth token endpoint and Cloud Translation v3 on this machine: it answers the
// requests GoogleQueryBuilder sends, translating word by word through stubs/dictionary.tsv.
package stubs;

import com.e1c.langtool.google.GooglePreferenceConstants;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleTranslationServer {
	private static final Pattern WORD = Pattern.compile("\\p{L}+"); //$NON-NLS-1$
	private static final Pattern PROJECT_PATH = Pattern.compile("/v3/projects/([^/]+)/locations/[^/:]+(.*)"); //$NON-NLS-1$

	private final String clientId = GooglePreferenceConstants.DEFAULT_CLIENT_ID;
	private final String clientSecret = GooglePreferenceConstants.DEFAULT_CLIENT_SECRET;
	private final String refreshToken = GooglePreferenceConstants.DEFAULT_TOKEN;
	private final String projectID = GooglePreferenceConstants.DEFAULT_PROJECT;
	/**
	 * Tokens issued here stay valid for the life of the server, although the token answer reports
	 * expires_in 3599; a real Google access token stops working once that lifetime has passed.
	 */
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Gson gson = new Gson();
	private final List<String> languages;
	private final List<String[]> words = new ArrayList<>();
	private final HttpServer server;

	public GoogleTranslationServer(int port) throws IOException {
		List<String> rows = Files.readAllLines(Path.of("stubs", "dictionary.tsv")); //$NON-NLS-1$ //$NON-NLS-2$
		languages = Arrays.asList(rows.get(0).split("\t")); //$NON-NLS-1$
		rows.subList(1, rows.size()).forEach(row -> words.add(row.split("\t"))); //$NON-NLS-1$
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/token", this::token); //$NON-NLS-1$
		server.createContext("/v3/", this::api); //$NON-NLS-1$
		server.start();
	}

	public static void main(String[] args) throws IOException {
		GoogleTranslationServer server = new GoogleTranslationServer(Integer.parseInt(args[0]));
		System.out.println("Google stand-in listening on http://localhost:" + server.getPort() + "/"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void token(HttpExchange exchange) throws IOException {
		JsonObject request = body(exchange);
		if (clientId.equals(field(request, "clientId")) && clientSecret.equals(field(request, "clientSecret")) //$NON-NLS-1$ //$NON-NLS-2$
				&& refreshToken.equals(field(request, "refreshToken")) //$NON-NLS-1$
				&& "refresh_token".equals(field(request, "grantType"))) { //$NON-NLS-1$ //$NON-NLS-2$
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			send(exchange, 200, Map.of("access_token", token, "expires_in", 3599, //$NON-NLS-1$ //$NON-NLS-2$
					"scope", "https://www.googleapis.com/auth/cloud-translation", "token_type", "Bearer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else {
			send(exchange, 400, Map.of("error", "invalid_grant")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void api(HttpExchange exchange) throws IOException {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")); //$NON-NLS-1$
		Matcher path = PROJECT_PATH.matcher(exchange.getRequestURI().getPath());
		if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) { //$NON-NLS-1$
			error(exchange, 401, "UNAUTHENTICATED"); //$NON-NLS-1$
		} else if (!path.matches() || !projectID.equals(path.group(1))) {
			error(exchange, 404, "NOT_FOUND"); //$NON-NLS-1$
		} else if (path.group(2).equals(":translateText")) { //$NON-NLS-1$
			translate(exchange);
		} else if (path.group(2).equals("/supportedLanguages")) { //$NON-NLS-1$
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			Locale display = Locale.forLanguageTag(query.replaceFirst(".*displayLanguageCode=([^&]*).*", "$1")); //$NON-NLS-1$ //$NON-NLS-2$
			List<Map<String, Object>> list = new ArrayList<>();
			for (String code : languages) {
				list.add(Map.of("languageCode", code, "displayName", Locale.forLanguageTag(code).getDisplayName(display), //$NON-NLS-1$ //$NON-NLS-2$
						"supportSource", true, "supportTarget", true)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			send(exchange, 200, Map.of("languages", list)); //$NON-NLS-1$
		} else {
			error(exchange, 404, "NOT_FOUND"); //$NON-NLS-1$
		}
	}

	private void translate(HttpExchange exchange) throws IOException {
		JsonObject request = body(exchange);
		int source = languages.indexOf(field(request, "sourceLanguageCode")); //$NON-NLS-1$
		int target = languages.indexOf(field(request, "targetLanguageCode")); //$NON-NLS-1$
		if (source < 0 || target < 0) {
			error(exchange, 501, "UNIMPLEMENTED"); //$NON-NLS-1$
			return;
		}
		List<Map<String, String>> translations = new ArrayList<>();
		request.getAsJsonArray("contents").forEach(text -> //$NON-NLS-1$
			translations.add(Map.of("translatedText", translate(text.getAsString(), source, target)))); //$NON-NLS-1$
		send(exchange, 200, Map.of("translations", translations)); //$NON-NLS-1$
	}

	/**
	 * Unlike Google, which translates the whole text, this works word by word. Each run of letters
	 * is looked up, ignoring case, in the source-language column, and the first matching row
	 * supplies the target word. Unknown words stay as they are, and word order never changes.
	 */
	private String translate(String text, int source, int target) {
		return WORD.matcher(text).replaceAll(word -> Matcher.quoteReplacement(words.stream()
				.filter(row -> row[source].equalsIgnoreCase(word.group()))
				.map(row -> row[target]).findFirst().orElse(word.group())));
	}

	private JsonObject body(HttpExchange exchange) throws IOException {
		try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
			return gson.fromJson(reader, JsonObject.class);
		}
	}

	private static String field(JsonObject object, String name) {
		return object.has(name) ? object.get(name).getAsString() : null;
	}

	private void error(HttpExchange exchange, int code, String status) throws IOException {
		send(exchange, code, Map.of("error", Map.of("code", code, "status", status))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void send(HttpExchange exchange, int code, Object answer) throws IOException {
		byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
