/*
 * Contract for pluggable value conversion, where callers ask canConvert before calling convert, as
 * StringUtility.join does.
 */
package com.ec.revn.frmw;

public interface IConverter {
    boolean canConvert(Object value, Class<?> toType);
    Object convert(Object value, Class<?> toType) throws Exception;
}
