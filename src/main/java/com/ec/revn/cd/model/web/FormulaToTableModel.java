package com.ec.revn.cd.model.web;

import com.ec.eccommon.genericmodel.model.ejb.RunSqlEJB;
import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class FormulaToTableModel extends AbstractWebModel implements
        DocumentModel {

    private static final Logger LOG = Logger.getLogger(FormulaToTableModel.class);
    /**
     * Captured once when the model is constructed, so a later change of log level does not change
     * the guarded debug output.
     */
    private boolean isdebug = LOG.isDebugEnabled();    
    private RunSqlEJB runSql = null;
    private ViewEvent viewEvent = null;
    
   public void init(ViewEvent viewEvent) throws WebModelInitException
   {
    try
    {
           LOG.debug("Initializing FormulaToTableModel");       
           this.viewEvent = viewEvent;
           InitialContext context = new InitialContext();
           runSql = (RunSqlEJB)context.lookup(RunSqlEJB.JNDI_GLOBAL_NAME);              
    }catch(Exception e){
            throw new WebModelInitException();
    }
  }

  public Document toDocument() throws ViewEventException {

          GenericUtilModel genericUtilModel = new GenericUtilModel();
          XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();

      
     XMLFormatHelper result = new XMLFormatHelper();
     String xml = null;
     
     try {              
     
        result.createDocument();
        // Args are processed in configuration order, so an xslt arg only sees what the args before
        // it produced.
        Iterator i = getConfiguration().elementIterator("arg");
        while (i.hasNext()) {
          Element param = (Element)i.next();          
          
          // Get corresponding xml data (from formula parameter)
          if ("formula".equalsIgnoreCase(param.attributeValue("name"))) {
            
                    // The formula comes from resolving the arg itself. Its first nested arg, if
                    // present, supplies the daytime used for name lookups.
                    String formula = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
            String daytime = "";
            
            Iterator j = param.elementIterator("arg");
            
            if (j.hasNext()){
              Element arg = (Element) j.next();
              daytime = (String) xmlResolveArgs.resolveArgumentValue(arg, viewEvent);
            }
                 
                    String sqlStmt = "";
                   
                    // The literal text "null" is treated the same as an absent formula.
                    if(formula != null && !formula.equals("null") && formula.length() != 0){
                
                     // Returning the delimiters keeps operators and parentheses as tokens of their
                     // own. "SI1 + (SI2)" yields SI1, +, (, SI2 and ) after trimming, and the
                     // blank token between + and ( is skipped, giving five rows in order.
                     StringTokenizer tokeniser = new StringTokenizer(formula,"()+-*/",true);
                
                     while (tokeniser.hasMoreTokens()){                   
                         
                       String token = tokeniser.nextToken().trim();
                       if (token.length() == 0) {
                         continue;
                       }
                       String tokenLiteral = quoteLiteral(token);
                       String daytimeLiteral = quoteLiteral(daytime);
                       
                       // Any earlier select makes sqlStmt longer than one character, so each
                       // select after the first is preceded by union all.
                       if (sqlStmt.length() > 1){
                         sqlStmt += "union all ";
                       }
                       
                       // Single-character tokens, which include every operator and parenthesis,
                       // are shown as themselves. Longer tokens are treated as stream item codes
                       // whose NAME is looked up at daytime, falling back to the code when the
                       // lookup gives null.
                       if (token.length() == 1 ){
                         sqlStmt += "select '" + tokenLiteral + "' CODE ," + "'" + tokenLiteral + "' NAME  from dual ";
                       } else {
                         // daytime is parsed by to_date with the yyyy-mm-dd"T"hh24:mi:ss mask, so
                         // it must arrive in that form.
                         sqlStmt += "select '" + tokenLiteral + "' CODE , nvl(ecdp_objects.getobjattrtext("
                           + "ecdp_objects.getobjidfromcode('STREAM_ITEM','" + tokenLiteral + "',to_date('" + daytimeLiteral + "','yyyy-mm-dd\"T\"hh24:mi:ss'))"
                           + ",to_date('" + daytimeLiteral + "','yyyy-mm-dd\"T\"hh24:mi:ss'),'NAME'), '" + tokenLiteral + "') "
                           + "NAME from dual ";
                       }
                
                     }
                
                     if(isdebug) {
                                     LOG.debug("Runxsql with query " + sqlStmt);
                     }
                     
                     // setDocument replaces whatever the result held, including the output of
                     // earlier args.
                     result.setDocument( runSql.getXml(sqlStmt, new ArrayList()));
                     
                     if(isdebug) {
                       LOG.debug("RunSql has returned: \n" + result.getDocument().asXML());  
                     }

                    } else { 
                        
                       // Without a formula only the class definition is added, so the table shows
                       // its CODE and NAME columns with no rows.
                       xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                            + " <data>"
                                + " \t<class name=\"data\">"
                                + " \t\t<property name=\"CODE\" viewcol=\"1\" viewhidden=\"true\"/>"
                                        + "\t\t\t<property name=\"NAME\" datatype=\"STRING\" viewwidth=\"150\" viewcol=\"2\" viewlabel=\"Stream Item\" vieweditable=\"false\"/>"
                            + " \t</class>"
                            + " </data> ";  

                          result.addXml(xml);
                    }
            
                            
                    
          } else if ("xmlMerge".equalsIgnoreCase(param.attributeValue("name"))) {
            
                    String url = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
            genericUtilModel.performeXmlMerge(result, url, param, viewEvent);
                            
          } else if ("xslt".equalsIgnoreCase(param.attributeValue("name"))) {
                  
                    genericUtilModel.performeXsltTransformation(result, param, viewEvent);
                      
          }
        }
        
            } catch (SQLException | DocumentException | TransformerException e) {
                    LOG.error(null, e);
                    throw new ViewEventException("Error building document", e);
            }
        
        return result.getDocument();
    }


    /**
     * Doubles single quotes so a token or daytime containing a quote stays inside its SQL string
     * literal.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public String toXml() throws ViewEventException
    {
       String xml = null; 
       
       try
       {
          xml = XMLFormatHelper.toXml(toDocument());
          return xml;  
       }catch(IOException e){
          throw new ViewEventException("Error parsing document", e);  
      }
    }

}
