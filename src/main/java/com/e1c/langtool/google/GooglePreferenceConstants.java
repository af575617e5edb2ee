/*
 * Holds the preference keys for the Google translation settings and their default values. Each
 * default is read once from a JVM system property named google.translate. followed by the key,
 * with a literal fallback when the property is absent.
 */
package com.e1c.langtool.google;

public class GooglePreferenceConstants {
	public static final String PREF_TOKEN = "refreshToken"; //$NON-NLS-1$
	public static final String PREF_PROJECT = "projectID"; //$NON-NLS-1$
	public static final String PREF_MODEL = "model"; //$NON-NLS-1$
	public static final String PREF_CLIENT_ID = "clientId"; //$NON-NLS-1$
	public static final String PREF_CLIENT_SECRET = "clientSecret"; //$NON-NLS-1$
	public static final String IS_ACTIVE = "isActive"; //$NON-NLS-1$
	public static final String PREF_LOCATION = "location"; //$NON-NLS-1$
	private static final String SYSTEM_PROPERTY_PREFFIX = "google.translate."; //$NON-NLS-1$
	/**
	 * These are evaluated at class initialization, so setting the system property later has no
	 * effect; for example -Dgoogle.translate.model=X makes DEFAULT_MODEL X, and without it the
	 * value is General.
	 */
	public static final String DEFAULT_TOKEN = System.getProperty(SYSTEM_PROPERTY_PREFFIX + "refreshToken", "default"); //$NON-NLS-1$
	public static final String DEFAULT_PROJECT = System.getProperty(SYSTEM_PROPERTY_PREFFIX + "projectID", "default"); //$NON-NLS-1$
	public static final String DEFAULT_MODEL = System.getProperty(SYSTEM_PROPERTY_PREFFIX + "model", "General"); //$NON-NLS-1$
	public static final String DEFAULT_LOCATION = System.getProperty(SYSTEM_PROPERTY_PREFFIX + "location", "global"); //$NON-NLS-1$
	public static final String DEFAULT_CLIENT_ID = System.getProperty(SYSTEM_PROPERTY_PREFFIX + "clientId", "default"); //$NON-NLS-1$
	public static final String DEFAULT_CLIENT_SECRET = System.getProperty(SYSTEM_PROPERTY_PREFFIX + "clientSecret", "default"); //$NON-NLS-1$
}
