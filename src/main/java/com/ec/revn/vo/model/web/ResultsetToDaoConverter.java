/*
 * Reshapes a dom4j result-set document into a class/object form named by the class_name argument.
 * Class definitions under /data/class are renamed and lose audit columns and any field$property
 * helper columns. Each /data/object is renamed the same way, and its audit and DAYTIME values are
 * lifted out of its properties. Its field$property values become attributes on their target
 * property, and an id element is built from OBJECT_ID and DAYTIME. The lifted audit values are
 * then written back as attributes per property, per object or not at all, according to
 * record_status_level.
 */
package com.ec.revn.vo.model.web;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/*
    Transformer arguments:
        class_name          - name given to the resulting class and object elements
        record_status_level - property/object/none, defaults to property
*/


public class ResultsetToDaoConverter implements IDocumentTransformer {

    private static final Logger LOG = Logger.getLogger(ResultsetToDaoConverter.class);

    public ResultsetToDaoConverter() {
    }


    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {

        // Shared by every object: it is cleared and refilled with exactly OBJECT_ID and DAYTIME
        // before each id is built.
        Map<String, String> objectKeys = new HashMap<>();

        try {

                LOG.info("ResultsetToDaoConverter transform started");

                // Names are padded with spaces and matched as " NAME ", so only whole names hit:
                // REV_NO matches, REV alone does not; OBJECT_ID is absent, so it stays in class
                // definitions.
                String excludeList = " DAYTIME RECORD_STATUS REV_NO REV_TEXT LAST_UPDATED_DATE LAST_UPDATED_BY CREATED_DATE CREATED_BY ";

                String destClassName = (String) args.get("class_name");
                String recordStatusLevel = (String) args.get("record_status_level");

                // Null or any value other than property, object or none falls back to property; a
                // recognised value is lowercased, so OBJECT becomes object and the later equals
                // checks match it.
                if (recordStatusLevel == null
                        || (!recordStatusLevel.equalsIgnoreCase("property") && !recordStatusLevel.equalsIgnoreCase("object") && !recordStatusLevel.equalsIgnoreCase("none") ) ){
                    recordStatusLevel = "property";
                }
                else {
                    recordStatusLevel = recordStatusLevel.toLowerCase();
                }

                LOG.info("Dest class name is '"+destClassName+"', record status level is '"+recordStatusLevel+"'.");

                List classes = data.selectNodes("/data/class");
                Iterator classIter = classes.iterator();
                while (classIter.hasNext()) {

                    Element classElm = (Element) classIter.next();

                    classElm.addAttribute("name", destClassName);

                    List properties = classElm.selectNodes("property");
                    Iterator propIter = properties.iterator();
                    while (propIter.hasNext()) {

                        Element prop = (Element) propIter.next();
                        // A property without a name attribute yields null here, so the indexOf
                        // call throws and the failure surfaces as the TransformerException below.
                        String propName = prop.attributeValue("name");

                        // if property name includes $ or is in exclude list: remove
                        if ((propName.indexOf('$') >= 0) || (excludeList.indexOf(" " + propName + " ") >= 0)){
                            classElm.remove(prop);
                        }

                    }


                }

                List objects = data.selectNodes("/data/object");
                Iterator objIter = objects.iterator();
                while (objIter.hasNext()){
                    Element objElm = (Element) objIter.next();

                    objElm.addAttribute("name", destClassName);

                    // These start empty so that a column missing from the object still produces
                    // empty audit attributes and an empty key part in the id.
                    String objectId = "";
                    String daytime = "";
                    String last_updated_by = ""; 
                    String last_updated_date = "";
                    String created_by = "";
                    String created_date = "";
                    String record_status = "";
                    String rev_no = "";
                    String rev_text = "";

                    List properties = objElm.selectNodes("property");
                    Iterator propIter = properties.iterator();
                    while (propIter.hasNext()) {

                        Element prop = (Element) propIter.next();

                        String propName = prop.attributeValue("name");

                        // Audit columns are read and removed so they do not stay as ordinary
                        // properties; their values are re-attached as attributes further down.
                        if (propName.equals("LAST_UPDATED_BY")){
                            last_updated_by = prop.attributeValue("datavalue");
                            objElm.remove(prop);
                        }
                        else if (propName.equals("LAST_UPDATED_DATE")){
                            last_updated_date = prop.attributeValue("datavalue");
                            objElm.remove(prop);
                        }
                        else if (propName.equals("RECORD_STATUS")){
                            record_status = prop.attributeValue("datavalue");
                            objElm.remove(prop);
                        }
                        else if (propName.equals("CREATED_BY")){
                            created_by = prop.attributeValue("datavalue");
                            objElm.remove(prop);
                        }
                        else if (propName.equals("CREATED_DATE")){
                            created_date = prop.attributeValue("datavalue");
                            objElm.remove(prop);
                        }
                        else if (propName.equals("REV_NO")){
                            rev_no = prop.attributeValue("datavalue");
                            objElm.remove(prop);
                        }
                        else if (propName.equals("REV_TEXT")){
                            rev_text = prop.attributeValue("datavalue");
                            objElm.remove(prop);
                        }
                        else if (propName.equals("OBJECT_ID")){
                            // OBJECT_ID is read but kept as a property, unlike DAYTIME, which is
                            // removed once its value is taken.
                            objectId = prop.attributeValue("datavalue");
                        }
                        else if (propName.equals("DAYTIME")){
                            daytime = prop.attributeValue("datavalue");
                            objElm.remove(prop);
                        }
                        else if (propName.indexOf('$') >= 0) {

                            // copy data value to an attribute of the target property ("field$property")
                            
                            int splitIndex = propName.indexOf('$');
                            // The split is at the first $, so verificationStatus$VOL gives field
                            // verificationStatus and target VOL, while a$b$c gives field a and
                            // target b$c.
                            String field = propName.substring(0,splitIndex);
                            String destPropName = propName.substring(splitIndex+1);

                            String value = prop.attributeValue("datavalue");

                            // The target is looked up among the object's current properties; if
                            // none matches, for example because it is DAYTIME or an audit column
                            // already removed, destElm is null and the whole transform fails
                            // through the catch below.
                            Element destElm = (Element) objElm.selectSingleNode("property[@name='"+destPropName+"']");
                            // These two field names keep their case; every other field is
                            // lowercased, so Status$VOL becomes a status attribute on VOL.
                            if ("verificationStatus".equals(field) || "verificationText".equals(field)){
                                destElm.addAttribute(field, value);
                            }
                            else {
                                destElm.addAttribute(field.toLowerCase(), value);
                            }
                            
                            objElm.remove(prop);
                        }
                    }

                    // add object id element
                    Element idElm = (Element) objElm.selectSingleNode("id");
                    // An existing id element is reused and its text overwritten, so each object
                    // ends with one id.
                    if (idElm == null){
                        idElm = objElm.addElement("id");
                    }
                    
                    objectKeys.clear();
                    objectKeys.put("OBJECT_ID", objectId);
                    objectKeys.put("DAYTIME", daytime);
                    idElm.setText(DAOHelper.convertMapToID(destClassName,objectKeys));

                    if (!recordStatusLevel.equals("none")) {
                        
                        // This runs after the id element is added, so the name check skips it
                        // along with any other non-property child.
                        Iterator propIter1 = objElm.elementIterator();
                        while (propIter1.hasNext()) {

                            Element prop = (Element) propIter1.next();

                            if (prop.getName().equals("property")) {

                                // Both property and object levels put the last-updated date on
                                // every property; only property level adds the other six audit
                                // values there.
                                prop.addAttribute("datalastupdateddate", last_updated_date);
                                if (recordStatusLevel.equals("property")) {
                                    prop.addAttribute("datalastupdatedby", last_updated_by);
                                    prop.addAttribute("datarecordstatus", record_status);
                                    prop.addAttribute("datacreatedby", created_by);
                                    prop.addAttribute("datacreateddate", created_date);
                                    prop.addAttribute("datarevno", rev_no);
                                    prop.addAttribute("datarevtext", rev_text);
                                }
                            }
                        }
                    }

                    // copy metadata
                    if (recordStatusLevel.equals("object")) {
                        // Tracing level object: each property got only datalastupdateddate above,
                        // and the object element now gets all seven values; at none neither block
                        // runs.
                        objElm.addAttribute("datalastupdateddate", last_updated_date);
                        objElm.addAttribute("datalastupdatedby", last_updated_by);
                        objElm.addAttribute("datarecordstatus", record_status);
                        objElm.addAttribute("datacreatedby", created_by);
                        objElm.addAttribute("datacreateddate", created_date);
                        objElm.addAttribute("datarevno", rev_no);
                        objElm.addAttribute("datarevtext", rev_text);
                    }

                }


            LOG.info("ResultsetToDaoConverter transform completed");
            return data;

        } catch (Exception ex) {
            // Any failure, including the null lookups above, is wrapped with its message, and the
            // document may already be partly changed when this is thrown.
            throw new TransformerException("ResultsetToDaoConverter transform failed, exception message is "+ex.getMessage(), ex);
        }
    }
}
