/*
 * Implements the external translation provider on top of the Google translation API, reading
 * project, location, model and OAuth client settings from an Eclipse instance preference node.
 * Each public operation that talks to the service first exchanges the stored refresh token for a
 * fresh access token. It then builds the request with GoogleQueryBuilder, sends it through
 * safeExec, maps error statuses in handleResponse and parses the JSON body with Gson into the
 * nested response classes. One HttpClient, Gson instance and rate limiter are shared by all calls
 * on an instance, and the supported language codes are cached after the first successful fetch.
 */
package com.e1c.langtool.google;

import com.e1c.langtool.external.ExternalApiAccessLimit;
import com.e1c.langtool.external.IExternalTranslationProvider;
import com.e1c.langtool.external.InvalidAccessKeyException;
import com.e1c.langtool.external.InvalidLanguagesException;
import com.e1c.langtool.external.ServiceUnavailableException;
import com.e1c.langtool.external.TranslationServiceException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

public class GoogleTranslateProvider implements IExternalTranslationProvider {
	public final static String PROVIDER_ID = "com.e1c.langtool.google.googleTranslateProvider"; //$NON-NLS-1$
	/**
	 * Connect timeout in milliseconds, that is 5 seconds; each request also has its own 3 second
	 * response timeout from the builder.
	 */
	private static final int CONNECTION_TIMEOUT = 5_000;
	private final static String TAG = Messages.GoogleTranslateProvider_ServiceNameTag;
	private static final int CODE_OK = 200;
	/**
	 * Limits handed to the shared limiter: 6000 API calls and 6 000 000 characters, each per
	 * one-minute window.
	 */
	private static final int ACCESS_API_PER_MINUTE = 6_000;
	private static final int SYMBOLS_PER_MINUTE = 6_000_000;
	
	/**
	 * Instance-scope preference node; each getter below reads it on every call and falls back to
	 * the system-property defaults.
	 */
	private Preferences preferences = InstanceScope.INSTANCE.getNode("com.e1c.langtool.google"); //$NON-NLS-1$
	protected final HttpClient client = createClient();
	private final Gson gson = new Gson();
	private final ExternalApiAccessLimit limits = new ExternalApiAccessLimit(Duration.ofMinutes(1), ACCESS_API_PER_MINUTE, Duration.ofMinutes(1), SYMBOLS_PER_MINUTE);
	
	/**
	 * Called from a field initializer, so an override runs before a subclass's own fields are
	 * initialized; the client uses the default JVM proxy selector.
	 */
	protected HttpClient createClient() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(CONNECTION_TIMEOUT))
                .proxy(ProxySelector.getDefault())
                .build();
    }
	
	protected GoogleQueryBuilder createTranslationQuery() {
		return GoogleQueryBuilder.createTranslationQuery();
	}
	
	private String getRefreshTokenText() {
		return preferences.get(GooglePreferenceConstants.PREF_TOKEN, GooglePreferenceConstants.DEFAULT_TOKEN);
	}
	
	/**
	 * Runs a full token exchange on every call with no caching, so each translation or language
	 * fetch costs two HTTP calls and two access-limit checks. A null result is possible when Gson
	 * parses an empty body.
	 */
	private AccessTokenEntity getToken() {
        String projectID = getProjectID();
        String clientID = getClientID();
        String clientSecret = getClientSecret(); 
        String refToken = getRefreshTokenText();
        
        HttpRequest request = createAccessTokenQuery()
        		.projectID(projectID)
                .clientID(clientID)
                .clientSecret(clientSecret)
        		.token(refToken)
                .build();
        
        // The status is checked before parsing, so a non-200 reply throws instead of yielding a
        // token.
        HttpResponse<String> response = safeExec(request);
        handleResponse(response);

        return gson.fromJson(response.body(), AccessTokenEntity.class);
    }
	
	private String getProjectID() {
		return preferences.get(GooglePreferenceConstants.PREF_PROJECT, GooglePreferenceConstants.DEFAULT_PROJECT);
	}

	private String getLocation() {
		return preferences.get(GooglePreferenceConstants.PREF_LOCATION, GooglePreferenceConstants.DEFAULT_LOCATION);
	}
	
	private String getModel() {
		return preferences.get(GooglePreferenceConstants.PREF_MODEL, GooglePreferenceConstants.DEFAULT_MODEL);
	}
	
	private String getClientID() {
		return preferences.get(GooglePreferenceConstants.PREF_CLIENT_ID, GooglePreferenceConstants.DEFAULT_CLIENT_ID);
	}
	
	private String getClientSecret() {
		return preferences.get(GooglePreferenceConstants.PREF_CLIENT_SECRET, GooglePreferenceConstants.DEFAULT_CLIENT_SECRET);
	}
	
	@Override
	public String getTranslationItemImageName() {
		return "icons/obj16/google.png"; //$NON-NLS-1$
	}
	
	/**
	 * Null text throws; blank text, such as three spaces, returns a one-element list holding the
	 * same text without any network call.
	 */
	@Override
	public List<String> translate(String text, String sourceLocale, String targetLocale) {
		if (text == null) {
			throw new IllegalArgumentException("The given text must be not null"); //$NON-NLS-1$
		}
        if (text.trim().length() == 0) {
            return Arrays.asList(text);
        }
		AccessTokenEntity tokenAccess = getToken();
		String tokenText = "";
		String tokenType = "";
		// A null token leaves the token and type empty, so the Authorization header value becomes
		// a single space.
		if (tokenAccess != null) {
			tokenText = tokenAccess.getAccessToken();
			tokenType = tokenAccess.getTokenType();
		}
		String projectID = getProjectID();
		String model = getModel();

		String location = getLocation();
		HttpRequest request = createTranslationQuery()
		                        .projectID(projectID)
		                        .location(location)
		                        .token(tokenText)
		                        .tokenType(tokenType)
		                        .language(sourceLocale, targetLocale)
		                        .text(text)
		                        .model(model)
		                        .build();

		HttpResponse<String> response = safeExec(request);
		handleResponse(response);

		TranslateTextResponse translation = gson.fromJson(response.body(), TranslateTextResponse.class);
		// An empty translations array becomes a list with one empty string; otherwise there is one
		// result per returned translation, in response order.
		if (translation.getTranslations().isEmpty()) {
			return Arrays.asList("");
		}
		return translation.getTranslations().stream().map(Translation::getText).collect(Collectors.toList());
	}

	/**
	 * Every send first passes through the shared access-limit check. Transport failures are
	 * rethrown as the provider's exception types: IOException as ServiceUnavailableException, and
	 * IllegalArgumentException or interruption as TranslationServiceException.
	 */
	private HttpResponse<String> safeExec(HttpRequest request) {
		try {
			limits.checkOrWaitAccessApiLimits();
			return client.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException ex) {
			throw new ServiceUnavailableException(ex);
		} catch (IllegalArgumentException ex) {
			throw new TranslationServiceException(ex);
		} catch (InterruptedException ex) {
			throw new TranslationServiceException(ex);
		}
	}
	
	/**
	 * Gson maps the translations and glossaryTranslations JSON arrays by field name; a missing
	 * array stays null.
	 */
	public static class TranslateTextResponse {
		private List<Translation> translations;
		private List<Translation> glossaryTranslations;

		public List<Translation> getTranslations() {
			return translations;
		}

		public void setTranslations(List<Translation> translations) {
			this.translations = translations;
		}

		public List<Translation> getGlossaryTranslations() {
			return glossaryTranslations;
		}

		public void setGlossaryTranslations(List<Translation> glossaryTranslations) {
			this.glossaryTranslations = glossaryTranslations;
		}
	}
	
	/**
	 * The JSON key is translatedText, the field name, even though the accessors are getText and
	 * setText.
	 */
	public static class Translation {
		private String translatedText;
		private String model;
		private String detectedLanguageCode;
		private List<TranslateTextGlossaryConfig> glossaryConfig;
		
		public String getText() {
			return translatedText;
		}

		public void setText(String text) {
			this.translatedText = text;
		}

		public String getDetectedLanguageCode() {
			return detectedLanguageCode;
		}

		public void setDetectedLanguageCode(String detectedLanguageCode) {
			this.detectedLanguageCode = detectedLanguageCode;
		}

		public String getModel() {
			return model;
		}

		public void setModel(String model) {
			this.model = model;
		}

		public List<TranslateTextGlossaryConfig> getGlossaryConfig() {
			return glossaryConfig;
		}

		public void setGlossaryConfig(List<TranslateTextGlossaryConfig> glossaryConfig) {
			this.glossaryConfig = glossaryConfig;
		}
		
	}

	public static class TranslateTextGlossaryConfig {
		private String glossary;
		private Boolean ignoreCase;
		
		public String getGlossary() {
			return glossary;
		}

		public void setGlossary(String glossary) {
			this.glossary = glossary;
		}

		public Boolean getIgnoreCase() {
			return ignoreCase;
		}

		public void setIgnoreCase(Boolean ignoreCase) {
			this.ignoreCase = ignoreCase;
		}
	}
	
	/**
	 * The token is fetched before the texts are checked, so a null text throws only after a token
	 * request. The request is built first. Then the symbol limit is applied to the total length,
	 * for example texts ab and cde give 5. Last, safeExec applies the call limit.
	 */
	@Override
	public Map<String, List<String>> translate(List<String> texts, String sourceLocale, String targetLocale) {
		AccessTokenEntity tokenAccess = getToken();
		String tokenText = tokenAccess.getAccessToken();
		String tokenType = tokenAccess.getTokenType();
		String projectID = getProjectID();
		String model = getModel();

		String location = getLocation();
		GoogleQueryBuilder queryBuilder = createTranslationQuery()
                .projectID(projectID)
                .location(location)
                .token(tokenText)
                .tokenType(tokenType)
                .language(sourceLocale, targetLocale)
                .model(model);
		
		for(String text : texts) {
			if (text == null) {
				throw new IllegalArgumentException("The given text must be not null"); //$NON-NLS-1$
			}
            queryBuilder.text(text);
		}
		
		HttpRequest request = queryBuilder.build();
		
		// String::length counts UTF-16 chars, so a character outside the Basic Multilingual Plane
		// counts as 2.
		int total = texts.stream().collect(Collectors.summingInt(String::length));
		
		limits.checkOrWaitSymbolLimits(total);

		HttpResponse<String> response = safeExec(request);
		handleResponse(response);
		
		TranslateTextResponse entity = gson.fromJson(response.body(), TranslateTextResponse.class);
		return toResultTranslationMap(texts, entity);		
	}

	/**
	 * Pairs texts with translations by position, so the reply must keep request order. Fewer
	 * translations than texts makes next() throw NoSuchElementException, and a repeated text keeps
	 * only the translation of its last occurrence.
	 */
	private Map<String, List<String>> toResultTranslationMap(List<String> texts, TranslateTextResponse entity) {
		Map<String, List<String>> res = new HashMap<>(); 
		Iterator<Translation> resIt = entity.getTranslations().iterator();
		for (String text : texts) {
			res.put(text, Arrays.asList(resIt.next().getText()));
		}
		return res;
	}
	
	/**
	 * Written once under the instance lock and read without it; volatile makes the published set
	 * visible to other threads.
	 */
	private volatile Set<String> supportedLangs;

	@Override
	public Set<String> getLanguageCodes() {
		// Double-checked locking: only the first caller fetches. If the fetch throws, the field
		// stays null and the next call retries. The set holds the TreeMap's keys, so the codes are
		// sorted.
		Set<String> result = this.supportedLangs;
		if (result == null) {
			synchronized (this) {
				result = this.supportedLangs;
				if (result == null) {
					this.supportedLangs = result = Collections.unmodifiableSet(getSupportedLanguages().keySet());
				}
			}
		}
		return result;
	}
	
	protected GoogleQueryBuilder createGettingSupportedLanguagesQuery() {
		return GoogleQueryBuilder.createGettingSupportedLanguagesQuery();
	}
	
	protected GoogleQueryBuilder createAccessTokenQuery() {
		return GoogleQueryBuilder.createAccessTokenQuery();
	}
	
	/**
	 * Gson target for the supported-languages reply; languages stays null when the key is absent,
	 * which getSupportedLanguages treats as no languages.
	 */
	public static class SupportedLanguages {
		private List<SupportedLanguage> languages;

		public List<SupportedLanguage> getLanguages() {
			return languages;
		}

		public void setLanguages(List<SupportedLanguage> languages) {
			this.languages = languages;
		}
		
	}
	
	/**
	 * The snake_case field names match the OAuth token reply keys access_token, expires_in, scope
	 * and token_type, which Gson binds by field name.
	 */
	public static class AccessTokenEntity {
		private String access_token;
		private String expires_in;
		private String scope;
		private String token_type;
		
		public String getAccessToken() {
			return access_token;
		}

		public void setAccessToken(String accessToken) {
			this.access_token = accessToken;
		}

		public String getExpiresIn() {
			return expires_in;
		}

		public void setExpiresIn(String expiresIn) {
			this.expires_in = expiresIn;
		}

		public String getScope() {
			return scope;
		}

		public void setScope(String scope) {
			this.scope = scope;
		}

		public String getTokenType() {
			return token_type;
		}

		public void setTokenType(String tokenType) {
			this.token_type = tokenType;
		}	
		
	}
	
	/**
	 * Boolean wrappers let absent flags stay null instead of defaulting to false.
	 */
	public static class SupportedLanguage {
		private String languageCode;
		private Boolean supportSource;
		private Boolean supportTarget;
		private String displayName;
		
		public String getLanguageCode() {
			return languageCode;
		}

		public void setLanguageCode(String languageCode) {
			this.languageCode = languageCode;
		}

		public Boolean getSupportSource() {
			return supportSource;
		}

		public void setSupportSource(Boolean supportSource) {
			this.supportSource = supportSource;
		}

		public Boolean getSupportTarget() {
			return supportTarget;
		}

		public void setSupportTarget(Boolean supportTarget) {
			this.supportTarget = supportTarget;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}	
	}

	
	/**
	 * Returns a map from code to display name, sorted by code. A duplicate code keeps the last
	 * display name, and a null code becomes the key null through String.valueOf.
	 */
	private Map<String, String> getSupportedLanguages () {
	    AccessTokenEntity tokenAccess = getToken();
	    String tokenText = tokenAccess.getAccessToken();
	    String tokenType = tokenAccess.getTokenType();
	    String projectID = getProjectID();
	    String location = getLocation();
	    HttpRequest request = createGettingSupportedLanguagesQuery()
        		.projectID(projectID)
        		.location(location)
        		.token(tokenText)
        		.tokenType(tokenType)
                .build();
	    
		HttpResponse<String> response = safeExec(request);
		handleResponse(response);
		
		SupportedLanguages entity = gson.fromJson(response.body(), SupportedLanguages.class);
		Map<String, String> languages = new TreeMap<>();
		if (entity.getLanguages() != null) {
			for(SupportedLanguage lang : entity.getLanguages()) {
				languages.put(String.valueOf(lang.getLanguageCode()), lang.getDisplayName());
			}
			return languages;
		} else {
			return languages;
		}
	}
	
	/**
	 * Maps status codes to exceptions: 501 to InvalidLanguagesException; 400, 401 and 404 to
	 * InvalidAccessKeyException; and any other code but 200, including other 2xx codes, to
	 * TranslationServiceException.
	 */
	private void handleResponse (HttpResponse<String> response) {
		if (response.statusCode() == 501) {
            throw new InvalidLanguagesException(getExceptionMsg(Messages.GoogleTranslateProvider_501ErrorMsg, 501));
        } else if (response.statusCode() == 400) {
            throw new InvalidAccessKeyException(getExceptionMsg(Messages.GoogleTranslateProvider_400ErrorMsg, 400));
        } else if (response.statusCode() == 401) {
        	throw new InvalidAccessKeyException(getExceptionMsg(Messages.GoogleTranslateProvider_401ErrorMsg, 401));
        } else if (response.statusCode() == 404) {
            throw new InvalidAccessKeyException(getExceptionMsg(Messages.GoogleTranslateProvider_404ErrorMsg, 404));
        } else if (response.statusCode() != CODE_OK) {
        	throw new TranslationServiceException(getExceptionMsg(Messages.GoogleTranslateProvider_UnknowErrorMsg, response.statusCode()));
        }
	}
	
	/**
	 * Formats as tag, message and code; for example, tag T, message M and code 404 give T M (404).
	 */
	private String getExceptionMsg(String msg, int code) {
		return String.format("%s %s (%d)", TAG, msg, code); //$NON-NLS-1$
	}
	
	/**
	 * Ignores targetLocale and fetches the list anew on each call, unlike getLanguageCodes, which
	 * caches only the codes.
	 */
	@Override
	public Map<String, String> getLanguages(String targetLocale) {
		return getSupportedLanguages();
	}

}
