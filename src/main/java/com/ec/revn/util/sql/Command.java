/*
 * Base for SQL commands: holds the statement text, whose '?' placeholders subclasses bind, plus a
 * helper that inlines argument values for logging.
 */
package com.ec.revn.util.sql;

import com.ec.revn.util.Guard;
import com.ec.revn.util.sql.builder.elements.DateValue;
import com.ec.revn.util.sql.builder.elements.Null;
import com.ec.revn.util.sql.builder.elements.StringValue;

import java.util.Date;

public abstract class Command {
    private final String query;

    protected Command(String query) {

        Guard.ensureArgumentIsNotNull("query", query);

        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public String getDebugString(Object... param) {
        // With no arguments the query comes back as is, placeholders included.
        if (param.length == 0) return query;

        StringBuilder resultSql = new StringBuilder(query.length() * 2);

        // Every '?' consumes the next argument, including a '?' inside a quoted literal. More
        // placeholders than arguments throws ArrayIndexOutOfBoundsException, while extra arguments
        // are ignored.
        for (int i = 0, paramPos = 0; i < query.length(); i++) {

            char c = query.charAt(i);

            if (c != '?') {
                resultSql.append(c);
            } else {

                Object p = param[paramPos++];
                if (p == null) {
                    resultSql.append(Null.Instance.getText());
                } else if (p instanceof Date) {
                    resultSql.append(new DateValue((Date) p).getText());
                } else if (p instanceof String) {
                    resultSql.append(new StringValue((String) p).getText());
                } else {
                    // Example: "a = ? and b = ?" with ("x", 5) gives "a = " followed by
                    // StringValue's text for "x", then "b = 5".
                    resultSql.append(p.toString());
                }
            }
        }

        return resultSql.toString();
    }
}
