/*
 * Fills in missing net accrual values on an XML data document by calling database functions.
 * execute(Document, Connection) walks each /data/object element and keeps those whose STATUS
 * property is ACCRUAL and whose class is a daily or monthly STIM value. For each one it decodes
 * the object id and daytime from the element's id and picks the quantities to compute: volume,
 * mass, energy or extra1 to extra3. For each quantity, executeSqlFunction runs the chosen JDBC
 * function and writes the number into the matching NET_*_VALUE property, marked with status
 * modify. execute(Connection) works on the document of the UserEvent stored by init, so init must
 * run first, and it turns any failure into status code 2 on the response.
 */
package com.ec.revn.vo.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Business Action to calculate accruals.
 * 
 */
public class AccrualBusinessAction implements BusinessAction {
    /**
     * JDBC escape calls for the daily accrual functions. Each returns a number as parameter 1 and
     * takes object id, daytime and unit code as parameters 2 to 4, the order executeSqlFunction
     * binds them in.
     */
    String sqlDayAccrualVol=
        "{? = call EcDp_Stream_Item.GetDayAccrualVol(?, ?, ?)}";
    String sqlDayAccrualMass=
        "{? = call EcDp_Stream_Item.GetDayAccrualMass(?, ?, ?)}";
    String sqlDayAccrualEnergy=
        "{? = call EcDp_Stream_Item.GetDayAccrualEnergy(?, ?, ?)}";
    String sqlDayAccrualExtra1=
        "{? = call EcDp_Stream_Item.GetDayAccrualExtra1(?, ?, ?)}";
    String sqlDayAccrualExtra2=
        "{? = call EcDp_Stream_Item.GetDayAccrualExtra2(?, ?, ?)}";
    String sqlDayAccrualExtra3=
        "{? = call EcDp_Stream_Item.GetDayAccrualExtra3(?, ?, ?)}";

    /**
     * Monthly counterparts of the daily calls, with the same parameter layout; execute picks this
     * set for STIM_MTH_VALUE and STIM_MTH_VALUE_OVERV objects.
     */
    String sqlMthAccrualVol=
        "{? = call EcDp_Stream_Item.GetMthAccrualVol(?, ?, ?)}";
    String sqlMthAccrualMass=
        "{? = call EcDp_Stream_Item.GetMthAccrualMass(?, ?, ?)}";
    String sqlMthAccrualEnergy=
        "{? = call EcDp_Stream_Item.GetMthAccrualEnergy(?, ?, ?)}";
    String sqlMthAccrualExtra1=
        "{? = call EcDp_Stream_Item.GetMthAccrualExtra1(?, ?, ?)}";
    String sqlMthAccrualExtra2=
        "{? = call EcDp_Stream_Item.GetMthAccrualExtra2(?, ?, ?)}";
    String sqlMthAccrualExtra3=
        "{? = call EcDp_Stream_Item.GetMthAccrualExtra3(?, ?, ?)}";
    
    private static final Logger LOG = Logger.getLogger(AccrualBusinessAction.class);
    /**
     * Set by init and read by execute(Connection); it stays null until init has run.
     */
    protected UserEvent ue = null;

    /**
     * Execute for accrual calculation of dom4j Document.
     * @param document
     * @param conn
     */
    public Object execute(Document document, Connection conn) throws DocumentException, ParseException, SQLException, DAOException   {
        // The six calls chosen for the current object. They are reassigned for every object that
        // reaches the calculation, so a daily call set never leaks into a following monthly
        // object.
        String massSql="";
        String volumeSql="";
        String energySql="";
        String extra1Sql="";
        String extra2Sql="";
        String extra3Sql="";
        
        // Each matched element is an object record whose property children carry name and
        // datavalue attributes; these elements are edited in place and the same document is
        // returned.
        List list = document.selectNodes("/data/object");

        Iterator iter = list.iterator();
        while (iter.hasNext()){
            Element object = (Element) iter.next();
            //only consider object with status ACCRUAL
            Element statusNode =(Element) object.selectSingleNode("property[@name=\"STATUS\"]");
            if (statusNode != null &&
                "ACCRUAL".equals(statusNode.attributeValue("datavalue"))) {

                //get key from id, a map will be returned with key values
                String className = object.attributeValue("name").toUpperCase();
                String id = object.element("id").getStringValue();
                // DAOHelper turns the id string into key columns for the class; OBJECT_ID and
                // DAYTIME are taken from it and later bound as parameters 2 and 3 of the call.
                Map<String, String> objectKeys = DAOHelper.convertIDToMap(
                    className, 
                    id);
                String objectId = objectKeys.get("OBJECT_ID");
                String datestr = objectKeys.get("DAYTIME");
                // If this date or the object id is null, executeSqlFunction throws an
                // SQLException, which ends the whole document rather than just this object.
                java.sql.Date daytime=DateHelper.toDate(datestr);

                //Find which sql Calculation to use for the executeSqlFunction:
                if (className.equals("STIM_DAY_VALUE") ||
                    className.equals("STIM_DAY_VALUE_OVERV")){
                    massSql=sqlDayAccrualMass;
                    volumeSql=sqlDayAccrualVol;
                    energySql=sqlDayAccrualEnergy;
                    extra1Sql=sqlDayAccrualExtra1;
                    extra2Sql=sqlDayAccrualExtra2;
                    extra3Sql=sqlDayAccrualExtra3;
                } else if(className.equals("STIM_MTH_VALUE") ||
                          className.equals("STIM_MTH_VALUE_OVERV")) {
                    massSql=sqlMthAccrualMass;
                    volumeSql=sqlMthAccrualVol;
                    energySql=sqlMthAccrualEnergy;
                    extra1Sql=sqlMthAccrualExtra1;
                    extra2Sql=sqlMthAccrualExtra2;
                    extra3Sql=sqlMthAccrualExtra3;
                } else {
                    // Objects of any other class are left untouched even when their status is
                    // ACCRUAL.
                    continue;
                }
                
                // Unit codes read from the object; a quantity is calculated only when its unit
                // code is present and non-empty, because the unit is bound as parameter 4 of the
                // call.
                String volumeUOM = null;
                String massUOM = null;
                String energyUOM = null;

                // CONVERSION_METHOD decides between the two branches below; a missing property
                // leaves it null and selects the indicator branch.
                String conversionMethod = null;
                String masterUomGroup="";
                // STREAM_ITEM_MASTER_UOM_GROUP wins over MASTER_UOM_GROUP. With neither present,
                // masterUomGroup stays "" and the conversion-factor branch computes nothing.
                Node node=object.selectSingleNode("property[@name='STREAM_ITEM_MASTER_UOM_GROUP']");
                if (node != null) {
                    masterUomGroup=((Element)node).attributeValue("datavalue");
                } else {
                    node=object.selectSingleNode("property[@name='MASTER_UOM_GROUP']");
                    if (node != null) {
                        masterUomGroup=((Element)node).attributeValue("datavalue");
                    }
                }
                node=object.selectSingleNode("property[@name='CONVERSION_METHOD']");
                if (node != null) {
                    conversionMethod = ((Element) node).attributeValue("datavalue");
                }

                // With CONVERSION_FACTOR only the quantity named by the master unit group is
                // calculated: V means volume, M mass and E energy. Any other group value,
                // including the empty default, computes nothing.
                if("CONVERSION_FACTOR".equals(conversionMethod)) {
                    if("V".equals(masterUomGroup)) {
                        node = object.selectSingleNode("property[@name='VOLUME_UOM_CODE']");
                        if(node != null) {
                            volumeUOM = ((Element) node).attributeValue("datavalue");
                            if(volumeUOM != null && !"".equals(volumeUOM)) {
                                // Each quantity branch follows the same three steps: read the unit
                                // code, check for an existing value, then call the function.
                                Element valueElement=(Element)object.selectSingleNode("property[@name='NET_VOLUME_VALUE']");
                                // A non-empty datavalue already on the target property counts as a
                                // manual entry and is kept; only a missing or empty value is
                                // filled from the database.
                                String existingValue=valueElement.attributeValue("datavalue");
                                if(existingValue != null && !"".equals(existingValue)) {
                                    // value entered manually, keep it
                                } else {
                                    // The result is written into valueElement. An SQLException
                                    // from the call stops processing of all remaining objects and
                                    // propagates to the caller.
                                    executeSqlFunction(conn,volumeSql,objectId,volumeUOM,daytime,valueElement);
                                    if (LOG.isDebugEnabled()) LOG.debug("Volume accrual calculated");
                                }
                            }
                        }
                    }
                    // Mass uses the same steps as volume, with MASS_UOM_CODE, NET_MASS_VALUE and
                    // the mass call.
                    if("M".equals(masterUomGroup)) {
                        node = object.selectSingleNode("property[@name='MASS_UOM_CODE']");
                        if(node != null) {
                            massUOM = ((Element) node).attributeValue("datavalue");
                            if(massUOM != null && !"".equals(massUOM)) {
                                Element valueElement=(Element)object.selectSingleNode("property[@name='NET_MASS_VALUE']");
                                String existingValue=valueElement.attributeValue("datavalue");
                                if(existingValue != null && !"".equals(existingValue)) {
                                    // value entered manually, keep it
                                } else {
                                    executeSqlFunction(conn,massSql,objectId,massUOM,daytime,valueElement);
                                    if (LOG.isDebugEnabled()) LOG.debug("Mass accrual calculated");
                                }
                            }
                        }
                    }
                    // Energy uses ENERGY_UOM_CODE, NET_ENERGY_VALUE and the energy call.
                    if("E".equals(masterUomGroup)) {
                        node = object.selectSingleNode("property[@name='ENERGY_UOM_CODE']");
                        if (node != null) {
                            energyUOM = ((Element) node).attributeValue("datavalue");
                            if(energyUOM != null && !"".equals(energyUOM)) {
                                Element valueElement=(Element)object.selectSingleNode("property[@name='NET_ENERGY_VALUE']");
                                String existingValue=valueElement.attributeValue("datavalue");
                                if(existingValue != null && !"".equals(existingValue)) {
                                    // value entered manually, keep it
                                } else {
                                    executeSqlFunction(conn,energySql,objectId,energyUOM,daytime,valueElement);
                                    if (LOG.isDebugEnabled()) LOG.debug("Energy accrual calculated");
                                }
                            }
                        }
                    }

                } else {
                    // Without CONVERSION_FACTOR each of the six quantities is handled on its own,
                    // and several can be filled for one object. A quantity is calculated only when
                    // its USE_*_IND property is exactly "Y".
                    String extra1UOM = null;
                    String extra2UOM = null;
                    String extra3UOM = null;

                    String useVolumeInd = null;
                    String useMassInd = null;
                    String useEnergyInd = null;
                    String useExtra1Ind = null;
                    String useExtra2Ind = null;
                    String useExtra3Ind = null;

                    // An absent indicator property leaves the flag null, which counts the same as
                    // any value other than "Y".
                    node = object.selectSingleNode("property[@name='USE_VOLUME_IND']");
                    if(node != null) {
                        useVolumeInd=((Element)node).attributeValue("datavalue");
                    }

                    if("Y".equals(useVolumeInd)) {
                        node = object.selectSingleNode("property[@name='VOLUME_UOM_CODE']");
                        if(node != null) {
                            volumeUOM = ((Element) node).attributeValue("datavalue");
                            if(volumeUOM != null && !"".equals(volumeUOM)) {
                                Element valueElement=(Element)object.selectSingleNode("property[@name='NET_VOLUME_VALUE']");
                                String existingValue=valueElement.attributeValue("datavalue");
                                if(existingValue != null && !"".equals(existingValue)) {
                                    // Unlike the conversion-factor branch, a kept manual value is
                                    // logged here.
                                    LOG.debug("Volume accrual entered manually");
                                } else {
                                    executeSqlFunction(conn,volumeSql,objectId,volumeUOM,daytime,valueElement);
                                    if (LOG.isDebugEnabled()) LOG.debug("Volume accrual calculated");
                                }
                            }
                        }
                    }

                    node = object.selectSingleNode("property[@name='USE_MASS_IND']");
                    if(node != null) {
                        useMassInd = ((Element) node).attributeValue("datavalue");
                    }

                    if("Y".equals(useMassInd)) {
                        node = object.selectSingleNode("property[@name='MASS_UOM_CODE']");
                        if(node != null) {
                            massUOM = ((Element) node).attributeValue("datavalue");
                            if(massUOM != null && !"".equals(massUOM)) {
                                Element valueElement=(Element)object.selectSingleNode("property[@name='NET_MASS_VALUE']");
                                String existingValue=valueElement.attributeValue("datavalue");
                                if(existingValue != null && !"".equals(existingValue)) {
                                    LOG.debug("Mass accrual entered manually");
                                } else {
                                    executeSqlFunction(conn,massSql,objectId,massUOM,daytime,valueElement);
                                    if (LOG.isDebugEnabled()) LOG.debug("Mass accrual calculated");
                                }
                            }
                        }
                    }

                    node = object.selectSingleNode("property[@name='USE_ENERGY_IND']");
                    if(node != null) {
                        useEnergyInd = ((Element) node).attributeValue("datavalue");
                    }

                    if("Y".equals(useEnergyInd)) {
                        node = object.selectSingleNode("property[@name='ENERGY_UOM_CODE']");
                        if (node != null) {
                            energyUOM = ((Element) node).attributeValue("datavalue");
                            if(energyUOM != null && !"".equals(energyUOM)) {
                                Element valueElement=(Element)object.selectSingleNode("property[@name='NET_ENERGY_VALUE']");
                                String existingValue=valueElement.attributeValue("datavalue");
                                if(existingValue != null && !"".equals(existingValue)) {
                                    LOG.debug("Energy accrual entered manually");
                                } else {
                                    executeSqlFunction(conn,energySql,objectId,energyUOM,daytime,valueElement);
                                    if (LOG.isDebugEnabled()) LOG.debug("Energy accrual calculated");
                                }
                            }
                        }
                    }

                    // The extra quantities repeat the pattern with their own EXTRA*_UOM_CODE and
                    // NET_EXTRA*_VALUE properties and Extra calls.
                    node = object.selectSingleNode("property[@name='USE_EXTRA1_IND']");
                    if(node != null) {
                        useExtra1Ind = ((Element) node).attributeValue("datavalue");
                    }

                    if("Y".equals(useExtra1Ind)) {
                        node = object.selectSingleNode("property[@name='EXTRA1_UOM_CODE']");
                        if(node != null) {
                            extra1UOM = ((Element) node).attributeValue("datavalue");
                            if(extra1UOM != null && !"".equals(extra1UOM)) {
                                Element valueElement=(Element)object.selectSingleNode("property[@name='NET_EXTRA1_VALUE']");
                                String existingValue=valueElement.attributeValue("datavalue");
                                if(existingValue != null && !"".equals(existingValue)) {
                                    LOG.debug("Extra1 accrual entered manually");
                                } else {
                                    executeSqlFunction(conn,extra1Sql,objectId,extra1UOM,daytime,valueElement);
                                    if (LOG.isDebugEnabled()) LOG.debug("Extra1 accrual calculated");
                                }
                            }
                        }
                    }

                    node = object.selectSingleNode("property[@name='USE_EXTRA2_IND']");
                    if(node != null) {
                        useExtra2Ind = ((Element) node).attributeValue("datavalue");
                    }

                    if("Y".equals(useExtra2Ind)) {
                        node = object.selectSingleNode("property[@name='EXTRA2_UOM_CODE']");
                        if(node != null) {
                            extra2UOM = ((Element) node).attributeValue("datavalue");
                            if(extra2UOM != null && !"".equals(extra2UOM)) {
                                Element valueElement=(Element)object.selectSingleNode("property[@name='NET_EXTRA2_VALUE']");
                                String existingValue=valueElement.attributeValue("datavalue");
                                if(existingValue != null && !"".equals(existingValue)) {
                                    LOG.debug("Extra2 accrual entered manually");
                                } else {
                                    executeSqlFunction(conn,extra2Sql,objectId,extra2UOM,daytime,valueElement);
                                    if (LOG.isDebugEnabled()) LOG.debug("Extra2 accrual calculated");
                                }
                            }
                        }
                    }

                    node = object.selectSingleNode("property[@name='USE_EXTRA3_IND']");
                    if(node != null) {
                        useExtra3Ind = ((Element) node).attributeValue("datavalue");
                    }

                    if("Y".equals(useExtra3Ind)) {
                        node = object.selectSingleNode("property[@name='EXTRA3_UOM_CODE']");
                        if(node != null) {
                            extra3UOM = ((Element) node).attributeValue("datavalue");
                            if(extra3UOM != null && !"".equals(extra3UOM)) {
                                Element valueElement=(Element)object.selectSingleNode("property[@name='NET_EXTRA3_VALUE']");
                                String existingValue=valueElement.attributeValue("datavalue");
                                if(existingValue != null && !"".equals(existingValue)) {
                                    LOG.debug("Extra3 accrual entered manually");
                                } else {
                                    executeSqlFunction(conn,extra3Sql,objectId,extra3UOM,daytime,valueElement);
                                    if (LOG.isDebugEnabled()) LOG.debug("Extra3 accrual calculated");
                                }
                            }
                        }
                    }            
                }
            }
        }

        // The same document instance now carries the computed values, and execute(Connection)
        // stores it back on the event.
        return document;
    }

    /**
     * Accrual calculation for UserEvent. It uses
     * the execute method for the document of the event.
     * @param con
     */
    @Override
    public Object execute(Connection con)
        throws BusinessActionExecuteException {
        // Status 0 signals success. Each caught exception gives status 2 and its message after an
        // ERR-00001 prefix, so the caller gets a response instead of an exception.
        UserEventResponse response = new UserEventResponse();
        try {
            // Uses the document of the event passed to init. The returned document replaces it
            // only when execute completes without an exception; values already written before a
            // failure stay on the same elements.
            ue.setDocument((Document) execute(ue.getDocument(), con));
            response.setStatusCode(0);
        
        } catch (SQLException e) {
            LOG.warn("Failed accrual update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        } catch (DocumentException e) {
            LOG.warn("Failed accrual update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        } catch (ParseException e) {
            // This case logs its own message, but the text sent back has the same form as for the
            // other failures.
            LOG.warn("Accrual, could not parse expression");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        } catch (DAOException e) {
            LOG.warn("Failed accrual update ");
            response.setStatusCode(2);
            response.setText("ERR-00001: " + e.getMessage());
        }

        return response;

    }
    
    /**
     * Calculates the sql function and sets the value in result element.
     * @param conn
     * @param sql
     * @param objectId
     * @param uomCode
     * @param daytime
     * @param valueElement
     * @throws SQLException
     */
    protected void executeSqlFunction(Connection conn, String sql, String objectId, String uomCode, Date daytime, Element valueElement) throws SQLException {
        // These checks raise SQLException so callers handle missing keys the same way as a
        // database failure.
        if(objectId==null) throw new SQLException("Accrual calculation : objectId is NULL");
        if(uomCode==null) throw new SQLException("Accrual calculation : uomCode is NULL");
        if(daytime==null) throw new SQLException("Accrual calculation : daytime is NULL");
        
        if(LOG.isDebugEnabled()){
            LOG.debug("SQL : " + sql);
            LOG.debug("objectId : " + objectId);
            LOG.debug("uomCode : " + uomCode);
            LOG.debug("daytime : " + daytime );
        }

        CallableStatement cstmt = null;

        try {
            // Parameter 1 is the function result, registered as NUMERIC; parameters 2 to 4 must
            // follow the object id, daytime, unit code order used by every call string above.
            cstmt = conn.prepareCall(sql);
            cstmt.setString(2, objectId);
            cstmt.setDate(3, daytime);
            cstmt.setString(4, uomCode);
            cstmt.registerOutParameter(1, Types.NUMERIC);
            cstmt.execute();
            // JDBC getDouble returns 0 for an SQL NULL, so a function that returns no value still
            // writes "0.0".
            Double value = new Double(cstmt.getDouble(1));
            // The number is stored as its Double text, so 1250 becomes "1250.0", and the property
            // is tagged with status modify.
            valueElement.addAttribute("datavalue", value.toString());
            valueElement.addAttribute("status", "modify");        
            
        } catch (SQLException e) {
            throw e;
        } finally {
            // The statement is closed on both success and failure; the connection stays open
            // because it belongs to the caller.
            ConnectionFactory.cleanUp(cstmt, null);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ec.eccore.controller.event.BusinessAction#init(com.ec.eccore.controller.event.UserEvent)
     */
    @Override
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
        // Must run before execute(Connection), which reads the document from this event and writes
        // the result back to it.
        ue = userEvent;
    }
}
