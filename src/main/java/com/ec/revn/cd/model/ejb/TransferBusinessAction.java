/*
 * Exports outbound interface documents: each static transfer method calls a database function in
 * EcDp_Outbound_Interface, reads back the interface number it returns, and passes that number to
 * writeClob. writeClob looks up the number in interface_content and streams the FILE_CONTENT CLOB
 * to the file named by PATH. Each transfer method closes its callable statement before writeClob
 * runs, so only one statement is open on the connection at a time. SQL and file errors surface as
 * GenericException, which must be unchecked because none of these methods declare it. The
 * BusinessAction methods do no work: execute only returns a status-2 response and init is empty.
 */
package com.ec.revn.cd.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.revn.sp.model.ejb.GenericException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Callers use the static methods directly; an instance run through the BusinessAction interface
 * only reports that it cannot act alone.
 */
public class TransferBusinessAction implements BusinessAction {

    private static final Logger LOG = Logger.getLogger(TransferBusinessAction.class);
    /**
     * Set only by execute and overwritten on every call; nothing else reads it.
     */
    private UserEventResponse response = null;

    @Override
    public Object execute(Connection conn) throws BusinessActionExecuteException {
        // Status 2 is the same code UpdatePeriodBusinessAction uses for a failed update.
        response = new UserEventResponse();
        response.setStatusCode(2);
        response.setText("This BusinessAction must be used in conjunction with other actions");
        return response;
    }

    /**
     * Empty because no event data is needed; the static methods take all their input as arguments.
     */
    @Override
    public void init(UserEvent ue) throws UnableToMakeBusinessAction {
    }

    /**
     * id and daytime are passed to the database as plain strings, so any conversion or validation
     * happens in the database function.
     */
    public static void transferInventory(Connection conn, String id, String daytime) {
        String interface_no = "";
        LOG.debug("transferInventory: " + id + " " + daytime);
        try {
            // In this escape syntax parameter 1 is the function's return value, which is why the
            // inputs are bound from index 2.
            CallableStatement cstmt = conn.prepareCall("{?= call EcDp_Outbound_Interface.TransferInventory(?,?)}");
            try {
                cstmt.registerOutParameter(1, Types.VARCHAR);
                cstmt.setString(2, id);
                cstmt.setString(3, daytime);
                cstmt.execute();
                // A null return leaves interface_no null; writeClob then binds null, and since
                // interface_no = NULL never matches in SQL, no file is written and no error is
                // raised.
                interface_no = cstmt.getString(1);
            } finally {
                // Closing in finally releases the statement even when execute throws, and it
                // happens before writeClob opens its own statement.
                cstmt.close();
            }
            // Uses the same connection, so the lookup runs in the same session as the function
            // that produced the interface number.
            writeClob(conn, interface_no);
        } catch (SQLException e) {
            // Wraps the SQLException with the id, daytime and driver message and keeps it as the
            // cause.
            throw new GenericException("Unable to transfer Inventory " + id + " "+ daytime + ". " + e.getMessage(), e);
        }
    }

    /**
     * realloc_no arrives as text and is converted on the database side.
     */
    public static void transferSPReallocation(Connection conn, String id, String realloc_no) {
        String interface_no = "";
        LOG.debug("transferSPReallocation: " + id);
        try {
            // to_number converts realloc_no in SQL; non-numeric text fails there as an
            // SQLException and is reported through the catch below.
            CallableStatement cstmt = conn.prepareCall("{?= call EcDp_Outbound_Interface.TransferSPReallocation(?, to_number(?))}");
            try {
                cstmt.registerOutParameter(1, Types.VARCHAR);
                cstmt.setString(2, id);
                cstmt.setString(3, realloc_no);
                cstmt.execute();
                interface_no = cstmt.getString(1);
            } finally {
                cstmt.close();
            }
            writeClob(conn, interface_no);
        } catch (SQLException e) {
            throw new GenericException("Unable to transfer Reallocation document " + id + ". " + e.getMessage(), e);
        }
    }

    /**
     * Same call, read and write sequence as transferInventory, with a single id argument and a
     * document-specific error message.
     */
    public static void transferSPSales(Connection conn, String id) {
        String interface_no = "";
        LOG.debug("transferSPSales: " + id);
        try {
            CallableStatement cstmt = conn.prepareCall("{?= call EcDp_Outbound_Interface.TransferSPSales(?)}");
            try {
                cstmt.registerOutParameter(1, Types.VARCHAR);
                cstmt.setString(2, id);
                cstmt.execute();
                interface_no = cstmt.getString(1);
            } finally {
                cstmt.close();
            }
            writeClob(conn, interface_no);
        } catch (SQLException e) {
            throw new GenericException("Unable to transfer Sales document " + id + ". " + e.getMessage(), e);
        }
    }

    public static void transferSPPurchases(Connection conn, String id) {
        String interface_no = "";
        LOG.debug("transferSPPurchases: " + id);
        try {
            CallableStatement cstmt = conn.prepareCall("{?= call EcDp_Outbound_Interface.TransferSPPurchases(?)}");
            try {
                cstmt.registerOutParameter(1, Types.VARCHAR);
                cstmt.setString(2, id);
                cstmt.execute();
                interface_no = cstmt.getString(1);
            } finally {
                cstmt.close();
            }
            writeClob(conn, interface_no);
        } catch (SQLException e) {
            throw new GenericException("Unable to transfer Purchase document " + id + ". " + e.getMessage(), e);
        }
    }

    public static void transferSPTariffIncome(Connection conn, String id) {
        String interface_no = "";
        LOG.debug("transferSPTariffIncome: " + id);
        try {
            CallableStatement cstmt = conn.prepareCall("{?= call EcDp_Outbound_Interface.TransferSPTariffIncome(?)}");
            try {
                cstmt.registerOutParameter(1, Types.VARCHAR);
                cstmt.setString(2, id);
                cstmt.execute();
                interface_no = cstmt.getString(1);
            } finally {
                cstmt.close();
            }
            writeClob(conn, interface_no);
        } catch (SQLException e) {
            throw new GenericException("Unable to transfer Tariff Income document " + id + ". " + e.getMessage(), e);
        }
    }

    public static void transferSPTariffCost(Connection conn, String id) {
        String interface_no = "";
        LOG.debug("transferSPTariffCost: " + id);
        try {
            CallableStatement cstmt = conn.prepareCall("{?= call EcDp_Outbound_Interface.TransferSPTariffCost(?)}");
            try {
                cstmt.registerOutParameter(1, Types.VARCHAR);
                cstmt.setString(2, id);
                cstmt.execute();
                interface_no = cstmt.getString(1);
            } finally {
                cstmt.close();
            }
            writeClob(conn, interface_no);
        } catch (SQLException e) {
            throw new GenericException("Unable to transfer Tariff Cost document " + id + ". " + e.getMessage(), e);
        }
    }

    public static void transferSPJournalEntry(Connection conn, String id) {
        String interface_no = "";
        LOG.debug("transferSPJournalEntry: " + id);
        try {
            CallableStatement cstmt = conn.prepareCall("{?= call EcDp_Outbound_Interface.TransferSPJournalEntry(?)}");
            try {
                cstmt.registerOutParameter(1, Types.VARCHAR);
                cstmt.setString(2, id);
                cstmt.execute();
                interface_no = cstmt.getString(1);
            } finally {
                cstmt.close();
            }
            writeClob(conn, interface_no);
        } catch (SQLException e) {
            throw new GenericException("Unable to transfer Data Entry document " + id + ". " + e.getMessage(), e);
        }
    }

    public static void transferERPDocument(Connection conn, String id) {
        String interface_no = "";
        LOG.debug("transferERPDocument: " + id);
        try {
            CallableStatement cstmt = conn.prepareCall("{?= call EcDp_Outbound_Interface.TransferERPDocument(?)}");
            try {
                cstmt.registerOutParameter(1, Types.VARCHAR);
                cstmt.setString(2, id);
                cstmt.execute();
                interface_no = cstmt.getString(1);
            } finally {
                cstmt.close();
            }
            writeClob(conn, interface_no);
        } catch (SQLException e) {
            throw new GenericException("Unable to transfer ERP document " + id + ". " + e.getMessage(), e);
        }
    }

    //Method used to write interface files from CLOB objects into the file system
    private static void writeClob(Connection conn, String id) {
        // Declared outside the try so both error messages can name the path; it stays empty if the
        // failure happens before the row is read.
        String path = "";
        LOG.debug("writeClob: " + id);
        // The resources start as null and are assigned inside the try so the finally block can
        // close whichever ones were actually opened.
        PreparedStatement stmt = null;
        ResultSet rset = null;
        Reader clobStream = null;
        Clob clob = null;
        FileWriter fw = null;

        try {
            LOG.debug("Query for interface file write: SELECT PATH, FILE_CONTENT FROM interface_content WHERE interface_no = " + id);
            stmt = conn.prepareStatement("SELECT PATH, FILE_CONTENT FROM interface_content WHERE interface_no = ?");
            stmt.setString(1, id);
            rset = stmt.executeQuery();
            // Only the first matching row is used; with no row the method returns without writing
            // anything or raising an error.
            if (rset.next()) {
                path = rset.getString(1);
                // A null or empty PATH, or a null CLOB below, also skips the write silently.
                if (path != null && !"".equals(path)) {
                    clob = rset.getClob(2);
                    if (clob != null) {
                        clobStream = clob.getCharacterStream();
                        LOG.debug("writeClob, path: " + path);
                        File file = new File(path);
                        // FileWriter creates the file or truncates an existing one and encodes
                        // with the platform default charset.
                        fw = new FileWriter(file);
                        // read returns how many chars it filled, which can be fewer than 10; for a
                        // 25-char CLOB the loop writes 10, 10 and then 5 chars, and stops when
                        // read returns -1.
                        char[] buffer = new char[10];
                        int i = 0;
                        while ((i = clobStream.read(buffer)) != -1) {
                            fw.write(buffer, 0, i);
                        }
                    }
                }
            }
        } catch (SQLException | IOException e) {
            // SQL and IO failures are both reported as GenericException with only the path in the
            // message.
            throw new GenericException("Unable to write file : " + path);
        } finally {
            // The nested finally blocks ensure that the statement, result set and writer are still
            // released if closing the stream fails. Errors while closing the stream are only logged;
            // a failure closing the writer is reported as GenericException.
            try {
                if (clobStream != null) {
                    clobStream.close();
                }
            } catch (IOException ex) {
                LOG.error(null, ex);
            } finally {
                try {
                    ConnectionFactory.cleanUp(stmt, rset);
                    if (fw != null) {
                        fw.close();
                    }
                } catch (IOException ex) {
                    LOG.error(null, ex);
                    // A failure closing the writer is thrown from finally, so it replaces any
                    // exception already leaving the try block.
                    throw new GenericException("Unable to write file : " + path, ex);
                }
            }
        }
    }
}
