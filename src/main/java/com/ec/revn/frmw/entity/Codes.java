/*
 * Reflective lookup between enum constants that implement IHaveCode and their string codes. parse
 * scans the constants in declaration order and returns the first whose code matches ignoring case,
 * the three-argument parse turns a null code or any failure into a default, and getCodes lists
 * every code in declaration order.
 */
package com.ec.revn.frmw.entity;

import com.ec.revn.util.Guard;

public class Codes {

    public static <T extends IHaveCode> T parse(Class<T> enumClazz, String code) {
        Guard.ensureArgumentIsNotNull("enumClazz", enumClazz);
        Guard.ensureArgumentIsNotNull("code", code);

        // Non-enum classes are rejected here because getEnumConstants returns null for them.
        if (!enumClazz.isEnum()) {
            throw new IllegalArgumentException("Class '" + enumClazz + "' is not an enumeration");
        }

        T[] constants = enumClazz.getEnumConstants();
        for (T c : constants) {
            // Case is ignored, so with BooleanString the input y parses to True; if two constants
            // share a code, the one declared first wins.
            if (code.equalsIgnoreCase(c.getCode())) {
                return c;
            }
        }

        throw new IllegalArgumentException("Code '" + code + "' cannot be parsed to type '" + enumClazz.getName() + "'");
    }

    public static <T extends IHaveCode> T parse(Class<T> enumClazz, String code, T defaultValue) {
        // A null code returns the default at once, without calling parse.
        if (code == null) return defaultValue;

        try {
            return parse(enumClazz, code);
        }
        catch (java.lang.Throwable e) {
            return defaultValue;
        }
    }

    public static String[] getCodes(Class<?> enumClazz) {
        Guard.ensureArgumentIsNotNull("enumClazz", enumClazz);

        if (!enumClazz.isEnum()) {
            throw new IllegalArgumentException("Class '" + enumClazz + "' is not an enumeration");
        }

        // Checked at run time because the parameter is Class<?>, whereas the bound on parse
        // enforces IHaveCode at compile time.
        if (!IHaveCode.class.isAssignableFrom(enumClazz)) {
            throw new IllegalArgumentException("Class '" + enumClazz + "' does not implement interface '" + IHaveCode.class.getName() + "'");
        }

        Object[] constants = enumClazz.getEnumConstants();
        String[] codes = new String[constants.length];

        for (int i = 0; i < constants.length; i++) {
            codes[i] = ((IHaveCode) constants[i]).getCode();
        }

        return codes;
    }

}
