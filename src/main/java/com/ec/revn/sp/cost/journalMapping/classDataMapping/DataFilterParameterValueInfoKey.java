package com.ec.revn.sp.cost.journalMapping.classDataMapping;

import com.ec.revn.frmw.entity.ecClass.DataEntityKey;
import com.ec.revn.util.Guard;

import java.util.Date;

/**
 * Identifies a data filter parameter value by its journal mapping, the mapping version and the
 * parameter name.
 */
public class DataFilterParameterValueInfoKey extends DataEntityKey {

    private String parameterName;

    public DataFilterParameterValueInfoKey(String parentObjectID, Date daytime, String parameterName) {
        super(parentObjectID, daytime);

        // Required, so equals and hashCode need no null checks.
        Guard.ensureArgumentIsNotNull("parameterName", parameterName);

        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DataFilterParameterValueInfoKey that = (DataFilterParameterValueInfoKey) o;

        if (!parameterName.equals(that.parameterName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + parameterName.hashCode();
        return result;
    }
}
