/*
 * Loads SQL text from class path resources and wraps it in Update or Query objects.
 */
package com.ec.revn.util.sql;

import com.ec.revn.util.Strings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SqlResource {

    /**
     * Loader of this class, used by the overloads that take no loader.
     */
    public static final ClassLoader classLoader = SqlResource.class.getClassLoader();

    public static String getSql(String fileName) {
        return getSql(classLoader, fileName);
    }

    public static String getSql(ClassLoader classLoader, String fileName) {

        String sql = null;
        // ClassLoader resource names are relative to the class path root and take no leading
        // slash.
        InputStream resourceAsStream = classLoader.getResourceAsStream(fileName);

        if (resourceAsStream == null)
            throw new RuntimeException(new FileNotFoundException("Cannot find resource file '" + fileName + "'"));

        try {
            // Strings.toString reads the whole stream into one String.
            sql = Strings.toString(resourceAsStream);
        } catch (IOException e) {
            throw new IllegalStateException();
        }

        return sql;
    }

    public static Update getUpdate(String fileName) {
        String sql = getSql(fileName);
        return new Update(sql);
    }

    /**
     * clazz fixes T at the call site; for example, getQuery(name, Long.class, new
     * LongReader("ID")) gives a Query<Long>.
     */
    public static <T> Query<T> getQuery(String fileName, Class<T> clazz, RecordReader reader) {
        String sql = getSql(fileName);
        return new Query<T>(sql, reader);
    }
}
