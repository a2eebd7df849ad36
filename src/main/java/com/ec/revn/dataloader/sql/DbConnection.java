/*
 * Holds a JDBC connection supplied by the caller and never opens one itself. The configuration
 * element, when given, is read only to log the driver, connect string and user id children, and
 * dbDisconnect is the only method that closes the held connection.
 */
package com.ec.revn.dataloader.sql;

import com.ec.revn.dataloader.util.JDOMHelper;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 *  Holds a connection to the database.
 *
 */
public final class DbConnection
{


        private static final Logger LOG = Logger.getLogger(DbConnection.class);


        public DbConnection(Connection conn)
                throws Exception {
                connection_ = conn;
        }


        /**
         * The connection is stored before the element is read, so the held connection is already
         * set if a JDOMHelper lookup throws; the password child is never read and a fixed mask is
         * logged instead.
         */
        public DbConnection(Connection conn, Element eCn)
                throws Exception {
                connection_ = conn;
                LOG.debug("********************Within DbConnection");

                
                JDOMHelper jdomHelper = new JDOMHelper(eCn);
                LOG.debug("Value of eCn:" + eCn);
                LOG.debug("********************driver:" + jdomHelper.getChildElemAsString("driver"));
                LOG.debug("********************connectString:" + jdomHelper.getChildElemAsString("connectString"));
                LOG.debug("********************uid:" + jdomHelper.getChildElemAsString("uid"));
                LOG.debug("********************pwd:********");
                LOG.debug("Got standard connection");

        }


        public void dbDisconnect()
                throws SQLException
        {
                // A null connection is skipped, so calling this on a holder built with null only
                // logs the message.
                if (connection_ != null) {
                        connection_.close();
                }
                LOG.debug("Connection disconnected");
        }


        public Connection getConnection()
        {
                return connection_;
        }


        private Connection connection_ = null;
}
