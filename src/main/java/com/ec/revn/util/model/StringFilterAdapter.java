/*
 * Lets a filter on another type test strings: each string is converted to the wrapped filter's
 * type and then passed on.
 */
package com.ec.revn.util.model;

import com.ec.revn.util.Dates;
import com.ec.revn.util.Guard;
import com.ec.revn.util.ObjectHelper;

import java.util.Date;

public class StringFilterAdapter implements IFilter<String> {
  private IFilter filter;
  private String dateFormat;

  public StringFilterAdapter(IFilter filter) {
    Guard.ensureArgumentIsNotNull("filter", filter);
    this.filter = filter;
  }

  public StringFilterAdapter(IFilter filter, String dateFormat){
    this(filter);
    this.dateFormat  = dateFormat;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public void setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
  }

  @Override
  public boolean canPass(String value) {
    Class clazz = this.filter.getFilteringType();
    Object obj = null;
    boolean converted = false;
    // A null string skips conversion and is passed on as null.
    if (value == null) {
      converted = true;
    } else {
      if (ObjectHelper.isBuiltInPrimitiveType(clazz)) {
        obj = ObjectHelper.parsePrimitive(clazz, value);
        converted = true;
      } else if (Date.class.isAssignableFrom(clazz)) {
        try {
          if (this.dateFormat == null) {
            obj = Dates.parseIsoLongString(value);
            converted = true;
          } else {
            obj = Dates.parse(value, this.dateFormat);
            converted = true;
          }
        } catch (Exception e) {
        }
      }
    }
    // Strings whose target type is neither a built-in primitive nor a Date are never converted and
    // always fail.
    if (converted) {
      return this.filter.canPass(obj);
    }
    return false;
  }

  @Override
  public Class getFilteringType() {
    return String.class;
  }
}
