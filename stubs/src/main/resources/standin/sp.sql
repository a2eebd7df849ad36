-- Stand-in tables and PL/SQL aliases for the revenue sp jobs (com.ec.revn.sp), written from their SQL;
-- schema.sql says how.

-- Contract, price, split-key and template setup (sp): tables and PL/SQL that those actions name.
CREATE TABLE IF NOT EXISTS OBJECTS (OBJECT_ID VARCHAR2(32), CLASS_NAME VARCHAR2(32));
ALTER TABLE OBJECTS_RELATION ADD COLUMN IF NOT EXISTS LAST_UPDATED_BY VARCHAR2(32);
ALTER TABLE OBJECTS_RELATION ADD COLUMN IF NOT EXISTS REV_TEXT VARCHAR2(2000);
CREATE TABLE IF NOT EXISTS CONT_PRICE_STRUCT (OBJECT_ID VARCHAR2(32), PRODUCT_OBJECT_ID VARCHAR2(32),
    PRICE_CONCEPT_OBJECT_ID VARCHAR2(32), CREATED_BY VARCHAR2(30), DAYTIME DATE);
CREATE TABLE IF NOT EXISTS OV_PRODUCT_NODE_ITEM (OBJECT_ID VARCHAR2(32), NODE_ID VARCHAR2(32), DAYTIME DATE);
CREATE TABLE IF NOT EXISTS OV_TRANSACTION_TEMPLATE (OBJECT_ID VARCHAR2(32), CONTRACT_DOC_ID VARCHAR2(32),
    OBJECT_START_DATE DATE, OBJECT_END_DATE DATE, LAST_UPDATED_BY VARCHAR2(30));
CREATE SCHEMA IF NOT EXISTS EcDp_Objects;
CREATE ALIAS IF NOT EXISTS EcDp_Objects.InsNewToObj FOR "recorder.EcDp_Objects.InsNewToObj.call";
CREATE ALIAS IF NOT EXISTS EcDp_Objects.DelObj FOR "recorder.EcDp_Objects.DelObj.call";
CREATE ALIAS IF NOT EXISTS EcDp_Objects.SetObjAttrValue FOR "recorder.EcDp_Objects.SetObjAttrValue.call";
CREATE ALIAS IF NOT EXISTS EcDp_Objects.SetObjRelAttrText FOR "recorder.EcDp_Objects.SetObjRelAttrText.call";
CREATE ALIAS IF NOT EXISTS EcDp_Objects.GetObjIdToRel FOR "recorder.EcDp_Objects.GetObjIdToRel.call";
CREATE ALIAS IF NOT EXISTS EcDp_Objects.GetObjEndDate FOR "recorder.EcDp_Objects.GetObjEndDate.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Contract_Setup;
CREATE ALIAS IF NOT EXISTS EcDp_Contract_Setup.DelContract FOR "recorder.EcDp_Contract_Setup.DelContract.call";
CREATE ALIAS IF NOT EXISTS EcDp_Contract_Setup.DelContractDoc FOR "recorder.EcDp_Contract_Setup.DelContractDoc.call";
CREATE ALIAS IF NOT EXISTS EcDp_Contract_Setup.AddContractArea FOR "recorder.EcDp_Contract_Setup.AddContractArea.call";
CREATE ALIAS IF NOT EXISTS EcDp_Contract_Setup.DelTransactionTemplate FOR "recorder.EcDp_Contract_Setup.DelTransactionTemplate.call";
CREATE ALIAS IF NOT EXISTS EcDp_Contract_Setup.UpdateFactorAdjustedPrice FOR "recorder.EcDp_Contract_Setup.UpdateFactorAdjustedPrice.call";
CREATE ALIAS IF NOT EXISTS EcDp_Contract_Setup.ValidateContractCompany FOR "recorder.EcDp_Contract_Setup.ValidateContractCompany.call";
CREATE ALIAS IF NOT EXISTS EcDp_Contract_Setup.Q_TransactionTemplate FOR "recorder.EcDp_Contract_Setup.Q_TransactionTemplate.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Contract;
CREATE ALIAS IF NOT EXISTS EcDp_Contract.InsNewPriceElementSet FOR "recorder.EcDp_Contract.InsNewPriceElementSet.call";
CREATE ALIAS IF NOT EXISTS EcDp_Contract.SetPriceElementFactorBasis FOR "recorder.EcDp_Contract.SetPriceElementFactorBasis.call";
CREATE ALIAS IF NOT EXISTS EcDp_Contract.GetPriceElemVal FOR "recorder.EcDp_Contract.GetPriceElemVal.call";
CREATE ALIAS IF NOT EXISTS EcDp_Contract.CheckLineItemUnitPrice FOR "recorder.EcDp_Contract.CheckLineItemUnitPrice.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Price;
CREATE ALIAS IF NOT EXISTS EcDp_Price.DeletePriceRevision FOR "recorder.EcDp_Price.DeletePriceRevision.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Split_Key;
CREATE ALIAS IF NOT EXISTS EcDp_Split_Key.InsNewSplitKey FOR "recorder.EcDp_Split_Key.InsNewSplitKey.call";
CREATE ALIAS IF NOT EXISTS EcDp_Split_Key.InsNewSplitKeyItem FOR "recorder.EcDp_Split_Key.InsNewSplitKeyItem.call";
CREATE ALIAS IF NOT EXISTS EcDp_Split_Key.InsNewChildSplitKey FOR "recorder.EcDp_Split_Key.InsNewChildSplitKey.call";
CREATE ALIAS IF NOT EXISTS EcDp_Split_Key.ValidateSpSetupSplitKey FOR "recorder.EcDp_Split_Key.ValidateSpSetupSplitKey.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Line_Item;
CREATE ALIAS IF NOT EXISTS EcDp_Line_Item.GenLItemplateFromTransTempl FOR "recorder.EcDp_Line_Item.GenLItemplateFromTransTempl.call";
CREATE ALIAS IF NOT EXISTS EcDp_Line_Item.InsNewLITemplateFromApp FOR "recorder.EcDp_Line_Item.InsNewLITemplateFromApp.call";
CREATE ALIAS IF NOT EXISTS EcDp_Line_Item.UpdLineItemTemplateFromApp FOR "recorder.EcDp_Line_Item.UpdLineItemTemplateFromApp.call";
CREATE ALIAS IF NOT EXISTS EcDp_Line_Item.DelLineItemTemplate FOR "recorder.EcDp_Line_Item.DelLineItemTemplate.call";
CREATE SCHEMA IF NOT EXISTS EcBp_Contract_Parties;
CREATE ALIAS IF NOT EXISTS EcBp_Contract_Parties.ValidateShare FOR "recorder.EcBp_Contract_Parties.ValidateShare.call";
CREATE SCHEMA IF NOT EXISTS Ec_Stream_Item;
CREATE ALIAS IF NOT EXISTS Ec_Stream_Item.Stream_Id FOR "recorder.Ec_Stream_Item.Stream_Id.call";
CREATE SCHEMA IF NOT EXISTS Ec_Stream_Item_Version;
CREATE ALIAS IF NOT EXISTS Ec_Stream_Item_Version.Value_Point FOR "recorder.Ec_Stream_Item_Version.Value_Point.call";
CREATE SCHEMA IF NOT EXISTS Ec_Strm_Version;
CREATE ALIAS IF NOT EXISTS Ec_Strm_Version.To_Node_Id FOR "recorder.Ec_Strm_Version.To_Node_Id.call";
CREATE ALIAS IF NOT EXISTS Ec_Strm_Version.From_Node_Id FOR "recorder.Ec_Strm_Version.From_Node_Id.call";
CREATE SCHEMA IF NOT EXISTS Ec_Transaction_Tmpl_Version;
CREATE ALIAS IF NOT EXISTS Ec_Transaction_Tmpl_Version.Stream_Item_Id FOR "recorder.Ec_Transaction_Tmpl_Version.Stream_Item_Id.call";
CREATE SCHEMA IF NOT EXISTS Ec_Contract;
CREATE ALIAS IF NOT EXISTS Ec_Contract.Start_Date FOR "recorder.Ec_Contract.Start_Date.call";
CREATE ALIAS IF NOT EXISTS Ec_Contract.End_Date FOR "recorder.Ec_Contract.End_Date.call";
CREATE SCHEMA IF NOT EXISTS Ec_Contract_Doc;
CREATE ALIAS IF NOT EXISTS Ec_Contract_Doc.Contract_Id FOR "recorder.Ec_Contract_Doc.Contract_Id.call";


-- Documents, transactions and line items (sp): tables and PL/SQL that those actions name.
CREATE TABLE IF NOT EXISTS CONT_DOCUMENT (OBJECT_ID VARCHAR2(32), DOCUMENT_KEY VARCHAR2(32),
    PARENT_DOCUMENT_KEY VARCHAR2(32), DAYTIME DATE, DOCUMENT_DATE DATE, STATUS_CODE VARCHAR2(32),
    DOC_SCOPE VARCHAR2(32), CUSTOMER_ID VARCHAR2(32), COMMENTS VARCHAR2(2000), USER_ACTION_CODE VARCHAR2(32),
    DOCUMENT_LEVEL_CODE VARCHAR2(32), BOOKING_PERIOD DATE, SET_TO_NEXT_IND VARCHAR2(1),
    SET_TO_PREV_IND VARCHAR2(1), LAST_UPDATED_BY VARCHAR2(30));
CREATE TABLE IF NOT EXISTS CONT_TRANSACTION (OBJECT_ID VARCHAR2(32), TRANSACTION_KEY VARCHAR2(32),
    DOCUMENT_KEY VARCHAR2(32), PRECEDING_TRANS_KEY VARCHAR2(32), REVERSED_TRANS_KEY VARCHAR2(32),
    LAST_UPDATED_BY VARCHAR2(30));
CREATE TABLE IF NOT EXISTS CONT_LINE_ITEM (OBJECT_ID VARCHAR2(32), LINE_ITEM_KEY VARCHAR2(32),
    TRANSACTION_KEY VARCHAR2(32), DOCUMENT_KEY VARCHAR2(32), LINE_ITEM_BASED_TYPE VARCHAR2(32),
    SORT_ORDER NUMBER, QTY1 NUMBER, UOM1_CODE VARCHAR2(16), QTY2 NUMBER, UOM2_CODE VARCHAR2(16), QTY3 NUMBER,
    UOM3_CODE VARCHAR2(16), QTY4 NUMBER, UOM4_CODE VARCHAR2(16), PRICING_VALUE NUMBER, COMMENTS VARCHAR2(2000),
    VAT_CODE VARCHAR2(32), INTEREST_GROUP VARCHAR2(32), REV_TEXT VARCHAR2(2000), LAST_UPDATED_BY VARCHAR2(30));
CREATE TABLE IF NOT EXISTS CONT_LINE_ITEM_DIST (TRANSACTION_KEY VARCHAR2(32), LINE_ITEM_KEY VARCHAR2(32),
    STREAM_ITEM_ID VARCHAR2(32), SPLIT_SHARE NUMBER, SPLIT_VALUE NUMBER, COMMENTS VARCHAR2(2000), QTY1 NUMBER,
    SPLIT_SHARE_QTY2 NUMBER, SPLIT_SHARE_QTY3 NUMBER, SPLIT_SHARE_QTY4 NUMBER);
CREATE TABLE IF NOT EXISTS CONT_LI_DIST_COMPANY (TRANSACTION_KEY VARCHAR2(32), LINE_ITEM_KEY VARCHAR2(32),
    STREAM_ITEM_ID VARCHAR2(32), VENDOR_ID VARCHAR2(32), VENDOR_SHARE NUMBER, CUSTOMER_SHARE NUMBER,
    SPLIT_SHARE NUMBER, SPLIT_VALUE NUMBER, COMMENTS VARCHAR2(2000), VENDOR_SHARE_QTY2 NUMBER,
    VENDOR_SHARE_QTY3 NUMBER, VENDOR_SHARE_QTY4 NUMBER);
CREATE TABLE IF NOT EXISTS CONT_TRANS_REALLOC (OBJECT_ID VARCHAR2(32), TRANSACTION_KEY VARCHAR2(32),
    REALLOC_NO NUMBER, REALLOC_LEVEL_CODE VARCHAR2(32), SET_TO_NEXT_IND VARCHAR2(1), SET_TO_PREV_IND VARCHAR2(1),
    LAST_UPDATED_BY VARCHAR2(30));
CREATE TABLE IF NOT EXISTS CONT_JOURNAL_SUMMARY (SUMMARY_SETUP_ID VARCHAR2(32), DOCUMENT_KEY VARCHAR2(32),
    PERIOD DATE, TAG VARCHAR2(32), ACTUAL_AMOUNT NUMBER, AMOUNT_ADJUSTMENT NUMBER, FORECAST_AMOUNT NUMBER);
CREATE TABLE IF NOT EXISTS IFAC_CARGO_VALUE (CARGO_NO VARCHAR2(32), PARCEL_NO VARCHAR2(32), QTY_TYPE VARCHAR2(32),
    TRANSACTION_KEY VARCHAR2(32), TRANS_KEY_SET_IND VARCHAR2(1), ALLOC_NO_MAX_IND VARCHAR2(1), IGNORE_IND VARCHAR2(1));
CREATE TABLE IF NOT EXISTS V_PERIOD_MTH_CONTRACT (CONTRACT_ID VARCHAR2(32), PERIOD_START_DATE DATE,
    PERIOD_END_DATE DATE, PRODUCT_ID VARCHAR2(32), PRICE_CONCEPT_CODE VARCHAR2(32), DELIVERY_POINT_ID VARCHAR2(32),
    UOM1_CODE VARCHAR2(16), PRICE_OBJECT_ID VARCHAR2(32), QTY_STATUS VARCHAR2(32), DOC_STATUS VARCHAR2(32),
    CUSTOMER_ID VARCHAR2(32));
CREATE SCHEMA IF NOT EXISTS EcDp_Document_Gen;
CREATE ALIAS IF NOT EXISTS EcDp_Document_Gen.SetDocumentRecActionCode FOR "recorder.EcDp_Document_Gen.SetDocumentRecActionCode.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document_Gen.ExecuteUserAction FOR "recorder.EcDp_Document_Gen.ExecuteUserAction.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Document;
CREATE ALIAS IF NOT EXISTS EcDp_Document.GenDocumentSet_app FOR "recorder.EcDp_Document.GenDocumentSet_app.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document.DelDocument FOR "recorder.EcDp_Document.DelDocument.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document.SetDocumentComments FOR "recorder.EcDp_Document.SetDocumentComments.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document.UpdDocumentVat FOR "recorder.EcDp_Document.UpdDocumentVat.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document.ValidateDocument FOR "recorder.EcDp_Document.ValidateDocument.call";
CREATE ALIAS IF NOT EXISTS EcDp_Line_Item.InsNewLineItemFromApp FOR "recorder.EcDp_Line_Item.InsNewLineItemFromApp.call";
CREATE ALIAS IF NOT EXISTS EcDp_Line_Item.DelLineItem FOR "recorder.EcDp_Line_Item.DelLineItem.call";
CREATE ALIAS IF NOT EXISTS EcDp_Line_Item.GenInterestLineItemSetFromApp FOR "recorder.EcDp_Line_Item.GenInterestLineItemSetFromApp.call";
CREATE ALIAS IF NOT EXISTS EcDp_Line_Item.GetInterestBaseRate FOR "recorder.EcDp_Line_Item.GetInterestBaseRate.call";
CREATE ALIAS IF NOT EXISTS EcDp_Contract_Setup.UpdateAllDocumentDates FOR "recorder.EcDp_Contract_Setup.UpdateAllDocumentDates.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Transaction;
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.TriggerIULogic FOR "recorder.EcDp_Transaction.TriggerIULogic.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.UpdContTransactionConsignee FOR "recorder.EcDp_Transaction.UpdContTransactionConsignee.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.UpdFromPrecedingTrans FOR "recorder.EcDp_Transaction.UpdFromPrecedingTrans.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.SetAllTransSortOrder FOR "recorder.EcDp_Transaction.SetAllTransSortOrder.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.InsNewTransaction FOR "recorder.EcDp_Transaction.InsNewTransaction.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.DelTransaction FOR "recorder.EcDp_Transaction.DelTransaction.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.UpdTransactionMasterDetail FOR "recorder.EcDp_Transaction.UpdTransactionMasterDetail.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.UpdPercentageLineItem FOR "recorder.EcDp_Transaction.UpdPercentageLineItem.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.InsNewCarrier FOR "recorder.EcDp_Transaction.InsNewCarrier.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.InsNewDeliveryPoint FOR "recorder.EcDp_Transaction.InsNewDeliveryPoint.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.InsNewDeliveryPlant FOR "recorder.EcDp_Transaction.InsNewDeliveryPlant.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.InsNewPort FOR "recorder.EcDp_Transaction.InsNewPort.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.InsNewEntryPoint FOR "recorder.EcDp_Transaction.InsNewEntryPoint.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.UpdFromTransactionGeneral FOR "recorder.EcDp_Transaction.UpdFromTransactionGeneral.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.UpdTransExRate FOR "recorder.EcDp_Transaction.UpdTransExRate.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.FillTransaction FOR "recorder.EcDp_Transaction.FillTransaction.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.PopulateOtherTrans FOR "recorder.EcDp_Transaction.PopulateOtherTrans.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Reallocation;
CREATE ALIAS IF NOT EXISTS EcDp_Reallocation.GenNewRealloc FOR "recorder.EcDp_Reallocation.GenNewRealloc.call";
CREATE ALIAS IF NOT EXISTS EcDp_Reallocation.DelRealloc FOR "recorder.EcDp_Reallocation.DelRealloc.call";
CREATE ALIAS IF NOT EXISTS EcDp_Reallocation.UpdChildReallocLevel FOR "recorder.EcDp_Reallocation.UpdChildReallocLevel.call";
CREATE SCHEMA IF NOT EXISTS Ec_Cont_Document;
CREATE ALIAS IF NOT EXISTS Ec_Cont_Document.Document_Date FOR "recorder.Ec_Cont_Document.Document_Date.call";
CREATE ALIAS IF NOT EXISTS Ec_Cont_Document.Status_Code FOR "recorder.Ec_Cont_Document.Status_Code.call";
CREATE ALIAS IF NOT EXISTS Ec_Cont_Document.Customer_Id FOR "recorder.Ec_Cont_Document.Customer_Id.call";
CREATE SCHEMA IF NOT EXISTS Ec_Cont_Transaction;
CREATE ALIAS IF NOT EXISTS Ec_Cont_Transaction.Document_Key FOR "recorder.Ec_Cont_Transaction.Document_Key.call";
CREATE ALIAS IF NOT EXISTS Ec_Cont_Transaction.Daytime FOR "recorder.Ec_Cont_Transaction.Daytime.call";
CREATE ALIAS IF NOT EXISTS Ec_Cont_Transaction.Price_Date FOR "recorder.Ec_Cont_Transaction.Price_Date.call";
CREATE ALIAS IF NOT EXISTS Ec_Cont_Transaction.Trans_Template_Id FOR "recorder.Ec_Cont_Transaction.Trans_Template_Id.call";
CREATE SCHEMA IF NOT EXISTS Ec_Cont_Line_Item;
CREATE ALIAS IF NOT EXISTS Ec_Cont_Line_Item.Interest_Line_Item_Key FOR "recorder.Ec_Cont_Line_Item.Interest_Line_Item_Key.call";
CREATE ALIAS IF NOT EXISTS Ec_Transaction_Tmpl_Version.Transaction_Type FOR "recorder.Ec_Transaction_Tmpl_Version.Transaction_Type.call";
CREATE ALIAS IF NOT EXISTS Ec_Transaction_Tmpl_Version.Req_Qty_Type FOR "recorder.Ec_Transaction_Tmpl_Version.Req_Qty_Type.call";
CREATE SCHEMA IF NOT EXISTS Ec_Product_Price;
CREATE ALIAS IF NOT EXISTS Ec_Product_Price.Product_Id FOR "recorder.Ec_Product_Price.Product_Id.call";
CREATE ALIAS IF NOT EXISTS Ec_Product_Price.Price_Concept_Code FOR "recorder.Ec_Product_Price.Price_Concept_Code.call";


-- Document generation and calculation, transfer, cost and journal mapping, report scheduling (sp):
-- tables and PL/SQL that those jobs name.
ALTER TABLE CONT_DOCUMENT ADD COLUMN IF NOT EXISTS CONTRACT_DOC_ID VARCHAR2(32);
ALTER TABLE CONT_TRANSACTION ADD COLUMN IF NOT EXISTS REVERSAL_IND VARCHAR2(1);
ALTER TABLE CONT_LINE_ITEM ADD COLUMN IF NOT EXISTS CALCULATION_ID VARCHAR2(32);
CREATE TABLE IF NOT EXISTS DV_CONT_DOCUMENT (OBJECT_ID VARCHAR2(32), DOCUMENT_KEY VARCHAR2(32),
    CONTRACT_DOC_ID VARCHAR2(32), DOCUMENT_DATE DATE, DOCUMENT_LEVEL_CODE VARCHAR2(32));
CREATE TABLE IF NOT EXISTS OV_CONTRACT (OBJECT_ID VARCHAR2(32), CONTRACT_AREA_ID VARCHAR2(32), DAYTIME DATE,
    END_DATE DATE);
CREATE TABLE IF NOT EXISTS OV_CONTRACT_AREA (OBJECT_ID VARCHAR2(32), BUSINESS_UNIT_ID VARCHAR2(32), DAYTIME DATE,
    END_DATE DATE);
CREATE TABLE IF NOT EXISTS REVN_LOG (LOG_NO NUMBER, CATEGORY VARCHAR2(32), DAYTIME DATE, STATUS VARCHAR2(32),
    DESCRIPTION VARCHAR2(2000));
CREATE ALIAS IF NOT EXISTS Ec_Cont_Document.Contract_Doc_Id FOR "recorder.Ec_Cont_Document.Contract_Doc_Id.call";
CREATE ALIAS IF NOT EXISTS Ec_Cont_Document.Document_Level_Code FOR "recorder.Ec_Cont_Document.Document_Level_Code.call";
CREATE SCHEMA IF NOT EXISTS Ec_Contract_Doc_Version;
CREATE ALIAS IF NOT EXISTS Ec_Contract_Doc_Version.Payment_Term_Id FOR "recorder.Ec_Contract_Doc_Version.Payment_Term_Id.call";
CREATE ALIAS IF NOT EXISTS Ec_Contract_Doc_Version.Payment_Calendar_Coll_Id FOR "recorder.Ec_Contract_Doc_Version.Payment_Calendar_Coll_Id.call";
CREATE SCHEMA IF NOT EXISTS Ec_Payment_Term_Version;
CREATE ALIAS IF NOT EXISTS Ec_Payment_Term_Version.Payment_Term_Method FOR "recorder.Ec_Payment_Term_Version.Payment_Term_Method.call";
CREATE ALIAS IF NOT EXISTS Ec_Payment_Term_Version.Calculation_Id FOR "recorder.Ec_Payment_Term_Version.Calculation_Id.call";
CREATE ALIAS IF NOT EXISTS EcDp_Contract_Setup.GetDocDate FOR "recorder.EcDp_Contract_Setup.GetDocDate.call";
CREATE SCHEMA IF NOT EXISTS Ec_Ctrl_System_Attribute;
CREATE ALIAS IF NOT EXISTS Ec_Ctrl_System_Attribute.Attribute_Text FOR "recorder.Ec_Ctrl_System_Attribute.Attribute_Text.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document_Gen.Q_NavParam FOR "recorder.EcDp_Document_Gen.Q_NavParam.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document_Gen.Q_PeriodDocumentProcess FOR "recorder.EcDp_Document_Gen.Q_PeriodDocumentProcess.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document_Gen.Q_CargoDocumentProcess FOR "recorder.EcDp_Document_Gen.Q_CargoDocumentProcess.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document_Gen.Q_ERPDocumentProcess FOR "recorder.EcDp_Document_Gen.Q_ERPDocumentProcess.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document_Gen.Q_ERPDocumentValidate FOR "recorder.EcDp_Document_Gen.Q_ERPDocumentValidate.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document_Gen.GenPeriodDocument FOR "recorder.EcDp_Document_Gen.GenPeriodDocument.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document_Gen.GenCargoDocument FOR "recorder.EcDp_Document_Gen.GenCargoDocument.call";
CREATE ALIAS IF NOT EXISTS EcDp_Document_Gen.GenERPDocument FOR "recorder.EcDp_Document_Gen.GenERPDocument.call";
CREATE SCHEMA IF NOT EXISTS EcDp_PPA_Price;
CREATE ALIAS IF NOT EXISTS EcDp_PPA_Price.GenPriceAdjustmentDoc FOR "recorder.EcDp_PPA_Price.GenPriceAdjustmentDoc.call";
CREATE SCHEMA IF NOT EXISTS EcBp_Staging_Document;
CREATE ALIAS IF NOT EXISTS EcBp_Staging_Document.GenerateDocument FOR "recorder.EcBp_Staging_Document.GenerateDocument.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Inbound_Interface;
CREATE ALIAS IF NOT EXISTS EcDp_Inbound_Interface.ReAnalyseNewCargoRecords FOR "recorder.EcDp_Inbound_Interface.ReAnalyseNewCargoRecords.call";
CREATE ALIAS IF NOT EXISTS EcDp_Inbound_Interface.ReAnalyseNewSalesQtyRecords FOR "recorder.EcDp_Inbound_Interface.ReAnalyseNewSalesQtyRecords.call";
CREATE SCHEMA IF NOT EXISTS Ec_Business_Unit_Version;
CREATE ALIAS IF NOT EXISTS Ec_Business_Unit_Version.Name FOR "recorder.Ec_Business_Unit_Version.Name.call";
CREATE SCHEMA IF NOT EXISTS Ec_Contract_Area_Version;
CREATE ALIAS IF NOT EXISTS Ec_Contract_Area_Version.Name FOR "recorder.Ec_Contract_Area_Version.Name.call";
CREATE SCHEMA IF NOT EXISTS Ec_Contract_Version;
CREATE ALIAS IF NOT EXISTS Ec_Contract_Version.Name FOR "recorder.Ec_Contract_Version.Name.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Date_Time;
-- Named without parentheses (SQLFactory.getNavId), which H2 reads as a constant, not as a call.
CREATE CONSTANT IF NOT EXISTS EcDp_Date_Time.GetCurrentSysdate VALUE CURRENT_DATE;

-- Screens (sp.model.web transformers) and the static functions that screens call by name: tables and
-- PL/SQL that those name. FIELD_GROUP_SETUP: in.sql; FCST_MEMBER, FCST_PRODUCT_SETUP: fc.sql.
CREATE TABLE IF NOT EXISTS CONT_DOC (DOCUMENT_KEY VARCHAR2(32), RECORD_STATUS VARCHAR2(1));
CREATE TABLE IF NOT EXISTS OV_SUMMARY_SETUP (OBJECT_ID VARCHAR2(32), DAYTIME DATE, END_DATE DATE,
    SUMMARY_TYPE VARCHAR2(32), POPULATE_METHOD VARCHAR2(32));
ALTER TABLE OBJECTS ADD COLUMN IF NOT EXISTS START_DATE DATE;
ALTER TABLE OBJECTS_RELATION ADD COLUMN IF NOT EXISTS TO_CLASS_NAME VARCHAR2(32);
CREATE TABLE IF NOT EXISTS SPLIT_KEY (OBJECT_ID VARCHAR2(32), START_DATE DATE);
CREATE TABLE IF NOT EXISTS INVENTORY_VERSION (OBJECT_ID VARCHAR2(32), DAYTIME DATE, PHYSICAL_STOCK_IND VARCHAR2(1));
CREATE TABLE IF NOT EXISTS OV_FORECAST (OBJECT_ID VARCHAR2(32), CODE VARCHAR2(32), FUNCTIONAL_AREA_CODE VARCHAR2(32),
    OBJECT_START_DATE DATE, OBJECT_END_DATE DATE);
CREATE TABLE IF NOT EXISTS OV_PRODUCT (OBJECT_ID VARCHAR2(32), CODE VARCHAR2(32));
CREATE TABLE IF NOT EXISTS OV_FIELD_GROUP (OBJECT_ID VARCHAR2(32), CODE VARCHAR2(32), DAYTIME DATE, END_DATE DATE,
    OBJECT_START_DATE DATE, OBJECT_END_DATE DATE, FIELD_GROUP_TYPE VARCHAR2(32));
ALTER TABLE FCST_MEMBER ADD COLUMN IF NOT EXISTS FIELD_ID VARCHAR2(32);
CREATE SCHEMA IF NOT EXISTS EcDp_Fin_Period;
CREATE ALIAS IF NOT EXISTS EcDp_Fin_Period.GetCurrOpenPeriod FOR "recorder.EcDp_Fin_Period.GetCurrOpenPeriod.call";
CREATE ALIAS IF NOT EXISTS EcDp_Fin_Period.GetCurrentOpenPeriod FOR "recorder.EcDp_Fin_Period.GetCurrentOpenPeriod.call";
CREATE SCHEMA IF NOT EXISTS Ec_Split_Key_Version;
CREATE ALIAS IF NOT EXISTS Ec_Split_Key_Version.Split_Key_Method FOR "recorder.Ec_Split_Key_Version.Split_Key_Method.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Price;
CREATE ALIAS IF NOT EXISTS EcDp_Price.GetPriceStructVal FOR "recorder.EcDp_Price.GetPriceStructVal.call";
CREATE SCHEMA IF NOT EXISTS Ec_Forecast_Version;
CREATE ALIAS IF NOT EXISTS Ec_Forecast_Version.Field_Group_Type FOR "recorder.Ec_Forecast_Version.Field_Group_Type.call";
CREATE SCHEMA IF NOT EXISTS EcDp_RR_Revn_Mapping;
CREATE ALIAS IF NOT EXISTS EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj FOR "recorder.EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj.call";
CREATE ALIAS IF NOT EXISTS EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj_Src FOR "recorder.EcDp_RR_Revn_Mapping.Q_Cost_Mapping_Obj_Src.call";

-- UpdateTransactionTemplateBusinessAction (sp): the template its ref cursor reads, the line item
-- templates it deletes, the currencies and split key setups it reads and deletes.
ALTER TABLE OV_TRANSACTION_TEMPLATE ADD COLUMN IF NOT EXISTS PRODUCT_ID VARCHAR2(32);
ALTER TABLE OV_TRANSACTION_TEMPLATE ADD COLUMN IF NOT EXISTS PRICE_CONCEPT_CODE VARCHAR2(32);
ALTER TABLE OV_TRANSACTION_TEMPLATE ADD COLUMN IF NOT EXISTS PRICE_OBJECT_ID VARCHAR2(32);
ALTER TABLE OV_TRANSACTION_TEMPLATE ADD COLUMN IF NOT EXISTS DAYTIME DATE;
CREATE TABLE IF NOT EXISTS OV_LINE_ITEM_TEMPLATE (OBJECT_ID VARCHAR2(32), TRANSACTION_TEMPLATE_ID VARCHAR2(32),
    LINE_ITEM_BASED_TYPE VARCHAR2(32), OBJECT_START_DATE DATE, OBJECT_END_DATE DATE);
CREATE ALIAS IF NOT EXISTS Ec_Contract_Doc_Version.Booking_Currency_Id FOR "recorder.Ec_Contract_Doc_Version.Booking_Currency_Id.call";
CREATE ALIAS IF NOT EXISTS Ec_Contract_Doc_Version.Memo_Currency_Id FOR "recorder.Ec_Contract_Doc_Version.Memo_Currency_Id.call";
CREATE ALIAS IF NOT EXISTS EcDp_Transaction.DelTranTmplVerSplitKeySetups FOR "recorder.EcDp_Transaction.DelTranTmplVerSplitKeySetups.call";

-- Transfer to interface files and ERP (sp TransferSP, booking checks; in TransferInventory): tables and PL/SQL.
-- INTERFACE_CONTENT: cd.sql.
ALTER TABLE CONT_DOCUMENT ADD COLUMN IF NOT EXISTS BOOK_DOCUMENT_IND VARCHAR2(1);
ALTER TABLE CONT_DOCUMENT ADD COLUMN IF NOT EXISTS FINANCIAL_CODE VARCHAR2(32);
ALTER TABLE CONT_DOCUMENT ADD COLUMN IF NOT EXISTS EXT_DOCUMENT_KEY VARCHAR2(32);
ALTER TABLE CONT_DOCUMENT ADD COLUMN IF NOT EXISTS DOCUMENT_TYPE VARCHAR2(32);
ALTER TABLE CONT_DOCUMENT ADD COLUMN IF NOT EXISTS FIN_INTERFACE_FILE VARCHAR2(2000);
CREATE TABLE IF NOT EXISTS CONT_LI_DIST_MTH_BOOKED (DOCUMENT_KEY VARCHAR2(32), REALLOC_NO NUMBER,
    FIN_INTERFACE_FILE VARCHAR2(2000), BOOKING_VALUE NUMBER);
CREATE TABLE IF NOT EXISTS INV_VALUATION (OBJECT_ID VARCHAR2(32), DAYTIME DATE);
ALTER TABLE INV_VALUATION ADD COLUMN IF NOT EXISTS SET_TO_NEXT_IND VARCHAR2(1);
ALTER TABLE INV_VALUATION ADD COLUMN IF NOT EXISTS SET_TO_PREV_IND VARCHAR2(1);
ALTER TABLE INV_VALUATION ADD COLUMN IF NOT EXISTS BOOKING_DATE DATE;
ALTER TABLE INV_VALUATION ADD COLUMN IF NOT EXISTS LAST_UPDATED_BY VARCHAR2(30);
CREATE SCHEMA IF NOT EXISTS Ec_Cont_Trans_Realloc;
CREATE ALIAS IF NOT EXISTS Ec_Cont_Trans_Realloc.Realloc_Level_Code FOR "recorder.Ec_Cont_Trans_Realloc.Realloc_Level_Code.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Outbound_Interface;
CREATE ALIAS IF NOT EXISTS EcDp_Outbound_Interface.TransferSPSales FOR "recorder.EcDp_Outbound_Interface.TransferSPSales.call";
CREATE ALIAS IF NOT EXISTS EcDp_Outbound_Interface.TransferSPPurchases FOR "recorder.EcDp_Outbound_Interface.TransferSPPurchases.call";
CREATE ALIAS IF NOT EXISTS EcDp_Outbound_Interface.TransferSPTariffIncome FOR "recorder.EcDp_Outbound_Interface.TransferSPTariffIncome.call";
CREATE ALIAS IF NOT EXISTS EcDp_Outbound_Interface.TransferSPTariffCost FOR "recorder.EcDp_Outbound_Interface.TransferSPTariffCost.call";
CREATE ALIAS IF NOT EXISTS EcDp_Outbound_Interface.TransferSPJournalEntry FOR "recorder.EcDp_Outbound_Interface.TransferSPJournalEntry.call";
CREATE ALIAS IF NOT EXISTS EcDp_Outbound_Interface.TransferERPDocument FOR "recorder.EcDp_Outbound_Interface.TransferERPDocument.call";
CREATE ALIAS IF NOT EXISTS EcDp_Outbound_Interface.TransferInventory FOR "recorder.EcDp_Outbound_Interface.TransferInventory.call";

-- Report scheduling (GenPendingReportBusinessAction): the pending reports and the host scheduler's schedules.
CREATE TABLE IF NOT EXISTS TV_DATASET_FLOW_REPORT (ID NUMBER, REPORT_VERSION VARCHAR2(32), REPORT_RUNABLE_NO NUMBER,
    SCHEDULE VARCHAR2(200), FUNCTIONAL_AREA_ID VARCHAR2(32), REPORT_NO NUMBER);
CREATE TABLE IF NOT EXISTS SCHEDULE (NAME VARCHAR2(200), SCHEDULE_GROUP VARCHAR2(32), ENABLED_IND VARCHAR2(1),
    PIN_TO VARCHAR2(200), SCHEDULE_TYPE VARCHAR2(32), RUN_AS_USER VARCHAR2(30));

-- Cost and journal mapping setup (GenerateClassMappingSetup, SourceMapping): tables and PL/SQL.
CREATE TABLE IF NOT EXISTS DV_JOU_MAP_DATA_EXT_SETUP (OBJECT_ID VARCHAR2(32), DAYTIME DATE, PARAMETER_NAME VARCHAR2(32));
CREATE TABLE IF NOT EXISTS TV_REVN_DATA_FILTER_PARAM (OBJECT_ID VARCHAR2(32), PARAM_NAME VARCHAR2(32));
CREATE TABLE IF NOT EXISTS COST_MAPPING_SRC_SETUP (OBJECT_ID VARCHAR2(32), DAYTIME DATE, SRC_TYPE VARCHAR2(32),
    OBJECT_TYPE VARCHAR2(32), OPERATOR VARCHAR2(32), SRC_CODE VARCHAR2(32), GROUP_NO NUMBER, COMMENTS VARCHAR2(2000),
    CREATED_BY VARCHAR2(30));
CREATE TABLE IF NOT EXISTS OV_OBJECT_LIST (CODE VARCHAR2(32), NAME VARCHAR2(240), OBJECT_START_DATE DATE,
    GENERIC_CLASS_NAME VARCHAR2(32), CREATED_BY VARCHAR2(30));
CREATE ALIAS IF NOT EXISTS EcDp_Objects.GetObjCode FOR "recorder.EcDp_Objects.GetObjCode.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Revn_Common;
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Common.Code FOR "recorder.EcDp_Revn_Common.Code.call";
CREATE SCHEMA IF NOT EXISTS Ec_Object_List;
CREATE ALIAS IF NOT EXISTS Ec_Object_List.Object_Id_By_Uk FOR "recorder.Ec_Object_List.Object_Id_By_Uk.call";
CREATE ALIAS IF NOT EXISTS EcDp_RR_Revn_Mapping.InsNewInObjectListSetUpAll FOR "recorder.EcDp_RR_Revn_Mapping.InsNewInObjectListSetUpAll.call";
CREATE ALIAS IF NOT EXISTS EcDp_RR_Revn_Mapping.InsNewInObjectListSetUpMissing FOR "recorder.EcDp_RR_Revn_Mapping.InsNewInObjectListSetUpMissing.call";
CREATE ALIAS IF NOT EXISTS EcDp_RR_Revn_Mapping.AddNewJrnlMapSrcSetupForAll FOR "recorder.EcDp_RR_Revn_Mapping.AddNewJrnlMapSrcSetupForAll.call";
CREATE ALIAS IF NOT EXISTS EcDp_RR_Revn_Mapping.AddNewJrnlMapSrcSetupForMiss FOR "recorder.EcDp_RR_Revn_Mapping.AddNewJrnlMapSrcSetupForMiss.call";
