/*
 * Turns the changed rows of a GUI XML document into database writes for interest-bearing line
 * items. init stores the UserEvent and dumps its document when debug logging is on. execute must
 * run after init because it reads that stored event. execute walks the rows that have a status,
 * merges consecutive rows with the same INTEREST_GROUP into one InterestLineItemSet, and collects
 * single-column edits into PricingValue, CommentString, VatCode and SortOrderValue entries. It
 * then calls a stored procedure once per collected set and runs UPDATE statements on
 * cont_line_item for the collected column edits, all on the Connection passed in by the caller.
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
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class manages updates done in the gui on line items carrying interest attributes.
 *
 */

public class TransactionValuesInterestBusinessAction implements BusinessAction {

   /**
    * Set in init and read by execute for both the document and the user principal, so init must be
    * called first on the same instance; otherwise execute dereferences null.
    */
   private UserEvent ue = null;
   private Logger log = Logger.getLogger(TransactionValuesInterestBusinessAction.class);

   /**
    * Stores the event for execute. The whole document is serialised only when debug is enabled, so
    * an IOException from XMLFormatHelper.toXml blocks construction (as UnableToMakeBusinessAction)
    * only in debug mode.
    */
   public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
      ue =userEvent;
      if (log.isDebugEnabled()) {
         // Dump document
         try {
            log.debug("xml  = \n"+XMLFormatHelper.toXml(ue.getDocument()));
         } catch (IOException e) {
            throw new UnableToMakeBusinessAction("Error parsing document.");
         }
      }
   }

   /**
    * Reads every changed row of the GUI document and groups consecutive rows by INTEREST_GROUP. It
    * then regenerates the flagged groups through the database procedure and writes the single
    * column changes. Within a group, most attributes come from the first row, because each is read
    * only while it is still null. Returns status 0 on success, or status 2 with an "ERR-00001: "
    * text on SQL, parse or validation errors. Statements already executed are not rolled back in
    * this method.
    */
   public Object execute(Connection conn) throws BusinessActionExecuteException {

      // Starts with no status. Status 0 is set only at the end of the try block, and each handled
      // error path sets status 2 together with a message.
      UserEventResponse response = new UserEventResponse();
      Document document = ue.getDocument();
      //Elements in all rows previously updated in the gui
      List list = document.selectNodes("/data/object[@status != '']");
      //Attributes:
      //Input
      String objectId = null;
      // Per-group accumulators. Each one is read from the first row of a group where it is still
      // null and then kept for the rest of that group. All of them are cleared at each group
      // boundary except objectId, which is set once from the first row of the whole document.
      String transactionId = null;
      String lineItemId = null;
      Date fromDate = null;
      Date toDate = null;
      Double baseAmt = null;
      Double numDays = null;
      Double baseRate = null;
      String interestType = null;
      String name = null;
      Double rateOffset = null;
      Long compoundingPeriod = null;
      String interestGroup = null;
      // Holds the result of the base-rate database lookup for the current row, and is copied into
      // baseRate only when that lookup found a value.
      Double intBaseRate = null;
      String comment = null;
      String lineItemType = null;
      String vat_code = null;
      Double sortOrder = null;

      //Other parameters
      boolean genInterestLi = false;
      // The INTEREST_GROUP of the group being accumulated. genInterestLi, declared just above, is
      // raised when a regeneration-relevant property read for this group has status modify or
      // create, and only then is the group turned into an InterestLineItemSet.
      String intGroup = null;
      // Replaces a null check for the to-date. INTEREST_TO_DATE is re-read on each row of a group
      // until a row reports a status other than unchanged. For example, rows with statuses
      // unchanged, modify, unchanged take toDate from the second row, and the third row is not
      // read.
      String toDateStatus = "unchanged";
      //Storing comments/pricing values in separate lists
      ArrayList pricingValues = new ArrayList();
      ArrayList commentStrings = new ArrayList();
      // These lists collect entries across all groups and are written in list order after the
      // loop. Pricing, comment and VAT entries are keyed by line item key, while sort order
      // entries are keyed by interest group.
      ArrayList interestLineItemSets = new ArrayList();
      ArrayList vatCodes = new ArrayList();
      ArrayList sortOrders = new ArrayList();
      //Statements
      CallableStatement cs = null;
      // cs is shared by the base-rate lookup and the generation procedure, so it is cleaned up
      // before each new prepareCall. ps is prepared again for each UPDATE. Both are released in
      // the finally block.
      PreparedStatement ps = null;
      try {
         log.debug("ssk list size: " + list.size());
         Iterator it = list.iterator();
         //Step1: Iterate through all rows
         while (it.hasNext()) {
            Element object = (Element)it.next();
            // Serialises the row's owning document, not just the row, on every pass. This call is
            // not guarded by isDebugEnabled.
            log.debug("ssk: " + XMLFormatHelper.toXml(object.getDocument()));
            // Every row must carry an INTEREST_GROUP property with a status-bearing element,
            // because its value decides where one group ends and the next begins.
            String currIntGroup = ((Element)object.selectSingleNode("property[@name=\"INTEREST_GROUP\"]")).attributeValue("datavalue");
            if (log.isDebugEnabled()) {
               log.debug("Current interest group: " + currIntGroup);
            }
            //New interest group - run previous: 
            if ((intGroup == null) || ("".equals(currIntGroup)) || (!(currIntGroup.equals(intGroup)))) {
               // A boundary is taken on the first row, on any row whose INTEREST_GROUP is empty,
               // and whenever the value differs from the previous row. For example, groups A, A,
               // B, '', '' give four groups: {A,A}, {B}, {''} and {''}. Rows with an empty group
               // therefore never merge. On the first row genInterestLi is still false, so nothing
               // is flushed.
               if (log.isDebugEnabled()) {
                  log.debug("New interest group found.");
               }
               intGroup = currIntGroup;
               //Only add this line item set if at least one field triggering regeneration has been changed
               if (genInterestLi) {
                  if (log.isDebugEnabled()) {
                     log.debug("\t");
                     log.debug("Object_id: " + objectId);
                     log.debug("Transaction_id: " + transactionId);
                     log.debug("Line_item_id: " + lineItemId);
                     log.debug("From_date: " + fromDate);
                     log.debug("To_date: " + toDate);
                     log.debug("Base_amt: " + baseAmt.doubleValue());
                     log.debug("Base_rate: " + baseRate.doubleValue());
                     log.debug("Interest Type: " + interestType);
                     log.debug("Name: " + name);
                     log.debug("Rate offset: " + rateOffset);
                     log.debug("Compounding period: " + compoundingPeriod.longValue());
                     log.debug("Interest Group: " + interestGroup);
                     log.debug("Comment: " + comment);
                     log.debug("Line item type: " + lineItemType);
                     log.debug("GenInterestLi: " + genInterestLi);
                     log.debug("VAT Code: " + vat_code);
                     log.debug("SortOrder" + sortOrder);
                  }
                  
                  //Add line item set to list
                  InterestLineItemSet ilis = new InterestLineItemSet(transactionId, lineItemId, fromDate, toDate, baseAmt, baseRate, interestType,
                  name, rateOffset, compoundingPeriod, interestGroup, numDays, comment, lineItemType, sortOrder);
                  // The set captures the previous group's values before they are cleared below.
                  // Its lineItemId is the key of that group's last row, because lineItemId is
                  // overwritten on every row.
                  interestLineItemSets.add(ilis);
               }
               if (log.isDebugEnabled()) {
                           log.debug("Preparing for next line item set.");
               }
               //Reset variables
               transactionId = null;
               // Clearing these lets the null checks below read them again from the new group's
               // first row. objectId and intBaseRate are not cleared here.
               lineItemId = null;
               fromDate = null;
               toDate = null;
               baseAmt = null;
               numDays = null;
               baseRate = null;
               interestType = null;
               name = null;
               rateOffset = null;
               compoundingPeriod = null;
               interestGroup = null;
               comment = null;
               lineItemType = null;
               genInterestLi = false;
               toDateStatus = "unchanged";
               vat_code = null;
               sortOrder = null;
            }
            //Step2: Get objectId (for check when Inserting)
            if (objectId == null) {
               // Taken once from the first row of the document. It is used as object_id for every
               // procedure call and every UPDATE that follows.
               objectId = ((Element)object.selectSingleNode("property[@name=\"OBJECT_ID\"]")).attributeValue("datavalue");
               if (log.isDebugEnabled()) {
                  log.debug("objectId: " + objectId);
               }
            }
            // Read on every row, not once per group. Pricing, comment and VAT entries therefore
            // carry the line item key of the row that holds the change.
            lineItemId = ((Element)object.selectSingleNode("property[@name=\"LINE_ITEM_KEY\"]")).attributeValue("datavalue");
            if (log.isDebugEnabled()) {
               log.debug("lineItemId: " + lineItemId);
            }
            //Step3: Transaction ID
            if (transactionId == null) {
               // Read only on a group's first row. A TRANSACTION_KEY status of modify or create
               // there marks the group for regeneration. Because equals is called on the status
               // value, each property checked this way must have a status attribute.
               Element transactionIdElem = (Element) object.selectSingleNode("property[@name=\"TRANSACTION_KEY\"]");
               transactionId = transactionIdElem.attributeValue("datavalue");
               if (log.isDebugEnabled()) {
                  log.debug("transactionId: " + transactionId);
               }
               if ((transactionIdElem.attributeValue("status").equals("modify")) || (transactionIdElem.attributeValue("status").equals("create"))) {
                     genInterestLi = true;
               }
            }
            
            //Step4: Get Link values - if status is modify, do an update
            Element pricingValueElem = (Element)object.selectSingleNode("property[@name=\"PRICING_VALUE\"]");
            if (log.isDebugEnabled()) {
               log.debug("pricingValueElem: " + pricingValueElem);
            }
            // Pricing value is tracked per row, unlike most group attributes. Every row whose
            // PRICING_VALUE status is modify adds an entry, whether or not its group is
            // regenerated.
            String pricingStatus = pricingValueElem.attributeValue("status");
            //Check if PRICING_VALUE has changed
            if (pricingStatus.equals("modify")) {
               String tempValue = pricingValueElem.attributeValue("datavalue");
               //Error check - values are mandatory in the GUI:
               if ((tempValue == null) || (tempValue.equals(""))) {
                  throw new GenericException("Pricing Value cannot be empty.");
               }
               // Text that is not a number makes Double.parseDouble throw NumberFormatException.
               // That exception is unchecked and is not one of the types caught below.
               Double pricingValue = new Double(Double.parseDouble(tempValue));
               pricingValues.add(new PricingValue(lineItemId, pricingValue, pricingStatus));
            }
            //Check if attributes requiring rebuild is changed:
            //TRANSACTION_KEY INCL status - See Step3
            //INTEREST_TYPE
            if (interestType == null) {
               // The mandatory group attributes below follow the same pattern. Each is read only
               // while still null, so the first row of a group supplies both the value and its
               // status. Empty text is rejected with GenericException, which ends processing with
               // status 2, and a modify or create status raises genInterestLi.
               Element intTypeElem = (Element) object.selectSingleNode("property[@name=\"INTEREST_TYPE\"]"); //Should be the same
               interestType = intTypeElem.attributeValue("datavalue");
               //Error check - values are mandatory in the GUI:
               if ((interestType == null) || (interestType.equals(""))) {
                  throw new GenericException("Interest Type cannot be empty.");
               }
               if ((intTypeElem.attributeValue("status").equals("modify")) || (intTypeElem.attributeValue("status").equals("create"))) {
                     genInterestLi = true;
               }
            }
            //NAME
            if(name == null) {
               Element nameElem = (Element) object.selectSingleNode("property[@name=\"NAME\"]"); //Should be the same
               name = nameElem.attributeValue("datavalue");
               //Error check - values are mandatory in the GUI:
               if ((name == null) || (name.equals(""))) {
                  throw new GenericException("Description cannot be empty.");
               }
               if ((nameElem.attributeValue("status").equals("modify")) || (nameElem.attributeValue("status").equals("create"))) {
                  genInterestLi = true;
               }
            }
            //INTEREST_BASE_AMOUNT
            if (baseAmt == null) {
               Element baseAmtElem = (Element) object.selectSingleNode("property[@name=\"INTEREST_BASE_AMOUNT\"]");
               String tempValue = baseAmtElem.attributeValue("datavalue");
               //Error check - values are mandatory in the GUI:
               if ((tempValue == null) || (tempValue.equals(""))) {
                  throw new GenericException("Base Amount cannot be empty.");
               }
               baseAmt =  new Double(Double.parseDouble(tempValue));
               if ((baseAmtElem.attributeValue("status").equals("modify")) || (baseAmtElem.attributeValue("status").equals("create"))) {
                        genInterestLi = true;
               }
            }
            //INTEREST_NUM_DAYS
            if (numDays == null) {
               Element numDaysElem = (Element) object.selectSingleNode("property[@name=\"INTEREST_NUM_DAYS\"]");
               String tempValue = numDaysElem.attributeValue("datavalue");
               //Error check - values are mandatory in the GUI:
               if ((tempValue == null) || (tempValue.equals(""))) {
                  throw new GenericException("NumDays cannot be empty.");
               }
               numDays = new Double(Double.parseDouble(tempValue));
               // For INTEREST_NUM_DAYS only a modify status raises the flag, not create.
               if (numDaysElem.attributeValue("status").equals("modify")) {
                  genInterestLi = true;
               }
            }
            //Step5: RATE_OFFSET
            if (rateOffset == null) {
               Element rateOffsetElem = (Element) object.selectSingleNode("property[@name=\"RATE_OFFSET\"]");
               String tempValue = rateOffsetElem.attributeValue("datavalue");
               //Error check - values are mandatory in the GUI:
               if ((tempValue == null) || (tempValue.equals(""))) {
                  throw new GenericException("Rate Offset cannot be empty.");
               }
               rateOffset = new Double(Double.parseDouble(tempValue));
               if ((rateOffsetElem.attributeValue("status").equals("modify")) || (rateOffsetElem.attributeValue("status").equals("create"))) {
                        genInterestLi = true;
               }
            }
            //COMPOUNDING_PERIOD
            if(compoundingPeriod == null){
               Element cpElem = (Element) object.selectSingleNode("property[@name=\"COMPOUNDING_PERIOD\"]");
               String tempValue = cpElem.attributeValue("datavalue");
               //Error check - values are mandatory in the GUI:
               if ((tempValue == null) || (tempValue.equals(""))) {
                  throw new GenericException("Compounding Period cannot be empty.");
               }
               compoundingPeriod = new Long(Long.parseLong(tempValue));
               if ((cpElem.attributeValue("status").equals("modify")) || (cpElem.attributeValue("status").equals("create"))) {
                        genInterestLi = true;
               }
            }
            //INTEREST_GROUP
            if(interestGroup == null) {
               // Read without any status check, so this value alone never raises genInterestLi. It
               // is the same property used in the grouping test.
               Element interestGroupElem = (Element) object.selectSingleNode("property[@name=\"INTEREST_GROUP\"]"); //Should be the same
               interestGroup = interestGroupElem.attributeValue("datavalue");
            }
            //INTEREST_FROM_DATE
            if (fromDate == null) {
               Element fromDateElem = (Element)object.selectSingleNode("property[@name=\"INTEREST_FROM_DATE\"]");
               // DateHelper.toDate can raise ParseException, which is caught below and reported
               // with status 2.
               fromDate = DateHelper.toDate(fromDateElem.attributeValue("datavalue"));
               if ((fromDateElem.attributeValue("status").equals("modify")) || (fromDateElem.attributeValue("status").equals("create"))) {
                  genInterestLi = true;
               }            
            }
            //INTEREST_TO_DATE
            if (toDateStatus.equals("unchanged")) {
               Element toDateElem = (Element)object.selectSingleNode("property[@name=\"INTEREST_TO_DATE\"]");
               toDateStatus = toDateElem.attributeValue("status");               
               toDate = DateHelper.toDate(toDateElem.attributeValue("datavalue"));
               if ((toDateStatus.equals("modify")) || (toDateStatus.equals("create"))) {
                  genInterestLi = true;
               }            
            }
            
            //BASE_RATE
            if(baseRate == null) {
               // BASE_RATE is optional. A non-empty value is handled like the other group
               // attributes. An empty value triggers a database lookup that uses fromDate and
               // interestType, so those two must already have been read earlier in this loop
               // iteration or group.
               Element baseRateElem = (Element) object.selectSingleNode("property[@name=\"BASE_RATE\"]");
               String tempValue = baseRateElem.attributeValue("datavalue");
               
               //Base Rate is not mandatory in GUI (to be entered if NOT price index)
               if ((tempValue != null) && (!tempValue.equals(""))) {
                  baseRate = new Double(Double.parseDouble(tempValue));
                  if ((baseRateElem.attributeValue("status").equals("modify")) || (baseRateElem.attributeValue("status").equals("create"))) {
                        genInterestLi = true;
                  }
               }
               //Check if a price index is mapped if no value was entered
               else {
                  //Nothing entered - Call GetInterestBaseRate to check:
                  log.debug("calling ecdp_line_item.GetInterestBaseRate with parameters " + DateHelper.toIsoDate(fromDate) + ", DAY, PCT, " + interestType);
                  // Releases the statement left by a lookup on an earlier group before cs is
                  // pointed at a new call.
                  ConnectionFactory.cleanUp(cs, null);
                  cs = conn.prepareCall("{? = call " + "ecdp_line_item.GetInterestBaseRate(?,?,?,?)}");
                  // Parameter 1 is the function's return value. Parameters 2 to 5 are the
                  // from-date, the literals DAY and PCT, and the interest type.
                  cs.registerOutParameter(1, Types.NUMERIC);
                  cs.setDate(2, fromDate);
                  cs.setString(3, "DAY");
                  cs.setString(4, "PCT");
                  cs.setString(5, interestType);
                  cs.execute();                  
                  // getDouble returns 0 for SQL NULL, so wasNull is what detects that no rate was
                  // found. A NaN result is rejected as well.
                  intBaseRate = new Double(cs.getDouble(1));
                  if (cs.wasNull() || intBaseRate.isNaN()) {
                        throw new GenericException("Base Rate was not entered nor found as Price Index. Base Rate cannot be empty.");
                  }
                  else {
                        baseRate = intBaseRate;
                        // A rate found in the database always marks the group for regeneration,
                        // even when no field of the group was edited.
                        genInterestLi = true;
                  }
               }
            }
            //COMMENTS
            if(comment == null) {
               // Read from the first row of the group whose COMMENTS value is not null. The text
               // is kept for the InterestLineItemSet, and a changed comment is also queued for a
               // direct column update under that row's line item key.
               Element commentElem = (Element)object.selectSingleNode("property[@name=\"COMMENTS\"]");
               comment = commentElem.attributeValue("datavalue");
               String commentStatus = commentElem.attributeValue("status");
               if (log.isDebugEnabled()) {
                  log.debug("Check if comment should be updated - " + commentStatus + ": " + comment);
               }
               if (commentStatus.equals("modify") || commentStatus.equals("create")) {
                  String tempValue = commentElem.attributeValue("datavalue");
                  commentStrings.add(new CommentString(lineItemId, tempValue, commentStatus));
               }
            }
            //LINE_ITEM_TYPE
            if (lineItemType == null) {
               Element liTypeElem = (Element) object.selectSingleNode("property[@name=\"LINE_ITEM_TYPE\"]"); //Should be the same
               lineItemType = liTypeElem.attributeValue("datavalue");
               //Error check - values are mandatory in the GUI:
               if ((lineItemType == null) || (lineItemType.equals(""))) {
                  throw new GenericException("Line Item Type cannot be empty.");
               }
               if ((liTypeElem.attributeValue("status").equals("modify")) || (liTypeElem.attributeValue("status").equals("create"))) {
                  genInterestLi = true;
               }
            }
            //VAT_CODE
            if(vat_code == null) {
               // Read like the comment. Only a modify status queues a VAT change for the direct
               // column update.
               Element vatcodeElem = (Element)object.selectSingleNode("property[@name=\"VAT_CODE\"]");
               vat_code = vatcodeElem.attributeValue("datavalue");
               String vatCodeStatus = vatcodeElem.attributeValue("status");
               if (log.isDebugEnabled()) {
                  log.debug("Check if VAT code should be updated - " + vatCodeStatus + ": " + vat_code);
               }
               if (vatCodeStatus.equals("modify")) {
                  String tempValue = vatcodeElem.attributeValue("datavalue");
                  vatCodes.add(new VatCode(lineItemId, tempValue, vatCodeStatus));
               }
            }
            //SORT_ORDER
            if(sortOrder == null) {
               // SORT_ORDER must not be empty. A queued change is keyed by the group's
               // INTEREST_GROUP, which was read earlier in this iteration or group, and is not
               // keyed by a line item.
               Element sortOrderElem = (Element) object.selectSingleNode("property[@name=\"SORT_ORDER\"]");
               String tempValue = sortOrderElem.attributeValue("datavalue");
               if ((tempValue != null) && (!tempValue.equals(""))) {
                  sortOrder = new Double(Double.parseDouble(tempValue));
                  String sortOrderStatus = sortOrderElem.attributeValue("status");
                  if (log.isDebugEnabled()) {
                     log.debug("Check if sortOrder should be updated - " + sortOrderStatus + ": " + sortOrder);
                  }
                  if (sortOrderStatus.equals("modify") || sortOrderStatus.equals("create")) {
                     sortOrders.add(new SortOrderValue(interestGroup, sortOrder, sortOrderStatus));
                  }
               }
               else {
                  throw new GenericException("sortOrder Type cannot be empty.");                  
               }
            }
         }//End looping through all data items
         //Add last item to list, if changes performed:
         //Only add this line item set if at least one field triggering regeneration has been changed
         if (genInterestLi) {
            // The loop flushes a group only when the next group starts, so the last group is
            // flushed here under the same genInterestLi rule.
            if (log.isDebugEnabled()) {
               log.debug("Attributes found:");
               log.debug("Object_id: " + objectId);
               log.debug("Transaction_id: " + transactionId);
               log.debug("Line_item_id: " + lineItemId);
               log.debug("From_date: " + fromDate);
               log.debug("To_date: " + toDate);
               log.debug("Base_amt: " + baseAmt.doubleValue());
               log.debug("Base_rate: " + baseRate.doubleValue());
               log.debug("Interest Type: " + interestType);
               log.debug("Name: " + name);
               log.debug("Rate offset: " + rateOffset);
               log.debug("Compounding period: " + compoundingPeriod.longValue());
               log.debug("Interest Group: " + interestGroup);
               log.debug("GenInterestLi: " + genInterestLi);
               log.debug("Interest Days: " + numDays);
               log.debug("Comment: " + comment);
               log.debug("Line Item Type: " + lineItemType);
               log.debug("Sort Order: " + sortOrder);
            }

            //Add line item set to list
            InterestLineItemSet ilis = new InterestLineItemSet(transactionId, lineItemId, fromDate, toDate, baseAmt, baseRate, interestType,
                          name, rateOffset, compoundingPeriod, interestGroup, numDays, comment, lineItemType, sortOrder);
            interestLineItemSets.add(ilis);
         }
         //Now all interest values extracted - run procedure
         if (!interestLineItemSets.isEmpty()) {
            // Skipped entirely when no group was flagged for regeneration.
            if (log.isDebugEnabled()) {
               log.debug("Number of LI being runned: " + interestLineItemSets.size());
            }
            //Prepare procedure for running data:

            ConnectionFactory.cleanUp(cs, null);
            // One callable statement with 17 inputs is prepared once and reused for every set. The
            // session user id is resolved once for all calls.
            cs = conn.prepareCall("{call "+"EcDp_Line_Item.GenInterestLineItemSetFromApp(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
            String user = ECSessionContext.getUserId(ue.getUserPrincipal());
            //Iterate through lines and run procedure      
            for (int i = 0; i <= (interestLineItemSets.size() - 1); i++) {
               InterestLineItemSet ilis = (InterestLineItemSet)interestLineItemSets.get(i);
               log.debug("EcDp_Line_Item.GenInterestLineItemSetFromApp.");
               // Parameter order must match the procedure: object, transaction, line item,
               // from-date, to-date, base amount, base rate, interest type, name, rate offset,
               // compounding period, interest group, number of days, user, line item type,
               // comment, sort order. Note that line item type comes before comment.
               cs.setString(1,objectId);
               cs.setString(2,ilis.getTransactionId());
               cs.setString(3,ilis.getLineItemId());
               cs.setDate(4,ilis.getInterestFromDate());
               cs.setDate(5,ilis.getInterestToDate());
               // The numeric wrappers here are never null, because the parsing loop throws
               // GenericException whenever one of them would stay empty, and a base rate is either
               // parsed, fetched, or rejected.
               cs.setDouble(6,ilis.getBaseAmt().doubleValue());
               cs.setDouble(7,ilis.getBaseRate().doubleValue());
               cs.setString(8,ilis.getInterestType());
               cs.setString(9, ilis.getName());
               cs.setDouble(10,ilis.getRateOffset().doubleValue());
               cs.setLong(11,ilis.getCompoundingPeriod().longValue());
               cs.setString(12,ilis.getInterestGroup());
               cs.setDouble(13,ilis.getNumDays().doubleValue());
               cs.setString(14,user);
               cs.setString(15,ilis.getLineItemType());
               cs.setString(16,ilis.getComment());
               cs.setDouble(17,ilis.getSortOrder().doubleValue());
               if (log.isDebugEnabled()) {
                  log.debug("Executing EcDp_Line_Item.GenInterestLineItemSetFromApp("+ objectId + "," + ilis.getTransactionId() + "," + ilis.getLineItemId() + "," + ilis.getInterestFromDate() + "," + ilis.getInterestToDate() + "," + ilis.getBaseAmt().doubleValue() + "," + ilis.getBaseRate().doubleValue() + "," + ilis.getInterestType() + "," + ilis.getName() + "," + ilis.getRateOffset().doubleValue() + "," + ilis.getCompoundingPeriod().longValue() + "," + ilis.getInterestGroup() + "," + ilis.getNumDays().doubleValue() + "," + user +"," + ilis.getLineItemType() + "," + ilis.getComment());   
               }
               //Exec
               cs.execute();
               if (log.isDebugEnabled()) {
                  log.debug("Update done...");
               }   
            }
         }
         // The single column changes are written whether or not a group was regenerated.
         {
            //Check if pricing_value has been updated:
            // If so - update cont_line_item with the values
            log.debug("Checking if pricing_value is changed...");
            // Each UPDATE records the session user in last_updated_by and matches rows on
            // object_id plus line_item_key. ps is still null here, so no cleanup is needed before
            // the first prepare.
            String sql = "UPDATE cont_line_item SET pricing_value=?,last_updated_by=? WHERE object_id=? AND line_item_key=?";
            ps = conn.prepareStatement(sql);
            for (int i = 0; i <= (pricingValues.size() - 1); i++) {
               PricingValue p = (PricingValue)pricingValues.get(i);
               // Pricing entries are added only with status modify, so each collected entry is
               // written.
               if (p.getStatus().equals("modify")) {
                  if (log.isDebugEnabled()) {
                     log.debug("Updating line_item: " + p.getLineItemId() + " with value " + p.getValue());
                  }
                  ps.setDouble(1, p.getValue());
                  ps.setString(2, ECSessionContext.getUserId(ue.getUserPrincipal()));
                  ps.setString(3, objectId);
                  ps.setString(4, p.getLineItemId());
                  //Exec
                  ps.execute();
               }
            }
            //Check if comments has been updated:
            //If so - update cont_line_item with the values
            log.debug("Checking if comment is changed...");
            sql = "UPDATE cont_line_item SET comments=?,last_updated_by=? WHERE object_id=? AND line_item_key=?";
            // Releases the previous statement before ps is reassigned, so only the current one is
            // left for the finally block.
            ConnectionFactory.cleanUp(ps, null);
            ps = conn.prepareStatement(sql);
            for (int i = 0; i <= (commentStrings.size() - 1); i++) {
               CommentString p = (CommentString)commentStrings.get(i);
               if (p.getStatus().equals("modify")) {
                  if (log.isDebugEnabled()) {
                     log.debug("Updating line_item: " + p.getLineItemId() + " with comment " + p.getComment());
                  }
                  ps.setString(1, p.getComment());
                  ps.setString(2, ECSessionContext.getUserId(ue.getUserPrincipal()));
                  ps.setString(3, objectId);
                  ps.setString(4, p.getLineItemId());
                  //Exec
                  ps.execute();
               }
            }
            //Check if vat_code has been updated:
            // If so - update cont_line_item with the values
            log.debug("Checking if vat_code is changed...");
            sql = "UPDATE cont_line_item SET vat_code=?,last_updated_by=? WHERE object_id=? AND line_item_key=?";
            ConnectionFactory.cleanUp(ps, null);
            ps = conn.prepareStatement(sql);
            for (int i = 0; i <= (vatCodes.size() - 1); i++) {
               VatCode p = (VatCode)vatCodes.get(i);
               // VAT entries are queued only with status modify, so each collected entry is
               // written.
               if (p.getStatus().equals("modify")) {
                  if (log.isDebugEnabled()) {
                     log.debug("Updating line_item: " + p.getLineItemId() + " with vat_code " + p.getVatCode());
                  }
                  ps.setString(1, p.getVatCode());
                  ps.setString(2, ECSessionContext.getUserId(ue.getUserPrincipal()));
                  ps.setString(3, objectId);
                  ps.setString(4, p.getLineItemId());
                  //Exec
                  ps.execute();
               }
            }
            
            //Check if sort_order has been updated:
            // If so - update cont_line_item with the values
            log.debug("Checking if sortOrder is changed...");
            // Matches on interest_group instead of line_item_key, so one entry updates every
            // cont_line_item row of that object and group.
            sql = "UPDATE cont_line_item SET sort_order=?,last_updated_by=? WHERE object_id=? AND interest_group=?";
            ConnectionFactory.cleanUp(ps, null);
            ps = conn.prepareStatement(sql);
            for (int i = 0; i <= (sortOrders.size() - 1); i++) {
               SortOrderValue p = (SortOrderValue)sortOrders.get(i);
               if (p.getStatus().equals("modify")) {
                  if (log.isDebugEnabled()) {
                     log.debug("Updating interest_group: " + p.getInterestGroup() + " with sort_order " + p.getSortOrder());
                  }
                  ps.setDouble(1, p.getSortOrder());
                  ps.setString(2, ECSessionContext.getUserId(ue.getUserPrincipal()));
                  ps.setString(3, objectId);
                  ps.setString(4, p.getInterestGroup());
                  //Exec
                  ps.execute();
               }               
            }
         }
         // Reached only after every procedure call and UPDATE completed without an exception.
         response.setStatusCode(0);
      } catch (SQLException e) {
         // The three handled exception types produce the same response: status 2 and the exception
         // message prefixed with ERR-00001. Stack traces are printed only when debug is enabled.
         log.warn("Failed update ");
         response.setStatusCode(2);
         response.setText("ERR-00001: "+e.getMessage());
         if (log.isDebugEnabled()) {
            e.printStackTrace();
         }
      } catch (ParseException e) {
         log.warn("Failed update ");
         response.setStatusCode(2);
         response.setText("ERR-00001: "+e.getMessage());
         if (log.isDebugEnabled()) {
            e.printStackTrace();
         }
      } catch (GenericException e) {
         log.warn("Failed update ");
         response.setStatusCode(2);
         response.setText("ERR-00001: "+e.getMessage());
         if (log.isDebugEnabled()) {
            e.printStackTrace();
         }
      } catch (IOException e) {
         // Raised by XMLFormatHelper.toXml during the row loop.
         e.printStackTrace();
      } finally {
         // Runs on success and on every exception path, handing both statements to
         // ConnectionFactory.cleanUp.
         ConnectionFactory.cleanUp(cs, null);
         ConnectionFactory.cleanUp(ps, null);
      }
      return response;
   }

   /* Inner class for pricing values */
   private class PricingValue {
      /**
       * One changed PRICING_VALUE of one line item. The status is kept so the update loop can
       * filter on it.
       */
      private String lineItemId;
      private Double value;
      private String status;
      
      PricingValue(String lineItemId, Double value, String status) {
         this.lineItemId = lineItemId;
         this.value = value;
         this.status = status;
      }
      String getLineItemId() {
         return lineItemId;
      }
      /**
       * Unboxes the stored Double. It is only constructed with a parsed number, so the value is
       * never null.
       */
      double getValue() {
         return value;
      }
      String getStatus() {
         return status;
      }
   }
   /* Inner class for comments */
   private class CommentString {
      /**
       * One changed COMMENTS value, keyed by the line item key of the row that held it.
       */
      private String lineItemId;
      private String comment;
      private String status;
      
      CommentString(String lineItemId, String comment, String status) {
         this.lineItemId = lineItemId;
         this.comment = comment;
         this.status = status;
      }
      String getLineItemId() {
         return lineItemId;
      }
      String getComment() {
         return comment;
      }
      String getStatus() {
         return status;
      }
   }
   /* Inner class for vat_code */
   private class VatCode{
      /**
       * One changed VAT_CODE value, keyed by the line item key of the row that held it.
       */
      private String lineItemId;
      private String vat_code;
      private String status;

      VatCode(String lineItemId, String vat_code, String status) {
         this.lineItemId = lineItemId;
         this.vat_code = vat_code;
         this.status = status;
      }
      String getLineItemId() {
         return lineItemId;
      }
      String getVatCode() {
         return vat_code;
      }
      String getStatus() {
         return status;
      }
   }
   /* Inner class for sortOrder values */
   private class SortOrderValue {
      /**
       * A sort order change keyed by interest group rather than by line item. The later UPDATE
       * applies it to all rows of that object and group.
       */
      private String interestGroup;
      private Double sortOrder;
      private String status;
      
      SortOrderValue(String interestGroup, Double sortOrder, String status) {
         this.interestGroup = interestGroup;
         this.sortOrder = sortOrder;
         this.status = status;
      }
      String getInterestGroup() {
         return interestGroup;
      }
      /**
       * Unboxes the stored Double. It is only constructed after a successful parse, so the value
       * is never null.
       */
      double getSortOrder() {
         return sortOrder;
      }
      String getStatus() {
         return status;
      }      
   }


   /* Inner class for interest values */
   private class InterestLineItemSet{
      /**
       * A snapshot of one group's accumulated values, passed field by field to the generation
       * procedure. The numeric fields are wrappers and are unboxed by the caller.
       */
      private String lineItemId;
      private String transactionId;
      private Date interestFromDate;
      private Date interestToDate;
      private Double baseAmt;
      private Double baseRate;
      private String interestType;
      private String name;
      private Double rateOffset;
      private Long compoundingPeriod;
      private String interestGroup;
      private Double numDays;
      private String comment;
      private String lineItemType;
      private Double sortOrder;

      /**
       * Takes transactionId before lineItemId, the reverse of the field order. Callers must follow
       * this parameter order or the two keys are swapped.
       */
      InterestLineItemSet(String transactionId, String lineItemId, Date fromDate, Date toDate, Double baseAmt, Double baseRate, String interestType, 
                  String name, Double rateOffset, Long compoundingPeriod, String interestGroup, Double numDays, String comment, String lineItemType, Double sortOrder) {
         this.transactionId = transactionId;
         this.lineItemId = lineItemId;
         this.interestFromDate = fromDate;
         this.interestToDate = toDate;
         this.baseAmt = baseAmt;
         this.baseRate = baseRate;
         this.interestType = interestType;
         this.name = name;
         this.rateOffset = rateOffset;
         this.compoundingPeriod = compoundingPeriod;
         this.interestGroup = interestGroup;
         this.numDays = numDays;
         this.comment = comment;
         this.lineItemType = lineItemType;
         this.sortOrder = sortOrder;
      }

      /**
       * Plain accessors. The procedure call in execute reads each of them once per set.
       */
      String getTransactionId() {
         return transactionId;
      }
      String getLineItemId() {
         return lineItemId;
      }
      Double getBaseAmt() {
         return baseAmt;
      }
      Double getBaseRate() {
         return baseRate;
      }
      Date getInterestFromDate() {
         return interestFromDate;
      }
      Date getInterestToDate() {
         return interestToDate;
      }
      Long getCompoundingPeriod() {
         return compoundingPeriod;
      }
      String getInterestGroup() {
         return interestGroup;
      }
      String getInterestType() {
         return interestType;
      }
      String getName() {
         return name;
      }
      Double getRateOffset() {
         return rateOffset;
      }      
      Double getNumDays() {
         return numDays;
      }
      String getComment() {
         return comment;
      }
      String getLineItemType() {
         return lineItemType;
      }
      Double getSortOrder(){
         return sortOrder;
      }
   }

}
