/*
 * Static object helpers: they classify a class by canonical name as String or a boxed or primitive
 * type, parse strings into those types, replace nulls, do checked casts, look up INamed items by
 * name ignoring case, and compare values while tolerating null. The two name-based parse methods
 * share _parse and differ only in throwing or returning a default when nothing matches.
 */
package com.ec.revn.util;

import com.ec.revn.util.model.INamed;

import java.util.ArrayList;
import java.util.List;

public final class ObjectHelper {
	/**
	 * Holds canonical names rather than Class objects, so lookups compare strings; String counts
	 * as built-in here.
	 */
	private static final List<String> primitiveTypeNames = new ArrayList<String>();
	static {
		primitiveTypeNames.add(String.class.getCanonicalName());
		primitiveTypeNames.add(Byte.class.getCanonicalName());
		primitiveTypeNames.add(Short.class.getCanonicalName());
		primitiveTypeNames.add(Integer.class.getCanonicalName());
		primitiveTypeNames.add(Long.class.getCanonicalName());
		primitiveTypeNames.add(Float.class.getCanonicalName());
		primitiveTypeNames.add(Double.class.getCanonicalName());
		primitiveTypeNames.add(Boolean.class.getCanonicalName());
		primitiveTypeNames.add(Character.class.getCanonicalName());

		primitiveTypeNames.add(byte.class.getCanonicalName());
		primitiveTypeNames.add(short.class.getCanonicalName());
		primitiveTypeNames.add(int.class.getCanonicalName());
		primitiveTypeNames.add(long.class.getCanonicalName());
		primitiveTypeNames.add(float.class.getCanonicalName());
		primitiveTypeNames.add(double.class.getCanonicalName());
		primitiveTypeNames.add(boolean.class.getCanonicalName());
		primitiveTypeNames.add(char.class.getCanonicalName());
	}

	public static boolean isBuiltInPrimitiveType(Class clazz) {
		return primitiveTypeNames.contains(clazz.getCanonicalName());
	}

	/**
	 * A parse failure such as "abc" for Integer, a null or empty string, and an unsupported class
	 * (whose exception is caught) all give defaultValue.
	 */
	public static Object parsePrimitive(Class clazz, String str,
			Object defaultValue) {
		Guard.ensureArgumentIsNotNull("clazz", clazz);

		Object result = null;
		try {
			result = parsePrimitive(clazz, str);
		} catch (Exception ex) {
			// If there is an error during parsing then return null and handle
			// possibility of a default value later.
		}

		if (result == null)
			return defaultValue;
		else
			return result;
	}

	public static Object parsePrimitive(Class clazz, String str) {
		Guard.ensureArgumentIsNotNull("clazz", clazz);

		// Null or empty input returns null before the type is checked, so even an unsupported
		// class gives null here rather than an exception.
		if (Strings.isNullOrEmpty(str)) {
			return null;
		} else if (isBuiltInPrimitiveType(clazz)) {
			if (clazz == String.class)
				return str;
			else if (clazz == Byte.class || clazz == Byte.TYPE) {
				return Byte.parseByte(str);
			} else if (clazz == Short.class || clazz == Short.TYPE) {
				return Short.parseShort(str);
			} else if (clazz == Integer.class || clazz == Integer.TYPE) {
				return Integer.parseInt(str);
			} else if (clazz == Long.class || clazz == Long.TYPE) {
				return Long.parseLong(str);
			} else if (clazz == Float.class || clazz == Float.TYPE) {
				return Float.parseFloat(str);
			} else if (clazz == Double.class || clazz == Double.TYPE) {
				return Double.parseDouble(str);
			} else if (clazz == Boolean.class || clazz == Boolean.TYPE) {
				// parseBoolean never throws; only "true", ignoring case, gives true.
				return Boolean.parseBoolean(str);
			} else if (clazz == Character.class || clazz == Character.TYPE) {
				// Only the first character is kept, so "xy" gives 'x'.
				return str.length() == 0 ? null : Character.valueOf(str
						.charAt(0));
			}
		}
		throw new IllegalArgumentException(
				String.format(
						"The class '%s' is not a built in primitive type.",
						clazz));
	}

	public static <TType> TType replaceNull(TType obj, TType valueWhenNull) {
		return obj == null ? valueWhenNull : obj;
	}

	public static <TType> TType as(Object obj, Class<? extends TType> asType) {
		return as(obj, asType, null);
	}

	/**
	 * isInstance is false for null, so a null obj gives valueWhenNull, just as an object of
	 * another type does.
	 */
	public static <TType> TType as(Object obj,
			Class<? extends TType> asType, TType valueWhenNull) {
		Guard.ensureArgumentIsNotNull("asType", asType);
		return asType.isInstance(obj) ? (TType) obj : valueWhenNull;
	}

	/**
	 * Names are matched ignoring case and the first hit is returned; a null array gives null.
	 */
	private static <T extends INamed> T _parse(String name, T[] values) {
		if (values == null)
			return null;

		for (T item : values) {
			if (item.getName().equalsIgnoreCase(name))
				return item;
		}
		return null;
	}

	public static <T extends INamed> boolean in(String name, T[] values) {
		if (values == null)
			return false;

		for (T item : values) {
			if (item.getName().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	public static <T> boolean in(T value, T[] values) {
		if (values == null)
			return false;

		for (T item : values) {
			if (item.equals(value))
				return true;
		}
		return false;
	}

	public static <T extends INamed> T parse(String name, T[] values) {
		T result = _parse(name, values);
		if (result == null)
			throw new IllegalArgumentException("Name cannot be parsed.");
		else
			return result;
	}

	public static <T extends INamed> T parse(String name, T[] values,
			T defaultValue) {
		T result = _parse(name, values);
		if (result == null)
			return defaultValue;
		else
			return result;
	}

	/**
	 * Identical references, including two nulls, are equal. When only value1 is null, the result
	 * comes from value2.equals(null).
	 */
	public static boolean equals(Object value1, Object value2) {
		if (value1 == value2)
			return true;
		else if (value1 == null)
			return value2.equals(value1);
		else
			return value1.equals(value2);
	}
}
