/*
 * Pairs each Google API error with its numeric status code, the HTTP status it maps to and a
 * localized message, all read through plain getters.
 */
package com.e1c.langtool.google;

/**
 * Перечисление кодов и описаний ошибок Google API.
 */

public enum Errors {

	/**
	 * HTTP codes are not unique: 400, 409 and 500 each appear on several constants, so an HTTP
	 * status alone cannot pick out one constant.
	 */
	CANCELLED(1, 499, Messages.Errors_1),
	UNKNOWN(2, 500, Messages.Errors_2),
	INVALID_ARGUMENT(3, 400, Messages.Errors_3),
	DEADLINE_EXCEEDED(4, 504, Messages.Errors_4),
	NOT_FOUND(5, 404, Messages.Errors_5),
	ALREADY_EXISTS(6, 409, Messages.Errors_6),
	PERMISSION_DENIED(7, 403, Messages.Errors_7),
	RESOURCE_EXHAUSTED(8, 429, Messages.Errors_8),
	FAILED_PRECONDITION(9, 400, Messages.Errors_9),
	ABORTED(10, 409, Messages.Errors_10),
	OUT_OF_RANGE(11, 400, Messages.Errors_11),
	NOT_IMPLEMENTED(12, 501, Messages.Errors_12),
	INTERNAL(13, 500, Messages.Errors_13),
	UNAVAILABLE(14, 503, Messages.Errors_14),
	DATA_LOSS(15, 500, Messages.Errors_15),
	UNAUTHENTICATED(16, 401, Messages.Errors_16);

	private final int code;
	private final int httpCode;
	private final String message;

	private Errors(int code, int httpCode, String message) {
		this.code = code;
		this.httpCode = httpCode;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public String getMessage() {
		return message;
	}

}
