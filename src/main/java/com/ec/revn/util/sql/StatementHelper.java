/*
 * Static helpers that bind values which may be null to PreparedStatement parameters.
 */
package com.ec.revn.util.sql;

import com.ec.revn.frmw.entity.IHaveCode;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

public class StatementHelper {

    public static void setDateOrNull(PreparedStatement statement, int position, Date date) throws SQLException {
        if (date != null) {
            // Keeps the Date's millisecond value; the parameter is bound as an SQL DATE.
            statement.setDate(position, new java.sql.Date(date.getTime()));
        } else {
            statement.setDate(position, null);
        }
    }

    public static void setStringOrNull(PreparedStatement statement, int position, String value) throws SQLException {
        if (value != null) {
            statement.setString(position, value);
        } else {
            statement.setString(position, null);
        }
    }

    public static void setIntOrNull(PreparedStatement statement, int position, Integer value) throws SQLException {
        if(value != null){
            statement.setInt(position, value);
        }else{
            // Types here is java.sql.Types, not the reflection class of the same name. setNull
            // needs the SQL type because the primitive int cannot carry null.
            statement.setNull(position, Types.INTEGER);
        }
    }

    public static void setCodeOrNull(PreparedStatement statement, int position, IHaveCode value) throws SQLException {
        // A value whose code is null binds SQL NULL, the same as a null value.
        if (value != null && value.getCode() != null) {
            statement.setString(position, value.getCode());
        } else {
            statement.setString(position, null);
        }
    }
}
