/*
 * Static helpers for turning objects into text: a toString that tolerates null, joining of
 * iterables with an optional converter, and empty checks. Both join overloads use a first-element
 * flag so the separator goes only between elements, never before the first or after the last.
 */
package com.ec.revn.frmw;

public class StringUtility {

    private static final Class<?> stringClass = String.class;

    /**
     * Returns the fallback only for null; any other object, including an empty string, goes
     * through its own toString.
     */
    public static String convertToString(Object obj, String defaultValueWhenNull) {
        if (obj == null) {
            return defaultValueWhenNull;
        }
        else {
            return obj.toString();
        }
    }

    public static String convertToString(Object obj) {
        return convertToString(obj, null);
    }

    // join any iterable elements to a string
    public static String join(Iterable values, String separator) {
        // A null separator is treated as empty, so joining [a, b] gives ab instead of anullb.
        separator = separator == null ? "" : separator;

        StringBuilder str = new StringBuilder();
        boolean isFirst = true;

        // A null iterable yields the empty string rather than throwing.
        if (values != null) {
            for (Object v : values) {
                if (!isFirst) {
                    str.append(separator);
                }

                // StringBuilder.append writes a null element as the text null.
                str.append(v);
                isFirst = false;
            }
        }

        return str.toString();
    }

    // join any iterable elements to a string with separator and a converter to convert element to string
    public static String join(Iterable values, String separator, IConverter stringConverter) throws Exception {
        separator = separator == null ? "" : separator;

        StringBuilder str = new StringBuilder();
        boolean isFirst = true;

        if (values != null) {
            for (Object v : values) {
                if (!isFirst) {
                    str.append(separator);
                }

                // Elements the converter declines, and all elements when no converter is given,
                // are appended as they are; an exception thrown by convert stops the join and
                // reaches the caller.
                if (stringConverter != null && stringConverter.canConvert(v, stringClass)) {
                    str.append(stringConverter.convert(v, stringClass));
                }
                else {
                    str.append(v);
                }

                isFirst = false;
            }
        }

        return str.toString();
    }

    public static boolean isNullOrEmpty(String str) {
        // A string made only of spaces counts as not empty here.
        return str == null || str.length() == 0;
    }

    /**
     * Returns notNullValue for any non-empty s and nullValue for null or empty; unlike the other
     * helpers this is an instance method, so it needs an object to call it on.
     */
    public String nvl2(String s, String notNullValue, String nullValue){
    	if ( s == null || "".equals(s)) {
    		return nullValue;
    		}
    		return notNullValue;
    	}
}
