package com.ec.revn.dataloader.sql;

/**
 *  To share a DB connection.
 *
 */
public interface IDbCnShare
{

        /**
         * Returns the DbCall whose connection other callers may share.
         */
        public DbCall getDbCall() throws Exception;
}
