/*
 * Generic repository contract for adding, updating, deleting and fetching objects by key; getKey
 * extracts the key from an object, and get can return several matches.
 */
package com.ec.revn.frmw.entity;

public interface IObjectRepository<TKey, T> {

    void add(T entity) throws Exception;

    void update(T entity) throws Exception;

    boolean delete(T entity) throws Exception;

    boolean deleteByKey(TKey key) throws Exception;

    GetActionResult<T> get(TKey key) throws Exception;

    TKey getKey(T entity);

}
