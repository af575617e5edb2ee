// Stand-in for Language Tool's API (1C:EDT, com.e1c.langtool.external): only the members this plug-in calls.
package com.e1c.langtool.external;

public class ServiceUnavailableException extends TranslationServiceException {
	private static final long serialVersionUID = 1L;

	public ServiceUnavailableException(Throwable cause) {
		super(cause);
	}
}
