package com.e1c.langtool.google;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.langtool.external.InvalidAccessKeyException;
import com.e1c.langtool.external.InvalidLanguagesException;
import com.e1c.langtool.external.ServiceUnavailableException;
import com.e1c.langtool.external.TranslationServiceException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.osgi.service.prefs.Preferences;

import stubs.GoogleTranslationServer;

class GoogleTranslateProviderTest {
	private static final Preferences PREFERENCES = InstanceScope.INSTANCE.getNode("com.e1c.langtool.google"); //$NON-NLS-1$
	private static GoogleTranslationServer server;
	private static GoogleTranslateProvider provider;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the operating system pick a free port, and getPort then reads the one
		// actually bound.
		server = new GoogleTranslationServer(0);
		String url = "http://localhost:" + server.getPort() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("google.translate.apiUrl", url); //$NON-NLS-1$
		System.setProperty("google.translate.oauthUrl", url); //$NON-NLS-1$
		provider = new GoogleTranslateProvider();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void translatesOneText() {
		// Only runs of letters are replaced, so the comma and exclamation mark survive, and each
		// word takes its form from the dictionary row: "Good" becomes "guten".
		assertEquals(List.of("guten Morgen, Welt!"), provider.translate("Good morning, world!", "en", "de")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	void translatesBatch() {
		Map<String, List<String>> translations = provider.translate(List.of("good morning", "hello world"), "en", "fr"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The batch result is keyed by the source text, with the list of translations for each as
		// the value.
		assertEquals(Map.of("good morning", List.of("bon matin"), "hello world", List.of("bonjour monde")), translations); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Test
	void listsLanguagesAndCachesCodes() throws Exception {
		assertEquals(Map.of("de", "German", "en", "English", "fr", "French", "ru", "Russian"), provider.getLanguages("en")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		Set<String> codes = Set.of("de", "en", "fr", "ru"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(codes, provider.getLanguageCodes());
		int port = server.getPort();
		// With the server stopped, the second getLanguageCodes call can only succeed from codes
		// cached by the first one, while getLanguages is expected to go to the service again and
		// fail.
		server.stop();
		try {
			assertEquals(codes, provider.getLanguageCodes());
			assertThrows(ServiceUnavailableException.class, () -> provider.getLanguages("en")); //$NON-NLS-1$
		} finally {
			// The restart must reuse the old port because the URLs held in the system properties
			// carry it, and reassigning the field lets stopServer stop this new instance.
			server = new GoogleTranslationServer(port);
		}
	}

	@Test
	void keepsBlankTextAndRefusesNull() {
		// Whitespace-only text is returned unchanged rather than rejected, while a null text,
		// alone or inside a list, gives IllegalArgumentException.
		assertEquals(List.of("  "), provider.translate("  ", "en", "de")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertThrows(IllegalArgumentException.class, () -> provider.translate((String) null, "en", "de")); //$NON-NLS-1$ //$NON-NLS-2$
		assertThrows(IllegalArgumentException.class, () -> provider.translate(Arrays.asList("day", null), "en", "de")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	void reportsServiceErrors() {
		withPreference(GooglePreferenceConstants.PREF_TOKEN, "wrong", //$NON-NLS-1$
				() -> assertFails(InvalidAccessKeyException.class, Messages.GoogleTranslateProvider_400ErrorMsg, "en")); //$NON-NLS-1$
		withPreference(GooglePreferenceConstants.PREF_PROJECT, "other", //$NON-NLS-1$
				() -> assertFails(InvalidAccessKeyException.class, Messages.GoogleTranslateProvider_404ErrorMsg, "en")); //$NON-NLS-1$
		assertFails(InvalidLanguagesException.class, Messages.GoogleTranslateProvider_501ErrorMsg, "ja"); //$NON-NLS-1$
	}

	/**
	 * The finally block removes the override even when the check fails, so later tests fall back
	 * to the default value again.
	 */
	private static void withPreference(String key, String value, Runnable check) {
		PREFERENCES.put(key, value);
		try {
			check.run();
		} finally {
			PREFERENCES.remove(key);
		}
	}

	private static void assertFails(Class<? extends TranslationServiceException> type, String text, String targetLocale) {
		Executable call = () -> provider.translate("day", "en", targetLocale); //$NON-NLS-1$ //$NON-NLS-2$
		String message = assertThrows(type, call).getMessage();
		// The message must start with the service name tag, one space and the expected text. The
		// second check fails if Eclipse NLS could not resolve a message key and inserted its "NLS
		// missing message" placeholder instead.
		assertTrue(message.startsWith(Messages.GoogleTranslateProvider_ServiceNameTag + " " + text), message); //$NON-NLS-1$
		assertFalse(message.contains("NLS missing message"), message); //$NON-NLS-1$
	}
}
