package com.ec.revn.util;

import java.beans.Introspector;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers for strings; the private constructor keeps the class from being instantiated.
 */
public class Strings {
    //------------------------------------------ Constants -------------------------------------------------
    /**
     * A constant which references an empty string structure.
     */
    public static final String Empty = "";

    /**
     * A constant the indicates that a string variable will not be used. Use of
     * this value will not actually modify the content of the referenced string
     * but signal a maintainer of the code that the referenced variable is not
     * in use.
     */
    public static final String NotInUse = "this-value-is-not-in-use";

    /**
     * Regular expression that represents a default line separator.
     */
    public static final String DefaultLineSeparatorRegex = "\\r|\\n";

    /**
     * A string array containing zero elements.
     *
     * This string array should never be modified.
     */
    public static final String[] EmptyStringArray = new String[0];

    //------------------------------------- Object Accessibility -------------------------------------------------
    /**
     * Private constructor to prevent creation of library class.
     */
    private Strings() {
    }

    //---------------------------------------- String Related Helpers ------------------------------------
    /**
     * Strip a string of any line separators.
     *
     * @param str String to strip.
     * @return A string that has no line separators or the same string if null
     * is passed.
     */
    public static String combineLines(final String str) {
        // Null and empty input come back as passed.
        if (isNullOrEmpty(str)) { return str; }

        // Removes each \r and \n on its own, so "a\r\nb" becomes "ab" and the line contents run
        // together without a space.
        return str.replaceAll(DefaultLineSeparatorRegex, "");
    }

    /**
     * Indicates whether a specified string is null or an Empty string.
     *
     * @param value String to test.
     * @return true if value is null or an Empty string; otherwise, false.
     */
    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Decapitalize a string.
     *
     * @param name String to decapitalize.
     * @return Decapitalized string.
     */
    public static String decapitalize(final String name) {
        // Follows the JavaBeans rule: "FooBar" becomes "fooBar", but a name starting with two
        // capitals, such as "URL", stays unchanged. Null and empty input come back as passed.
        return Introspector.decapitalize(name);
    }

    /**
     * Get either the input string or <code>Strings.Empty</code> if the input is
     * a null string.
     *
     * @param val String to transform into an empty string if null.
     * @return <code>val</code> if not null or <code>Strings.Empty</code>.
     */
    public static String emptyIfNull(final String val) {
        if (val == null) { return Strings.Empty; }
        return val;
    }

    /**
     * Get a string either of value <code>str</code> if it is not null or empty
     * or <code>valueWhenNullOrEmpty</code> when <code>str</code> is null or
     * empty.
     *
     * @param str                String that is being considered to be
     *                           replaced when null or empty.
     * @param valueWhenNullOrEmpty Value that is to be used when
     *                           <code>str</code> is null or empty.
     * @return Value of <code>str</code> if it is not null or empty or
     * <code>valueWhenNullOrEmpty</code> when <code>str</code> is
     * either null or empty.
     */
    public static String replaceNullOrEmpty(final String str, final String valueWhenNullOrEmpty) {
        if (Strings.isNullOrEmpty(str)) {
            return valueWhenNullOrEmpty;
        }
        return str;
    }

    //----------------------------------------- Type Conversion Methods ----------------------------------
    /**
     * Convert an array of object to string array.
     *
     * @param obj          Array of objects to convert into string array.
     * @param valueWhenNull Value to use when object in <code>obj</code> is null.
     * @return String array where each element is the result of the respective
     * element in <code>obj</code> if it is not null or
     * <code>valueWhenNull</code> when the respective element is null.
     */
    public static String[] toStringArray(final Object[] obj, final String valueWhenNull) {
        Guard.ensureArgumentIsNotNull("obj", obj);

        final String[] result = new String[obj.length];
        for (int i = 0; i < obj.length; i++) {
            // Null elements are replaced by valueWhenNull, and the result has the same length as
            // obj.
            result[i] = Strings.toString(obj[i], valueWhenNull);
        }
        return result;
    }

    /**
     * Converts the contents of the specified input stream to text.
     *
     * @param inputStream Input stream.
     * @return A string containing the contents of <code>inputStream</code>.
     * @throws IOException Unable to read from <code>inputStream</code>.
     */
    public static String toString(final InputStream inputStream) throws IOException {
        // Reads until the end of the stream and leaves the stream open for the caller to close.
        // IOUtils.toString(InputStream) decodes with the platform default charset.
        return IOUtils.toString(inputStream);
    }

    /**
     * Convert an object to string.
     *
     * @param obj          Object to convert.
     * @param valueWhenNull Value to use when the input object is null.
     * @return String output of the input object or <code>valueWhenNull</code>
     * when the input object is null.
     */
    public static String toString(final Object obj, final String valueWhenNull) {
        if (obj == null) {
            return valueWhenNull;
        } else {
            // May throw whatever obj.toString() throws; safeToString catches that.
            return obj.toString();
        }
    }

    /**
     * Convert an object to string.
     *
     * @param obj Object to convert.
     * @return String output of the input object or <code>null</code>
     * when the input object is null.
     */
    public static String toString(final Object obj) {
        return toString(obj, null);
    }

    /**
     * Convert an integer to string.
     *
     * @param obj          Integer value to convert.
     * @param valueWhenNull Value to use when the integer object is null.
     * @return String output of the input object or <code>valueWhenNull</code>
     * when the input integer object is null.
     */
    public static String toString(final Integer obj, final String valueWhenNull) {
        // Unboxing happens only after the null check, so null never reaches Integer.toString.
        return obj == null ? valueWhenNull : Integer.toString(obj);
    }

    /**
     * Convert an integer to string.
     *
     * @param obj Integer value to convert.
     * @return String output of the integer input object or <code>null</code>
     * when the integer input object is null.
     */
    public static String toString(final Integer obj) {
        return toString(obj, null);
    }

    /**
     * Convert a boolean to string.
     *
     * @param obj          Boolean value to convert.
     * @param valueWhenNull Value to use when the boolean object is null.
     * @return String output of the input object or <code>valueWhenNull</code>
     * when the boolean input object is null.
     */
    public static String toString(final Boolean obj, final String valueWhenNull) {
        return obj == null ? valueWhenNull : Boolean.toString(obj);
    }

    /**
     * Convert a boolean to string.
     *
     * @param obj Boolean value to convert.
     * @return String output of the boolean input object or <code>null</code>
     * when the boolean input object is null.
     */
    public static String toString(final Boolean obj) {
        return toString(obj, null);
    }

    /**
     * Convert a long to string.
     *
     * @param obj          Long value to convert.
     * @param valueWhenNull Value to use when the long object is null.
     * @return String output of the input object or <code>valueWhenNull</code>
     * when the long input object is null.
     */
    public static String toString(final Long obj, final String valueWhenNull) {
        return obj == null ? valueWhenNull : Long.toString(obj);
    }

    /**
     * Convert a long to string.
     *
     * @param obj Long value to convert.
     * @return String output of the long input object or <code>null</code>
     * when the long input object is null.
     */
    public static String toString(final Long obj) {
        return toString(obj, null);
    }

    /**
     * Safe method to convert an object to string where any errors encountered
     * will result in a return of value <code>valueWhenError</code>.
     *
     * @param obj          Object to convert.
     * @param valueWhenNull Value to use when null is obtained as a result of
     *                    conversion.
     * @param valueWhenError Value to use when an error is encountered.
     * @return String output of the input odject or <code>valueWhenNull</code>
     * if result of conversion is a null string or the string content of
     * <code>valueWhenError</code> when an error occurs during conversion.
     */
    public static String safeToString(final Object obj, final String valueWhenNull, final String valueWhenError) {
        try {
            // valueWhenNull applies only when obj itself is null; an obj whose toString() returns
            // null yields null. Exceptions become valueWhenError, but Errors still propagate.
            return Strings.toString(obj, valueWhenNull);
        } catch (Exception e) {
            return valueWhenError;
        }
    }

    /**
     * Safe method to convert an object to string where any errors encountered
     * will result in a return of a null string.
     *
     * @param obj Object to convert.
     * @return String output of the input odject or when an error occurs, the
     * return result is null.
     */
    public static String safeToString(final Object obj) {
        return safeToString(obj, null, null);
    }

    //--------------------------------------- Helpers -------------------------------------------
    /**
     * Repeat an input string once to create a new string.
     *
     * Similar to <code>repeat(str, 1)</code>.
     *
     * @param str String to repeat.
     * @return A two-level repetition of string <code>str</code>.
     */
    public static String repeat(String str) {
        // Returns two copies, so "ab" becomes "abab".
        return repeat(str, 1);
    }

    /**
     * Repeat an input string to create a new string.
     *
     * @param str    String to repeat.
     * @param times Number of times to repeat the string.
     * @return A <code>times</code>+1; level repetition of string <code>str</code>.
     * @throws IllegalArgumentException Parameter <code>times</code> is negative
     */
    public static String repeat(String str, int times) {
        Guard.ensureArgumentIsNotNull("str", str);

        if (times < 0) {
            throw new IllegalArgumentException("Parameter 'times' cannot be negative.");
        }

        StringBuilder newStr = new StringBuilder(str.length() * times);
        // Runs times+1 iterations, so repeat("ab", 2) returns "ababab" and times 0 returns str
        // once. The builder capacity is only an initial size.
        for (int i = 0; i <= times; i++) {
            newStr.append(str);
        }
        return newStr.toString();
    }

    /**
     * Convert a map onto a string map.
     *
     * An overloaded method to
     * <code>convertToStringMap(Map, Map, null, null)</code>
     *
     * @param oriMap    Original map.
     * @param targetMap Target map.
     */
    public static void convertToStringMap(final Map oriMap, final Map<String, String> targetMap) {
        // With a null default, null values stay null in targetMap, and keys keep their plain text.
        convertToStringMap(oriMap, targetMap, null, null);
    }

    /**
     * Convert a map onto a string map.
     *
     * @param oriMap            Original map.
     * @param targetMap         Target map.
     * @param newEntryNamePrefix Prefix to add for each name in the original map.
     * @param defaultValue      Default value to use when the item value in the
     *                          original map is a null.
     */
    public static void convertToStringMap(
            final Map oriMap,
            final Map<String, String> targetMap,
            final String newEntryNamePrefix,
            final String defaultValue) {
        String name;
        Object valueObj;
        // A null prefix adds nothing to the key names.
        String prefix = (newEntryNamePrefix == null ? Strings.Empty: newEntryNamePrefix);

        for (Object nameObj : oriMap.keySet()) {
            valueObj = oriMap.get(nameObj);
            // Keys become their text, so distinct keys with the same text (1 and "1") land on one
            // target entry, and the last one iterated wins. Existing target entries with that name
            // are replaced. A null key throws NullPointerException here.
            name = prefix + nameObj.toString();

            targetMap.put(name, valueObj == null
                    ? defaultValue
                    : valueObj.toString());
        }
    }

    /**
     * Converts objects that are not considered built in primitive types to string.
     *
     * A null object will be left alone in this case and used as is. Objects that
     * are of built in primitive type will be left alone and non-built primitive
     * objects will be converted to string with the resulting string object being
     * returned.
     *
     * @param obj Object to operate on
     * @return Object that is either <code>obj</code> as is if it is of built-in
     * primitive type or is a string form of <code>obj</code> if it
     * is not built-in primitive type.
     */
    public static Object convertNonBuildInPrimitiveObjectsToString(final Object obj) {
        if (obj == null) { return null; }

        final boolean isPrimitiveObj = ObjectHelper.isBuiltInPrimitiveType(obj.getClass());
        // Objects accepted by ObjectHelper.isBuiltInPrimitiveType are returned unchanged;
        // everything else becomes its toString() text.
        if (isPrimitiveObj) { return obj; }

        return Strings.toString(obj);
    }

    /**
     * Join string array to a single string.
     *
     * @param val       Array to join.
     * @param delimiter Delimiter to add between elements.
     * @return Joined string.
     */
    public static String join(final String[] val, final String delimiter) {
        // Delegates to the Iterable overload, where null elements are appended as "null" by
        // StringBuilder.
        return join(Arrays.asList(val), delimiter);
    }

    /**
     * Join object array to a single string where each object's string representation
     * is the variable part of the string.
     *
     * @param val       Array to join.
     * @param delimiter Delimiter to add between elements.
     * @return Joined string.
     */
    public static String join(final Object[] val, final String delimiter) {
        return join(Arrays.asList(val), delimiter);
    }

    /**
     * Join key value pairs in a map to form a single string.
     *
     * @param delimiter Delimeter used between pairs.
     * @param pairFormat Format that each key-value pair will be expressed.
     * @param map Map containing objects from whose string representations the
     *            output string is based on.
     * @return String composed of output where each line is a representation of
     * every captured pair of entry in <code>map</code> formatted according to
     * the contents of parameter <code>pairFormat</code>.  When more than one
     * pair exists in the output string, each pair will be separated by the
     * contents of parameter <code>delimiter</code>.
     */
    public static String join(final String delimiter, final String pairFormat, final Map<?, ?> map) {
        Guard.ensureArgumentIsNotNull("delimiter", delimiter);
        Guard.ensureArgumentIsNotNull("pairFormat", pairFormat);
        
        StringBuilder str = new StringBuilder();
        boolean isFirst = true;
        // A null map gives an empty string, but delimiter and pairFormat are still checked first.
        if (map != null) {
            for (Map.Entry entry : map.entrySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    str.append(delimiter);
                }
                // Key and value are the first and second format arguments. For example, "%s=%s"
                // with delimiter "&" turns {a=1, b=2} into "a=1&b=2", in the map's iteration
                // order.
                str.append(String.format(pairFormat,
                                         Strings.toString(entry.getKey()),
                                         Strings.toString(entry.getValue())));
            }
        }
        return str.toString();
    }

    /**
     * Join the elements of a collection to a single string.
     *
     * @param delimiter Delimiter to use that separates elements.
     * @param pairFormat Format that each element will be expressed in.
     * @param list      Collection to join.
     * @return Joined string.
     */
    public static String join(final String delimiter, final String pairFormat, final Collection<?> list) {
        Guard.ensureArgumentIsNotNull("delimiter", delimiter);
        Guard.ensureArgumentIsNotNull("pairFormat", pairFormat);
        
        StringBuilder str = new StringBuilder();
        boolean isFirst = true;
        if (list != null) {
            for (Object entry : list) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    str.append(delimiter);
                }
                // Each element is the only format argument, so pairFormat takes one value per
                // element, e.g. "[%s]".
                str.append(String.format(pairFormat, entry));
            }
        }
        return str.toString();
    }

    /**
     * Join elements in an enumeration of objects into a single string.
     *
     * @param val       Enumeration to join
     * @param delimiter Delimiter to use that separates elements.
     * @return Joined string.
     */
    public static String join(final Enumeration val, final String delimiter) {
        StringBuilder str = new StringBuilder();
        boolean isFirst = true;
        while (val.hasMoreElements()) {
            if (isFirst) {
                isFirst = false;
            } else {
                str.append(delimiter);
            }
            // Consumes the enumeration, which is exhausted afterwards.
            str.append(val.nextElement());
        }

        return str.toString();
    }

    /**
     * Join elements in an iterable set of objects into a single string.
     *
     * @param val       Iterable to join
     * @param delimiter Delimiter to use that separates elements.
     * @return Joined string.
     */
    public static String join(final Iterable val, final String delimiter) {
        StringBuilder str = new StringBuilder();
        boolean isFirst = true;
        // Null elements appear as "null"; an empty iterable gives an empty string.
        for (Object v: val) {
            if (isFirst) {
                isFirst = false;
            } else {
                str.append(delimiter);
            }
            str.append(v);
        }
        return str.toString();
    }

    /**
     * Join key value pairs in a sequence to form a single string.
     *
     * @param delimiter Delimeter used between pairs.
     * @param pairFormat Format that each key-value pair will be expressed.
     * @param nameValueSequence Sequence of name-value pairs which the output
     *                          string is based on
     * @return String composed of a series of lines each being a representation
     * of each a captured pair of name-value formatted according to
     * the contents of parameter <code>pairFormat</code>.  When more than one
     * pair exists in the output string, each pair will be separated by the
     * contents of parameter <code>delimiter</code>.
     */
    public static String join(final String delimiter, final String pairFormat, final Object... nameValueSequence) {
        Guard.ensureArgumentIsNotNull("delimiter", delimiter);
        Guard.ensureArgumentIsNotNull("pairFormat", pairFormat);

        StringBuilder str = new StringBuilder();
        boolean isFirst = true;
        String name = null;
        String value = null;
        if (nameValueSequence != null) {
            // Even indexes hold names and odd indexes hold values. A pair is written only when its
            // value arrives, so a trailing name without a value is dropped. join(",", "%s=%s",
            // "a", 1, "b") returns "a=1".
            for (int i = 0; i < nameValueSequence.length; i++) {
                if (i % 2 == 0) { //Update name
                    // Null names and values become the empty string here, while the map overload
                    // passes null to the format, which prints "null".
                    name = Strings.toString(nameValueSequence[i], Strings.Empty);
                } else { //Add element to result string
                    value = Strings.toString(nameValueSequence[i], Strings.Empty);

                    if (isFirst) {
                        isFirst = false;
                    } else {
                        str.append(delimiter);
                    }

                    str.append(String.format(pairFormat, name, value));
                }
            }
        }
        return str.toString();
    }

    /**
     * Join key value pairs in a sequence to form a single string safely.
     *
     * When a conversion error takes place, an empty string is used for the
     * respective name or value.
     *
     * @param delimiter Delimeter used between pairs.
     * @param pairFormat Format that each key-value pair will be expressed.
     * @param nameValueSequence Sequence of name-value pairs which the output
     *                          string is based on
     * @return String composed of a series of lines each being a representation
     * of each a captured pair of name-value formatted according to
     * the contents of parameter <code>pairFormat</code>.  When more than one
     * pair exists in the output string, each pair will be separated by the
     * contents of parameter <code>delimiter</code>.
     */
    public static String safeJoin(final String delimiter, final String pairFormat, final Object... nameValueSequence) {
        Guard.ensureArgumentIsNotNull("delimiter", delimiter);
        Guard.ensureArgumentIsNotNull("pairFormat", pairFormat);

        StringBuilder str = new StringBuilder();
        boolean isFirst = true;
        String name = null;
        String value = null;
        if (nameValueSequence != null) {
            for (int i = 0; i < nameValueSequence.length; i++) {
                if (i % 2 == 0) { //Update name
                    // An exception from an element's toString() gives the empty string for that
                    // name or value, so one bad element does not abort the join.
                    name = Strings.safeToString(nameValueSequence[i], Strings.Empty, Strings.Empty);
                } else { //Add element to result string
                    value = Strings.safeToString(nameValueSequence[i], Strings.Empty, Strings.Empty);

                    if (isFirst) {
                        isFirst = false;
                    } else {
                        str.append(delimiter);
                    }

                    str.append(String.format(pairFormat, name, value));
                }
            }
        }
        return str.toString();
    }

    /**
     * Limit a string object so that it does not exceed a certain number of characters.
     *
     * When the string is length exceeds <code>maxStringLength</code>, the string is
     * trimmed and a postfix string to denote the sliced part is appended to the end
     * of the trimmed string. The entire result string is then guaranteed to only be
     * <code>maxStringLength</code> long.
     *
     * @param str          String to limit its size
     * @param maxStringLength Maximum number of characters the resulting string will contain
     * @param postfixOnTrimmed  Postfix to add to the string at the position of where it was
     *                          sliced. Sring length of <code>postfixOnTrimmed</code> must be
     *                          less than the value of <code>maxStringLength</code>.
     * @return String that is no longer in size than <code>maxStringLength</code> where
     * <code>postfixOnTrimmed</code> is added at the end of the trimmed string. If length of the original string
     * is less than or equal to <code>maxStringLength</code>, the same string is returned.
     * @throws IllegalArgumentException <code>postfixOnTrimmed</code> length is greater than or equal to
     *                                  value of <code>maxStringLength</code>.
     */
    public static String limit(final String str, final int maxStringLength, final String postfixOnTrimmed) {
        Guard.ensureArgumentIsNotNull("str", str);
        // A null postfix cuts the string without any marker.
        String suffix = (postfixOnTrimmed == null ? Strings.Empty: postfixOnTrimmed);

        // Because the postfix must be shorter than maxStringLength, at least one original
        // character survives a cut. With an empty or null postfix, maxStringLength must still be
        // at least 1.
        if (suffix.length() >= maxStringLength) {
            throw new IllegalArgumentException(String.format("Postfix '%s' has more characters (%s) than allowed (%s).",
                    suffix, suffix.length(), maxStringLength));
        }

        String result = str;
        // Strings no longer than maxStringLength are returned as the same instance.
        if (str.length() > maxStringLength) {
            // Keeps maxStringLength minus the postfix length and then adds the postfix.
            // limit("abcdefgh", 5, "...") gives "ab...", exactly 5 characters.
            result = str.substring(0, (maxStringLength - suffix.length())) + suffix;
        }

        return result;
    }
}
