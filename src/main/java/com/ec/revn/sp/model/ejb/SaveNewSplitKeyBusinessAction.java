/*
 * Creates a new split key from the single /data/object element of a user event. execute reads its
 * properties into a SplitKeyDetails holder, calls a stored function to create the key, calls
 * another to create a split item, and inserts a SPLIT_KEY_SETUP row that links the two with the
 * given share. When that share is below 100, a second item, whose code is the first item's code
 * plus a suffix, is created and linked with the remainder, so the two shares together make 100.
 * Each step runs on the caller's connection and returns the object id the next step needs. Any
 * exception stops the sequence and is reported as status 2.
 */
package com.ec.revn.sp.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SaveNewSplitKeyBusinessAction implements BusinessAction {

    /**
     * The logger is created per instance for the runtime class, so a subclass logs under its own
     * name.
     */
    protected final Logger log = Logger.getLogger(getClass());
    protected UserEvent userEvent = null;
    private static final String ELSTART = "property[@name=\"";
    private static final String ELEND = "\"]";
    private static final String SPLIT_KEY_CODE = "SPLIT_KEY_CODE";
    private static final String SPLIT_KEY_NAME = "SPLIT_KEY_NAME";
    private static final String START_DATE = "START_DATE";
    private static final String END_DATE = "END_DATE";
    private static final String SPLIT_ITEM_CODE = "SPLIT_ITEM_CODE";
    private static final String SPLIT_ITEM_NAME = "SPLIT_ITEM_NAME";
    private static final String SPLIT_ITEM_PERCENTAGE = "SPLIT_ITEM_PERCENTAGE";
    /**
     * Used only as the CLASS_NAME value of each SPLIT_KEY_SETUP row; it is not read from the XML.
     */
    private static final String SPLIT_ITEM_OTHER = "SPLIT_SPLIT_ITEM_OTHER";
    /**
     * Appended to the entered item code to form the code of the remainder item; for example, ITEM1
     * becomes ITEM1_AUTO_FILL.
     */
    private static final String AUTO_FILL = "_AUTO_FILL";
    private static final String AUTO_FILL_NAME = "Auto-generated Split Key Item";

    public SaveNewSplitKeyBusinessAction() {
        super();
    }

    public Object execute(Connection conn) throws
        BusinessActionExecuteException {

        UserEventResponse response = new UserEventResponse();

        // Every step below can throw, and all exceptions fall to the single catch, so a failure
        // part-way leaves any rows already created through this connection.
        try {
            //Extracting Split Key details from the user Event (XML)
            SplitKeyDetails splitKeyDetails = getSplitKeyDetails();    
            
            //Create Split Key
            String splitKeyObjectId = createSplitKey(splitKeyDetails, conn);
            
            //Create Split Key Item
            String splitItemObjectId = createSplitKeyItem(splitKeyDetails.getSplitItemCode(), 
                    splitKeyDetails.getSplitItemName(), splitKeyDetails.getStartDate(), splitKeyDetails.getEndDate(), conn);
            
            //Create Split Key Share -> SPLIT_KEY_SETUP table
            Float splitKeySharePercentage = Float.parseFloat(splitKeyDetails.getSplitPercentage());
            // The percentage is parsed only after the key and the first item have been created, so
            // a missing or non-numeric percentage fails after those two calls.
            createSplitKeyShare(splitKeyObjectId, splitItemObjectId, 
                    splitKeyDetails.getStartDate(), splitKeySharePercentage, conn);
            
            //Auto populate Split Key Share if the percentage supplied is less than 100 percentage
            if(isAutoSplitKeyShareRequired(splitKeySharePercentage)) {
                // The remainder is computed in double and then cast to float; for example, an
                // entered share of 75 gives 25, and 33.3 gives approximately 66.7 because of float
                // rounding.
                Float autoSplitPercentage = (float) (100.00 - splitKeySharePercentage);
                splitItemObjectId = createSplitKeyItem(splitKeyDetails.getSplitItemCode() + AUTO_FILL, AUTO_FILL_NAME,
                        splitKeyDetails.getStartDate(), splitKeyDetails.getEndDate(), conn);
                createSplitKeyShare(splitKeyObjectId, splitItemObjectId, 
                        splitKeyDetails.getStartDate(), autoSplitPercentage, conn);
            }
            
            // Status 0 is set only when every step has finished without an exception.
            response.setStatusCode(0);
        } catch(Exception e) {
            response.setStatusCode(2);
            // The prefix is added to every failure message; a null message appears as the text
            // null.
            response.setText("ERR-00001: " + e.getMessage());
        }
        
        return response;
    }

    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        this.userEvent = userEvent;
    }
    
    
    /**
     * This method extracts all the values from the XML that is sent from the user
     * and deserializes it into a POJO.
     * @return the extracted split key details
     */

    private SplitKeyDetails getSplitKeyDetails(){
        // Properties that are absent are left unset on the holder, and none of them is checked for
        // presence here; a document with no /data/object element makes object null and throws on
        // the first lookup.
        SplitKeyDetails splitKeyDetails = new SplitKeyDetails();
        Document document = userEvent.getDocument();
        //Extracting all the details required to create Split Key and Split Key share
        Element object = (Element)document.selectSingleNode("/data/object");

        if ((Element)object.selectSingleNode(ELSTART + SPLIT_KEY_CODE + ELEND) != null) {
            splitKeyDetails.setSplitKeyCode(((Element)object.
                selectSingleNode(ELSTART + SPLIT_KEY_CODE + ELEND)).attributeValue("datavalue"));
          }
        if ((Element)object.selectSingleNode(ELSTART + SPLIT_KEY_NAME + ELEND) != null) {
            splitKeyDetails.setSplitKeyName(((Element)object.
                selectSingleNode(ELSTART + SPLIT_KEY_NAME + ELEND)).attributeValue("datavalue"));
        }
        if ((Element)object.selectSingleNode(ELSTART + START_DATE + ELEND) != null) {
            splitKeyDetails.setStartDate(((Element)object.
                selectSingleNode(ELSTART + START_DATE + ELEND)).attributeValue("datavalue"));
        }
        if ((Element)object.selectSingleNode(ELSTART + END_DATE + ELEND) != null) {
            splitKeyDetails.setEndDate(((Element)object.
                selectSingleNode(ELSTART + END_DATE + ELEND)).attributeValue("datavalue"));
        }
        if ((Element)object.selectSingleNode(ELSTART + SPLIT_ITEM_CODE + ELEND) != null) {
            splitKeyDetails.setSplitItemCode(((Element)object.
                selectSingleNode(ELSTART + SPLIT_ITEM_CODE + ELEND)).attributeValue("datavalue"));
        }
        if ((Element)object.selectSingleNode(ELSTART + SPLIT_ITEM_NAME + ELEND) != null) {
            splitKeyDetails.setSplitItemName(((Element)object.
                selectSingleNode(ELSTART + SPLIT_ITEM_NAME + ELEND)).attributeValue("datavalue"));
        }
        if ((Element)object.selectSingleNode(ELSTART + SPLIT_ITEM_PERCENTAGE + ELEND) != null) {
            splitKeyDetails.setSplitPercentage(((Element)object.
                selectSingleNode(ELSTART + SPLIT_ITEM_PERCENTAGE + ELEND)).attributeValue("datavalue"));
        }
        return splitKeyDetails;
    }
    
    /**
     * Creates the Split Key and returns its object id.
     */
    private String createSplitKey(SplitKeyDetails splitKeyDetails, Connection conn) throws SQLException, ParseException{
        
        String splitKeyObjectId = null;
        CallableStatement cstm = null;
        
        // Parameter 1 receives the function's return value, the new key's object id; parameters 2
        // to 8 are bound below in the function's argument order.
        String sql="{? = call ecdp_split_key.InsNewSplitKey(?,?,?,?,?,?,?)}";
        
        if (log.isDebugEnabled()) {
            log.debug("Arguments to create Split Key: " + splitKeyDetails);
        }
       
        try {
            cstm = conn.prepareCall(sql);
            cstm.registerOutParameter(1, Types.VARCHAR);
            
            cstm.setString(2, null);
            cstm.setString(3, splitKeyDetails.getSplitKeyCode());
            cstm.setDate(4, DateHelper.toDate(splitKeyDetails.getStartDate()));
            //Handling NULL End date
            if(splitKeyDetails.getEndDate() != null && !splitKeyDetails.getEndDate().equals("")) {
                cstm.setDate(5, DateHelper.toDate(splitKeyDetails.getEndDate()));
            } else {
                cstm.setNull(5, Types.DATE);
            }
            cstm.setString(6, ECSessionContext.getUserId(userEvent.getUserPrincipal()));
            cstm.setString(7, splitKeyDetails.getSplitKeyName());
            // The literal sent here is a fixed argument and is not the SPLIT_ITEM_OTHER constant
            // declared above.
            cstm.setString(8, "SPLIT_ITEM_OTHER");
            
            cstm.execute();
            // The out parameter can be read only after execute has run; it becomes the OBJECT_ID
            // of the share rows.
            splitKeyObjectId = cstm.getString(1);
            
        } finally {
            ConnectionFactory.cleanUp(cstm, null);
        }
        return splitKeyObjectId;
    }
    
    /**
     * Creates the Split Key Item and returns its object id.
     */
    private String createSplitKeyItem(String splitItemCode, String splitItemName, String startDate, String endDate, Connection conn) throws SQLException, ParseException{
        
        String splitKeyItemObjectId = null;
        CallableStatement cstm = null;
        
        // The function returns the new item's object id through parameter 1, which
        // createSplitKeyShare uses as SPLIT_MEMBER_ID.
        String sql="{? = call ecdp_split_key.InsNewSplitKeyItem(?,?,?,?,?)}";
        
        if (log.isDebugEnabled()) {
            log.debug("Arguments to create Split Key Item: [splitItemCode : "+splitItemCode+
                    "[splitItemName : "+splitItemName+"[startDate : "+startDate+"[endDate : "+endDate);
        }
       
        try {
            cstm = conn.prepareCall(sql);
            cstm.registerOutParameter(1, Types.VARCHAR);
            
            cstm.setString(2, splitItemCode);
            cstm.setString(3, splitItemName);
            cstm.setDate(4, DateHelper.toDate(startDate));
            //Handling Null end date
            if(endDate != null && !endDate.equals("")) {
                cstm.setDate(5, DateHelper.toDate(endDate));
            } else {
                cstm.setNull(5, Types.DATE);
            }
            cstm.setString(6, ECSessionContext.getUserId(userEvent.getUserPrincipal()));
            
            cstm.execute();
            splitKeyItemObjectId = cstm.getString(1);
            
        } finally {
            ConnectionFactory.cleanUp(cstm, null);
        }
        return splitKeyItemObjectId;
    }
    
    /**
     * Creates Split Key Share in SPLIT_KEY_SETUP table 
     */
    private void createSplitKeyShare(String splitKeyObjectId, String splitItemObjectId, String startDate, 
            Float splitShare, Connection conn) throws SQLException, ParseException{
        
        // Each share row links a key to one item from the start date onward; no end date column is
        // written.
        String sql="INSERT INTO SPLIT_KEY_SETUP (OBJECT_ID,SPLIT_MEMBER_ID,CLASS_NAME,DAYTIME,SPLIT_SHARE_MTH) " +
                "VALUES (?,?,?,?,?)";
        
        if (log.isDebugEnabled()) {
            log.debug("Arguments to create Split Key Share: [splitKeyObjectId : "+splitKeyObjectId+
                    "[splitItemObjectId : "+splitItemObjectId+"[startDate : "+startDate+"[splitShare : "+splitShare);
        }
       
        PreparedStatement sqlStatement = null;
        try {
            sqlStatement = conn.prepareStatement(sql);
            sqlStatement.setString(1, splitKeyObjectId);
            sqlStatement.setString(2, splitItemObjectId);
            sqlStatement.setString(3, SPLIT_ITEM_OTHER);
            sqlStatement.setDate(4, DateHelper.toDate(startDate));
            // Shares are stored as fractions, so the percentage is divided by 100; for example, 75
            // is stored as 0.75 and the remainder 25 as 0.25.
            sqlStatement.setFloat(5, (splitShare/100));
            
            sqlStatement.executeUpdate();
        } finally {
            ConnectionFactory.cleanUp(null, sqlStatement, null);
        }
    }
    
    /**
     * If the split key percentage is not a 100%, the remaining percentage 
     * needs to be auto split to a dummy split key item "Auto-generated Split Key Item"
     */
    private boolean isAutoSplitKeyShareRequired(Float splitPercentage){
        // A share of exactly 100 or above creates no remainder item; only values below 100,
        // including 0 and negative values, add one.
        return (splitPercentage < 100) ? true : false;
    }
}
