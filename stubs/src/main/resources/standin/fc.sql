-- Stand-in tables and PL/SQL aliases for the forecast jobs (com.ec.revn.fc, and the forecast
-- classes vo.model.ejb.PostFcstUpdateBusinessAction, vo.model.web.StimFcstMthTransformer), written
-- from their SQL; schema.sql says how. SPLIT_KEY_SETUP comes from cd.sql. FCST_MTH_STATUS and
-- FCST_YR_STATUS hold the key columns and the value column that SaveForecastValues maps by name.
CREATE TABLE IF NOT EXISTS FCST_MTH_STATUS (OBJECT_ID VARCHAR2(32), MEMBER_NO NUMBER, DAYTIME DATE,
    NET_QTY NUMBER, LOCAL_NET_REVENUE NUMBER);
CREATE TABLE IF NOT EXISTS FCST_YR_STATUS (OBJECT_ID VARCHAR2(32), MEMBER_NO NUMBER, DAYTIME DATE,
    NET_QTY NUMBER, LOCAL_NET_REVENUE NUMBER);
CREATE TABLE IF NOT EXISTS FCST_PRODUCT_SETUP (OBJECT_ID VARCHAR2(32), PRODUCT_ID VARCHAR2(32),
    PRODUCT_COLLECTION_TYPE VARCHAR2(32), STREAM_ITEM_ID VARCHAR2(32), CPY_ADJ_STREAM_ITEM_ID VARCHAR2(32),
    FULL_ADJ_STREAM_ITEM_ID VARCHAR2(32));
CREATE TABLE IF NOT EXISTS FCST_MEMBER (OBJECT_ID VARCHAR2(32), PRODUCT_ID VARCHAR2(32), MEMBER_TYPE VARCHAR2(32),
    STREAM_ITEM_ID VARCHAR2(32));

CREATE SCHEMA IF NOT EXISTS Ec_Split_Item_Other;
CREATE ALIAS IF NOT EXISTS Ec_Split_Item_Other.object_id_by_uk FOR "recorder.Ec_Split_Item_Other.object_id_by_uk.call";
CREATE SCHEMA IF NOT EXISTS EcDp_Revn_Forecast;
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.delFcstObj FOR "recorder.EcDp_Revn_Forecast.delFcstObj.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.postUpdateFcstRevnQuantities FOR "recorder.EcDp_Revn_Forecast.postUpdateFcstRevnQuantities.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.updateFcstGPurchPrice FOR "recorder.EcDp_Revn_Forecast.updateFcstGPurchPrice.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.updateFcstGPurchQuantities FOR "recorder.EcDp_Revn_Forecast.updateFcstGPurchQuantities.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.updateFcstGPurchRevenue FOR "recorder.EcDp_Revn_Forecast.updateFcstGPurchRevenue.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.updateFcstGSalesPrices FOR "recorder.EcDp_Revn_Forecast.updateFcstGSalesPrices.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.updateFcstGSalesQuantities FOR "recorder.EcDp_Revn_Forecast.updateFcstGSalesQuantities.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.updateFcstGSalesRevenue FOR "recorder.EcDp_Revn_Forecast.updateFcstGSalesRevenue.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.updFcstLiquidPrices FOR "recorder.EcDp_Revn_Forecast.updFcstLiquidPrices.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.updateFcstLiquidQuantities FOR "recorder.EcDp_Revn_Forecast.updateFcstLiquidQuantities.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.updateFcstLiquidRevenueValues FOR "recorder.EcDp_Revn_Forecast.updateFcstLiquidRevenueValues.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.updNetQty FOR "recorder.EcDp_Revn_Forecast.updNetQty.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.updPyaQty FOR "recorder.EcDp_Revn_Forecast.updPyaQty.call";
CREATE ALIAS IF NOT EXISTS EcDp_Revn_Forecast.postUpdNetQty FOR "recorder.EcDp_Revn_Forecast.postUpdNetQty.call";
