/*
 * Builds java.net.http requests for three Google calls: exchanging a refresh token for an access
 * token, translating text, and listing supported languages. A static factory fixes the request
 * kind, and chained setters fill mutable fields. build() then turns those fields into an
 * HttpRequest, serializing a Request object to JSON with Gson for the two POST kinds. The token
 * kind and the other two kinds target different base URLs, both overridable through system
 * properties. The translation and language kinds put the token and token type from the
 * access-token call into their Authorization header.
 */
package com.e1c.langtool.google;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;

public class GoogleQueryBuilder {

    public static enum BuilderType {TRANSLATION, GETTING_SUPPORTED_LANGS, ACCESS_TOKEN}
    
    private static final String GRANT_TYPE = "refresh_token";
    /**
     * build() uses only the scheme, host and port of these base URLs; any path they contain is
     * replaced by the request path.
     */
    private static final String API_URL = System.getProperty("google.translate.apiUrl", "https://translation.googleapis.com/"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final String API_OAUTH_URL = System.getProperty("google.translate.oauthUrl", "https://oauth2.googleapis.com/"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final String APPLICATION_JSON = "application/json";
    private static final String API_VERSION = "v3"; 
    private static final String PATH_PARAMETR_PREFIX_PROJECT = "projects";
    private static final String PATH_PARAMETR_PREFIX_LOCATION = "locations"; 
    private static final String TRANSLATION_PATH = ":translateText"; 
    private static final String TOKEN_PATH = "/token"; 
    private static final String GETTING_LANGS_PATH = "/supportedLanguages";
    private static final String MIME_TYPE = "text/plain"; //$NON-NLS-1$
    
    /**
     * Per-request response timeout applied to every built request, separate from any client
     * connect timeout.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(3);
    private static final String PARAM_DISPLAY_LANGUAGE_CODE = "displayLanguageCode"; //$NON-NLS-1$
    
    private final Gson gson;
    private final BuilderType builderType;
    
    private String tokenType;
    protected String tokenText;
    protected String projectID;
    protected String location;
    protected String clientID;
    protected String clientSecret;
    protected String sourceLocale;
    protected String targetLocale;
    protected String model;
    
    /**
     * Collects texts in call order; build() hands this same list to the request, so the JSON
     * contents array keeps that order and keeps duplicates.
     */
    protected List<String> texts = new LinkedList<>();
    
    public static GoogleQueryBuilder createTranslationQuery() {
    	return new GoogleQueryBuilder(BuilderType.TRANSLATION);
    }
    
    public static GoogleQueryBuilder createGettingSupportedLanguagesQuery() {
    	return new GoogleQueryBuilder(BuilderType.GETTING_SUPPORTED_LANGS);
    }
    
    public static GoogleQueryBuilder createAccessTokenQuery() {
    	return new GoogleQueryBuilder(BuilderType.ACCESS_TOKEN);
    }

    /**
     * The kind is final, so a builder produces one kind of request for its whole life; each
     * builder has its own Gson instance.
     */
    protected GoogleQueryBuilder (BuilderType builderType) {
    	this.builderType = builderType;
    	gson = new Gson();
    }
    
    public GoogleQueryBuilder token (String token) {
    	this.tokenText = token;
    	return this;
    }
    
    public GoogleQueryBuilder tokenType (String tokenType) {
    	this.tokenType = tokenType;
    	return this;
    }
    
    public GoogleQueryBuilder clientID (String clientID) {
    	this.clientID = clientID;
    	return this;
    }
    
    public GoogleQueryBuilder clientSecret (String clientSecret) {
    	this.clientSecret = clientSecret;
    	return this;
    }
    
    public GoogleQueryBuilder projectID (String projectID) {
    	this.projectID = projectID;
    	return this;
    }

    public GoogleQueryBuilder location (String location) {
    	this.location = location;
    	return this;
    }
    
    public GoogleQueryBuilder model (String model) {
    	this.model = model;
    	return this;
    }
    
    public GoogleQueryBuilder language (String sourceLocale, String targetLocale) {
    	this.sourceLocale = sourceLocale;
    	this.targetLocale = targetLocale;
    	return this;
    }
    
    /**
     * Appends rather than replaces: calling text twice yields two entries in contents.
     */
    public GoogleQueryBuilder text (String text) {
    	this.texts.add(text);
    	return this;
    }
    
    /**
     * Branches on the builder kind. The access-token kind posts credentials to the OAuth URL, the
     * translation kind posts texts with an Authorization header, and the languages kind sends a
     * GET with that header.
     */
    public HttpRequest build() {
    	Request request = new Request();
    	URIBuilder uriBuilder = null;
    	URI uri = null;
    	// Resource path shared by the translation and language calls; for example, projectID p and
    	// location global give v3/projects/p/locations/global. The access-token branch ignores it.
    	String path = API_VERSION + "/" + PATH_PARAMETR_PREFIX_PROJECT + "/" +
    			projectID + "/" + PATH_PARAMETR_PREFIX_LOCATION + "/" + location;
    			
    	// Every kind carries a JSON Content-Type, the 3 second timeout and forced HTTP/1.1,
    	// including the bodyless GET.
    	HttpRequest.Builder builder = HttpRequest.newBuilder()
                .header("Content-Type", APPLICATION_JSON) //$NON-NLS-1$
                .timeout(REQUEST_TIMEOUT)
                .version(HttpClient.Version.HTTP_1_1);

    	 if (builderType == BuilderType.ACCESS_TOKEN) {
    		 uri = URI.create(API_OAUTH_URL);
    		 uriBuilder = new URIBuilder();
    		 // URI.getPort returns -1 when the base URL has no explicit port, which URIBuilder
    		 // treats as no port, so the default port for the scheme applies.
    		 uriBuilder.setHost(uri.getHost()).setPort(uri.getPort()).setScheme(uri.getScheme());
    		 uriBuilder.setPath(TOKEN_PATH);
    		 request.setMimeType(MIME_TYPE);
             request.setClientId(clientID);
             request.setClientSecret(clientSecret);
             request.setRefreshToken(tokenText);
             request.setGrantType(GRANT_TYPE);
             
	    	 try {
	             // If the URI cannot be built, the exception is only logged and the builder keeps
	             // no URI, so HttpRequest.Builder.build() then fails with IllegalStateException.
	             builder.uri(uriBuilder.build());
	         } catch (URISyntaxException e) {
	             // Ignore
	             CorePlugin.logError(e);
	         }
	    	 // Gson skips null fields by default, so this body holds only the credential fields
	    	 // set above that are non-null.
	    	 String requestBody = gson.toJson(request);
	    	 return builder.POST(HttpRequest.BodyPublishers.ofString(requestBody)).build();
    	 } else {
    		 // The value is tokenType, a space and the token, for example Bearer abc; an unset
    		 // field is concatenated as the text null.
    		 builder.header("Authorization", tokenType + " " + tokenText);
    		 uri = URI.create(API_URL);
    		 uriBuilder = new URIBuilder();
    		 uriBuilder.setHost(uri.getHost()).setPort(uri.getPort()).setScheme(uri.getScheme());
    		 if (builderType == BuilderType.TRANSLATION) { 
    			 request.setMimeType(MIME_TYPE);
	             request.setSourceLanguageCode(sourceLocale);
	             request.setTargetLanguageCode(targetLocale);
	             request.setContents(texts);
    			 uriBuilder.setPath(path + TRANSLATION_PATH);
    			 
	    	     try {
	    	             builder.uri(uriBuilder.build());
	    	         } catch (URISyntaxException e) {
	    	             // Ignore
	    	             CorePlugin.logError(e);
	    	         }
	    	     	 // The body carries mimeType, sourceLanguageCode, targetLanguageCode and
	    	     	 // contents, and is posted to the path ending in :translateText.
	    	     	 String requestBody = gson.toJson(request);
	    	    	 return builder.POST(HttpRequest.BodyPublishers.ofString(requestBody)).build();
    		 } else {
    			 uriBuilder.setPath(path + GETTING_LANGS_PATH);
    			 // Adds displayLanguageCode=en to the query string, giving a URL such as
    			 // .../locations/global/supportedLanguages?displayLanguageCode=en.
    			 uriBuilder.addParameter(PARAM_DISPLAY_LANGUAGE_CODE, "en");
	    	     try {
	    	             builder.uri(uriBuilder.build());
	    	         } catch (URISyntaxException e) {
	    	             // Ignore
	    	             CorePlugin.logError(e);
	    	         }
	    	     return builder.GET().build();
    		 }
    	 }	 
    }
    
    /**
     * JSON body shared by the token and translation calls; Gson serializes by field name, so each
     * field name is the JSON key, and fields left null are omitted.
     */
    public static class Request {
        private String sourceLanguageCode;
        private String targetLanguageCode;
        private String mimeType;
        private List<String> contents;
        private String model;
        private GlossaryConfig glossaryConfig;
        private String clientId;
        private String clientSecret;
        private String refreshToken;
        private String grantType;
        	

		public String getSourceLanguageCode() {
			return sourceLanguageCode;
		}

		public void setSourceLanguageCode(String sourceLanguageCode) {
			this.sourceLanguageCode = sourceLanguageCode;
		}

		public String getTargetLanguageCode() {
			return targetLanguageCode;
		}

		public void setTargetLanguageCode(String targetLanguageCode) {
			this.targetLanguageCode = targetLanguageCode;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		public List<String> getContents() {
			return contents;
		}

		public void setContents(List<String> contents) {
			this.contents = contents;
		}

		public String getModel() {
			return model;
		}

		public void setModel(String model) {
			this.model = model;
		}

		public GlossaryConfig getGlossaryConfig() {
			return glossaryConfig;
		}

		public void setGlossaryConfig(GlossaryConfig glossaryConfig) {
			this.glossaryConfig = glossaryConfig;
		}

		public String getClientId() {
			return clientId;
		}

		public void setClientId(String clientId) {
			this.clientId = clientId;
		}

		public String getClientSecret() {
			return clientSecret;
		}

		public void setClientSecret(String clientSecret) {
			this.clientSecret = clientSecret;
		}

		public String getRefreshToken() {
			return refreshToken;
		}

		public void setRefreshToken(String refreshToken) {
			this.refreshToken = refreshToken;
		}

		public String getGrantType() {
			return grantType;
		}

		public void setGrantType(String grantType) {
			this.grantType = grantType;
		}
    }
    
    /**
     * Nested body types for a glossary; Gson emits glossaryConfig only when setGlossaryConfig was
     * given a non-null value.
     */
    public static class GlossaryConfig {
        private GlossaryData glossaryData;

		public GlossaryData getGlossaryData() {
			return glossaryData;
		}

		public void setGlossaryData(GlossaryData glossaryData) {
			this.glossaryData = glossaryData;
		}
    }
    
    public static class GlossaryData {
        private List<LanguageCodePair> languagePair;

		/**
		 * The accessors are named for glossary pairs, but Gson reads the field, so the JSON key is
		 * languagePair.
		 */
		public List<LanguageCodePair> getGlossaryPairs() {
			return languagePair;
		}

		public void setGlossaryPairs(List<LanguageCodePair> glossaryPairs) {
			this.languagePair = glossaryPairs;
		}
    }
    
    public static class LanguageCodePair {

        private String sourceLanguageCode;
        private String targetLanguageCode;

		public String getSourceLanguageCode() {
			return sourceLanguageCode;
		}

		public void setSourceLanguageCode(String sourceLanguageCode) {
			this.sourceLanguageCode = sourceLanguageCode;
		}

		public String getTargetLanguageCode() {
			return targetLanguageCode;
		}

		public void setTargetLanguageCode(String targetLanguageCode) {
			this.targetLanguageCode = targetLanguageCode;
		}
    }
    
	public BuilderType getBuilderType() {
		return builderType;
	}

}
