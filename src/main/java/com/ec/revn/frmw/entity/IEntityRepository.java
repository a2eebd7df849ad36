/*
 * Repository for keyed entities that adds retrieval of all entities and a bulk-update mode with
 * batched commands. FlushOption.shouldFlush reads isBulkUpdating and batchedCommandCount from this
 * interface to decide when to flush.
 */
package com.ec.revn.frmw.entity;

public interface IEntityRepository<TEntityKey extends EntityKey, TEntity extends Entity<TEntityKey>> extends IObjectRepository<TEntityKey, TEntity> {
    GetActionResult<TEntity> getAll() throws Exception;

    GetActionResult<TEntity> get(TEntityKey key) throws Exception;

    void add(TEntity entity) throws Exception;

    boolean delete(TEntity entity) throws Exception;

    /**
     * Opens a bulk session under the given flush policy; endBulkUpdate closes it.
     */
    void beginBulkUpdate(FlushOption flushOption) throws Exception;

    void flush() throws Exception;

    int batchedCommandCount();

    FlushOption getFlushOption();

    void endBulkUpdate() throws Exception;

    boolean isBulkUpdateSupported();

    boolean isBulkUpdating();
}
