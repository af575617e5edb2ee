// Stand-in for Language Tool's API (1C:EDT, com.e1c.langtool.external): only the members this plug-in calls.
package com.e1c.langtool.external;

public class TranslationServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TranslationServiceException(String message) {
		super(message);
	}

	public TranslationServiceException(Throwable cause) {
		super(cause);
	}
}
