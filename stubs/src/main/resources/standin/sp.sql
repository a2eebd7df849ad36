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
