/*
 * Object repository whose items carry string codes, adding lookup and deletion by code.
 */
package com.ec.revn.frmw.entity;

public interface ICodeBasedObjectRepository<TKey, T extends IHaveCode> extends IObjectRepository<TKey, T> {
    IHaveCode getByCode(String code);

    void deleteByCode(String code) throws Exception;
}
