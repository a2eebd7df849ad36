/*
 * Joins at most the first eight stack frames, each followed by a newline, and returns an empty
 * string for a null trace.
 */
package com.ec.revn.frmw.model.ejb.util;

public class ExceptionHelper {
	public static String getExceptionStackTraceString(StackTraceElement[] trace) {
		String str = "";

		if (trace == null) {
			return str;
		}

		for (int i = 0; i < trace.length; i++) {
			if (i > 7) {
				return str;
			}

			str += trace[i].toString() + "\n";
		}

		return str;
	}
}
