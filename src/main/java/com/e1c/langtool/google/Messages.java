/*
 * Supplies the package's localized message strings: Eclipse NLS fills each public static field at
 * class load from the same-named key in a properties bundle.
 */
package com.e1c.langtool.google;

import org.eclipse.osgi.util.NLS;

final class Messages extends NLS {
	/**
	 * Base name of the bundle; NLS looks up its properties file, including locale-specific
	 * variants.
	 */
	private static final String BUNDLE_NAME = "com.e1c.langtool.google.messages"; //$NON-NLS-1$
	/**
	 * Field names must match bundle keys exactly, or NLS substitutes a missing-message
	 * placeholder.
	 */
	public static String Errors_1;
	public static String Errors_10;
	public static String Errors_11;
	public static String Errors_12;
	public static String Errors_13;
	public static String Errors_14;
	public static String Errors_15;
	public static String Errors_16;
	public static String Errors_2;
	public static String Errors_3;
	public static String Errors_4;
	public static String Errors_5;
	public static String Errors_6;
	public static String Errors_7;
	public static String Errors_8;
	public static String Errors_9;
	public static String GoogleTranslateProvider_400ErrorMsg;
	public static String GoogleTranslateProvider_401ErrorMsg;
	public static String GoogleTranslateProvider_403ErrorMsg;
	public static String GoogleTranslateProvider_404ErrorMsg;
	public static String GoogleTranslateProvider_501ErrorMsg;
	public static String GoogleTranslateProvider_ServiceNameTag;
	public static String GoogleTranslateProvider_UnknowErrorMsg;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only static fields are used, so instances are never needed.
	 */
	private Messages() {
	}

}
