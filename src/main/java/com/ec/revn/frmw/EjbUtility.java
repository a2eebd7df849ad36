/*
 * Builds JNDI lookup names for a bean class in global, application and module scope by inserting
 * the class's simple name into a fixed prefix; a class named Foo yields java:module/Foo.
 */
package com.ec.revn.frmw;

public class EjbUtility {
    private static final String globalNameFormat = "java:global/ec-app/revn/%s";
    private static final String appNameFormat = "java:app/revn/%s";
    private static final String moduleNameFormat = "java:module/%s";

    /**
     * Only the simple name is used, so two classes with the same simple name in different packages
     * get the same lookup name.
     */
    public static String getGlobalName(Class c) {
        return String.format(globalNameFormat, c.getSimpleName());
    }

    public static String getModuleName(Class c) {
        return String.format(moduleNameFormat, c.getSimpleName());
    }

    public static String getAppName(Class c) {
        return String.format(appNameFormat, c.getSimpleName());
    }

}
