/*
 * Static precondition checks. The ensureArgument methods throw IllegalArgumentException naming the
 * parameter, while the ensureValue methods throw IllegalStateException with an optional formatted
 * detail. The empty checks call the null checks first, so a null value is reported as null rather
 * than as empty.
 */
package com.ec.revn.util;

public final class Guard {
	private Guard() {
	}

	public static void ensureArgumentIsNotNull(String parameterName,
			String value) {
		if (value == null)
			throw new IllegalArgumentException(String.format(
					"Argument \"%s\" cannot be null.", parameterName));
	}

	public static void ensureArgumentIsNotNull(String parameterName,
			Object value) {
		if (value == null)
			throw new IllegalArgumentException(String.format(
					"Argument \"%s\" cannot be null.", parameterName));
	}

	public static void ensureArgumentIsNotNullOrEmpty(String parameterName,
			String value) {
		ensureArgumentIsNotNull(parameterName, value);
		if (value.length() == 0)
			throw new IllegalArgumentException(String.format(
					"Argument \"%s\" cannot be empty.", parameterName));
	}

	public static void ensureValueIsNotNullOrEmpty(String value,
			String messageFormatOnFailure, Object... messageVariables) {
		ensureValueIsNotNull(value, messageFormatOnFailure, messageVariables);

		if (value.length() == 0) {
			// The detail is formatted only on failure, and a null format gives "(not available)".
			// For example, format "id %s" with 7 gives detail "id 7".
			String detailMessage = messageFormatOnFailure == null ? "(not available)"
					: String.format(messageFormatOnFailure, messageVariables);
			throw new IllegalStateException(String.format(
					"Value assertion failed, it cannot be empty (detail: %s).",
					detailMessage));
		}
	}

	public static void ensureValueIsNotNull(Object value,
			String messageFormatOnFailure, Object... messageVariables) {
		if (value == null) {
			String detailMessage = messageFormatOnFailure == null ? "(not available)"
					: String.format(messageFormatOnFailure, messageVariables);
			throw new IllegalStateException(String.format(
					"Value assertion failed, it cannot be null (detail: %s).",
					detailMessage));
		}
	}
}
