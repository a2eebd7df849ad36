/*
 * Runs configured data loads from an XML parameter file. Each load element names a target, which
 * becomes an IDataWriter, optional transforms, which go to a DefaultTransformHandler, and a
 * source, which becomes an IDataReader that the writer consumes through exec. For directory
 * sources, each matching file is moved into a work folder and its paths are recorded on the source
 * element. The file is then loaded and either backed up to a done folder or moved back. The logger
 * field holds a SchedLogHelper that is created per run and released and cleared at the end. The sv
 * field is set while choosing a sequence mask and is advanced after each successful file.
 */
package com.ec.revn.dataloader;

import com.ec.revn.dataloader.util.CommandLineUtil;
import com.ec.revn.dataloader.util.JDOMHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * <b>DataLoader class</b>
 * <p><b>Description</b><br/>
 *      Main module for the Dataloader, this class is used to orchestrate 
 *  all data load actions.  This class controls the load of all files and 
 *  tables/views/buffers.</p>
 */
public class DataLoader {
	/**
	 * This is a static final object that is meant to hold the logger.
	 */
    private final static Logger LOG = Logger.getLogger("ECScheduler.DataLoader");
    /**
     * The conn object.
     */
    private  Connection conn = null;

    /**
     * Constructor.
     * @param pConn    -   the conn
     */
    public DataLoader(Connection pConn) {
        // Only logs and stores the connection. A null connection, as main passes, is kept as is
        // and reaches the SQL, fixed-position and validator objects built later.
        LOG.info("DataLoader constructor with conn: " + pConn);

        conn = pConn;
    }
    

    /**
     * Main method invoked by command line.    
     * @param args  -   the arguments
     */
   public static void main(String args[]) {  
       try {
           CommandLineUtil clu = new CommandLineUtil();      
           String fNameParam   = null;
           String loadId       = null;
    
          // Main builds the loader with no connection, so any source, target or validator that
          // takes conn receives null.
          DataLoader myLoader = new DataLoader(null);

          // Arguments are looked up by name, in the paramfile=file form shown in the usage text.
          fNameParam   = clu.getArgument(args,"paramfile");
          loadId       = clu.getArgument(args,"loadid");     
          String verbose = clu.getArgument(args, "verbose");
          
          // trace is static, so setting it affects every DataLoader in the JVM, not just this run.
          if(verbose.equalsIgnoreCase("TRUE")) {
              trace = true;
          }
          
          // Without a parameter file, only the usage text is logged and nothing is loaded.
          if ((fNameParam == null) || (fNameParam.equals(""))) {
               myLoader.dumphelp();
          } else { 
	           myLoader.loadData(fNameParam,loadId);
          }                 
       } catch (Exception ex) {
           // Any failure, including an exception thrown by a load, ends main after printing the
           // stack trace; no exit code is set.
           ex.printStackTrace(); 
      }
   }

      /**
       * Loads data.
       * @param pfNameParam - the p file name param     
       * @param pLoadId -  the loadId
       * @param pVerbose - turns trace on when "TRUE"
       * @param eJobInstanceData for writing status information to ComplexEventScheduler
       * @throws Exception    -   all errors will be logged and caught in this 
       * method boundary.
       */
    public void loadData(
    												String pfNameParam, 
    												String pLoadId,
    												String pVerbose,
    												Element eJobInstanceData) throws Exception {
        // Errors are logged to both the scheduler helper and log4j and then swallowed, so callers
        // of this overload never see an exception despite the throws clause.
        try {
        		// The job element is published on the inheritable thread-local before any work, so
        		// code running in this thread, or in threads it starts later, can reach it.
        		writeStatusToECSched.set(eJobInstanceData);
            logger = new SchedLogHelper();
            
            if (pfNameParam == null) {
                throw new Exception("Invalid param filename");
            }
                
            if (pfNameParam.equals("")) 
                throw new Exception("Invalid param filename");       
            
            if (pVerbose != null && pVerbose.equalsIgnoreCase("TRUE")) {
                trace = true;
            } 
            logger.logMessage("Parameter file used : " + pfNameParam , "");
            if (pLoadId != null && !pLoadId.equals("")) logger.logMessage("Load ID used : "  + pLoadId, "");      

            // The inner overload releases and nulls the logger when it completes normally, so the
            // check below only finds a logger left over when it threw.
            loadData(pfNameParam,pLoadId); 
        } catch (Exception ex) {
            if (logger == null) logger = new SchedLogHelper();
            logger.logMessage("Fatal Error in load : " + ex.getMessage(), "");
            LOG.error("Fatal Error in load : " + ex.getMessage());
        }
        
        if (logger != null) {
            logger.release();
            logger = null;
        }
    }
    
    /**
     * Loads data.
     * @param pfNameParam  - the pfNameParam
     * @param pLoadId  - the pLoadId
     * @return in    -   returns an int
     * @throws Exception if all else fails
     */
     public int loadData(String pfNameParam,String pLoadId) throws Exception {
        // Returns 0 when every selected load succeeded and 1 when any loadSingle reported failure.
        // Configuration problems are signalled by an exception instead.
        int retVal = 0;
        // The helper is created only if absent, so when called from the four-argument overload,
        // the helper made there is reused.
        if (logger == null) logger = new SchedLogHelper();
        JDOMHelper jdomHelper = new JDOMHelper();       
        Element root = jdomHelper.loadElementFromFile(pfNameParam);
        jdomHelper.setRootElem(root);
        // Only direct load children of the root element are considered.
        List loads = root.getChildren("load");
        
        if (loads.size() < 1) {
        	retVal = 1;
        	throw new Exception("Invalid config file, no loads defined");
        }
        
        Iterator iLoads = loads.iterator();
        Element load = null;
        boolean bFoundLoad = false;
        
        // Without an id, every load runs in document order and a failing load does not stop the
        // rest. An exception from any load does stop the loop.
        if (pLoadId == null || pLoadId.equals("")) {
            while(iLoads.hasNext()) {
                load = (Element)iLoads.next();
                if (!loadSingle(load)) retVal = 1;
            }
        } else {
            // With an id, ids compare case-insensitively and only the first match runs. For
            // example, with loads A and b and pLoadId B, only the second load runs.
            while((iLoads.hasNext()) && (!bFoundLoad)) {
                load = (Element)iLoads.next();
                String lId = jdomHelper.getChildElemAsString(load, "id");
        		
        	    if (lId.toLowerCase().equals(pLoadId.toLowerCase())) {
        	        if (!loadSingle(load)) retVal = 1;
        	        bFoundLoad = true;
        	    }
            }
            
            // An id that matches no load is an error, not a no-op.
            if (!bFoundLoad) {
        	    retVal = 1;
        	    throw new Exception("Load " + pLoadId + " not defined in " + pfNameParam);
        	}
        }
        
        // Clears the root element set above once all selected loads have run.
        jdomHelper.setRootElem(null);
        
        if(logger != null) {
        	logger.release();
        	logger = null;
        }
        return retVal;
    }
    
    /**
     * Loads data.
     * @param load    - the load 
     * @throws Exception if all else fails
     */
    private boolean loadSingle(Element load) throws Exception {
        // This helper wraps the load element and is used only to put its id and description into
        // error messages.
        JDOMHelper jdomHelper = new JDOMHelper(load);        
        IDataWriter dataWriter = null;
        Element eTarget     = load.getChild("target");
        if (eTarget == null) {
        	String tmpErr = "id: " + jdomHelper.getChildElemAsString(load, "id") + " - " + jdomHelper.getChildElemAsString(load, "description");        		
            throw new Exception("No Target node found for load " + tmpErr);
        }
        
        String tType = eTarget.getChildText("targetType");   
        
        if (tType == null) {
            throw new Exception("Target type not defined");
        }
        
        // Target type is case-insensitive. FILE with fileType empty or XML gets the whole load
        // element; FIXEDPOSITIONFILE gets only the target element plus the connection. Any other
        // file type leaves the writer null and fails below.
        if (tType.toUpperCase().equals("FILE")) {        	
            String fType = eTarget.getChildText("fileType").toUpperCase();
        	if (fType.equals("") || fType.equals("XML")) {
        	    dataWriter = new XMLFileTarget(load);
        	}
        	if (fType.equals("FIXEDPOSITIONFILE")) {
        	    dataWriter = new FixedPositionFileTarget(eTarget, conn);
    	    }
        }
        
        if (tType.toUpperCase().equals("SQL")) {
       		dataWriter = new SQLTarget(eTarget, conn);
        }

        if (dataWriter == null) {
            throw new Exception("target type " + tType + " not supported.");
        }
        // A handler is always created; with no transforms element it passes rows and headers
        // through unchanged.
        IDataTransformHandler dataTransformHandler = new DefaultTransformHandler();
        Element eTransforms     = load.getChild("transforms");
               
        if (eTransforms != null) {
            dataTransformHandler.setTransformConfig(eTransforms);   
        }
        
        Element eSource     = load.getChild("source");  
        
        if (eSource == null) {
        	String tmpErr = "id: " + jdomHelper.getChildElemAsString(load, "id") + " - " + jdomHelper.getChildElemAsString(load, "description");        		
            throw new Exception("No Source node found for load " + tmpErr);
        }
        
        // Source type is upper-cased, so file and FILE both select the directory path.
        String sType = eSource.getChildText("sourceType").toUpperCase();
        
        // A FILE source always reports success here, because loadDirectory counts per-file
        // failures in iErrorCount rather than returning them. Only SQL sources can return false.
        boolean loaded = true;
        try {
        	if (sType.equals("FILE")) {   
        	    loadDirectory(eSource,dataWriter,dataTransformHandler);
        	} else if (sType.equals("SQL")) {
        	    loaded = loadSQL(eSource,dataWriter,dataTransformHandler);
        	} else {
        	    throw new Exception("source type " + sType + " not supported.");
        	}       
        } catch (Exception ex) {
        	// Every source error, including the unsupported-type one, is rethrown with an "Error
        	// loading data" prefix, which drops the original exception type and stack.
        	throw new Exception("Error loading data " + ex.getMessage());
        } finally {
  
        	// The writer is released in every case, including when the source fails, so each load
        	// opens and closes its own writer.
        	if (dataWriter != null) {
        	    dataWriter.release();
        	    dataWriter = null;
            }
        }
        return loaded;
    }

    /**
     * Loads directory.
     * @param source   -   the source
     * @param writer -   the writer
     * @param transform -    the transform
     * @throws Exception -   if all else fails
     */
    private void loadDirectory(Element source,IDataWriter writer,IDataTransformHandler transform) throws Exception {
    	// Handles each file matching each mask one at a time, so a failure in one file only
    	// increments iErrorCount and moves on to the next.
    	boolean		doSequence = false;
		JDOMHelper jdomHelper = new JDOMHelper(source);
        
    	FileUtility fUtil = new FileUtility();     	
          
    	// The counter is reset per source directory, so it reflects only the files of the current
    	// load.
    	iErrorCount = 0; 
        
    	Element sequence    = source.getChild("sourceFile").getChild("sequenceNo");
    	Element footer      = source.getChild("footer");
        
    	String srcDir       = fUtil.getPathName(source.getChild("sourceFile"));
    	String srcMask      = null;
    	List srcMaskList   = null;
    	// With a sequenceNo element, the mask list holds the single name returned by
    	// sequenceValidate, which also sets sv. Otherwise the masks come from the sourceFile
    	// element.
    	if(sequence != null)
    	{    		
    		srcMaskList = new Vector();
	    	srcMaskList.add(sequenceValidate(source));
	    	doSequence = true;
    	}
    	else
    	{
	        srcMaskList   = fUtil.getFileMaskList(source.getChild("sourceFile"));
    	}
    	Iterator iSrcMaskList = srcMaskList.iterator();
    	// CopyFilesLocal accepts true or yes in any case; any other value keeps the file being
    	// processed in the work folder.
    	String copyFilesLocal = jdomHelper.getChildElemAsString("CopyFilesLocal").toLowerCase();
    	boolean bCopyFilesLocal = false;
    	if (copyFilesLocal.equals("true") || copyFilesLocal.equals("yes")) bCopyFilesLocal = true;
    	
        // The work folder is always a subfolder of the source folder. When not configured, the
        // done path falls back to the done subfolder and the local, error and bad paths fall back
        // to the source folder.
        String wrkPath = srcDir + File.separator + "work";       
        String dnePath = fUtil.getPathName(source.getChild("doneFile"));
        
        if(dnePath == null)
        	dnePath = srcDir + File.separator + "done";  
        
        String locPath = fUtil.getPathName(source.getChild("localWorkFile"));

        String errPath = fUtil.getPathName(source.getChild("errorFile"));
        String errExt  = fUtil.getFileExtension(source.getChild("errorFile"));
        
        String badPath = fUtil.getPathName(source.getChild("badFile"));
        String badExt  = fUtil.getFileExtension(source.getChild("badFile"));

        if (locPath == null || locPath.equals("")) {
        	locPath = srcDir;        	
        }
        
        if (errPath == null || errPath.equals("")) {
        	errPath = srcDir;        	
        }

        // With no paths or extensions configured, a file a.csv in /in gets error and bad names
        // /in/a.csv.err and /in/a.csv.bad.
        if (errExt == null || errExt.equals("")) {
        	errExt = "err";        	
        }
        
        if (badPath == null || badPath.equals("")) {
        	badPath = srcDir;        	
        }
        
        if (badExt == null || badExt.equals("")) {
        	badExt = "bad";        	
        }
    	
    	while(iSrcMaskList.hasNext()) {
    		srcMask             = (String)iSrcMaskList.next();
    		
	    		NameFilter fMask = new NameFilter(srcMask);
		    	// listFiles returns null when srcDir is not a readable directory; that mask is
		    	// then skipped without an error.
		    	File fFiles[] = new File(srcDir).listFiles(fMask);
		    	boolean bRename = false;
		        if(fFiles != null) {
		        	// Sorting by path name makes the load order deterministic, for example
		        	// a_01.csv before a_02.csv.
		        	Arrays.sort(fFiles);
		        	for(int i = 0; i < fFiles.length; i++) {    
		                
				        File srcFile = fFiles[i];	
				        // getName holds no separator, so lastIndexOf returns -1 and the substring
				        // is the whole name; each derived file keeps the source file's name.
				        File wrkFile = new File(wrkPath + File.separator + srcFile.getName().substring(srcFile.getName().lastIndexOf(File.separator) + 1)); 
				        File locFile = new File(locPath + File.separator + srcFile.getName().substring(srcFile.getName().lastIndexOf(File.separator) + 1)); 
				        File errFile = new File(errPath + File.separator + srcFile.getName().substring(srcFile.getName().lastIndexOf(File.separator) + 1) + "." + errExt);
				        File badFile = new File(badPath + File.separator + srcFile.getName().substring(srcFile.getName().lastIndexOf(File.separator) + 1) + "." + badExt);
				        
				        bRename = false;
				        if(footer != null)
				        {
				        	// The footer check runs outside the try below. An exception from it is
				        	// not counted in iErrorCount; instead it aborts this directory and the
				        	// whole load.
				        	checkSumValidate(footer, srcFile.getName(), srcDir);
				        }
				        
				        try {                           
				            // Both folders are created under the source folder for every file,
				            // before the move.
				            fUtil.makeDirectory(srcDir,"work");   
				            fUtil.makeDirectory(srcDir,"done");                	           	
				            // Moving the file into work first keeps a later scan from picking it
				            // up again. bRename records that the move happened, so the error path
				            // knows to move the file back.
				            fUtil.renameFile(srcFile.getAbsolutePath(), wrkFile.getAbsolutePath());
		
				            bRename = true;                	
		                
				            if (bCopyFilesLocal) {                	
				            	fUtil.copyFile(wrkFile,locFile);
				            } else {                
				            	locFile = wrkFile;
				            }
				
				            // The reader is built from this same source element, so these children
				            // tell it which file to read and where error and bad records go. Each
				            // file overwrites the values left by the previous one.
				            pushValue(source,"dataFilename",locFile.getCanonicalPath());
				            pushValue(source,"errorFileName", errFile.getCanonicalPath());
				            pushValue(source,"badFileName", badFile.getCanonicalPath());
				            				            
				            // A failed load moves the file back to the source folder so a later
				            // run retries it; a successful load is backed up to the done path.
				            if(!loadFile(source,writer,transform)) {
				            	fUtil.renameFile(wrkFile.getAbsolutePath(), srcFile.getAbsolutePath());
				            } else {              
				            	fUtil.backupFile(locFile.getAbsolutePath(),dnePath);                    
				            	// a successful load advances the stored sequence number
				            	if (doSequence) {
				            		sv.increaseSequence();
				            	}
				            } 
		                
				            if (bCopyFilesLocal) {                	
				            	wrkFile.delete();
				            }
				                            	
				        } catch (Exception ex) { 
				        	// Any exception after the move also returns the file to its source
				        	// folder. If that rename fails, the error is only printed.
				        	iErrorCount++; 
				            ex.printStackTrace();
				            LOG.error("Got Error in loadDirectory: "+ex.getMessage());
				            if(bRename) {
					            try { 
					            	fUtil.renameFile(wrkFile.getAbsolutePath(), srcFile.getAbsolutePath());
					            } catch (Exception e) {		             
					            	e.printStackTrace();
					            }
				            }
				        }  	
		        	}
		        }
    	}
    }


    /**
     * Loads file.
     * @param source -   the source
     * @param writer -   the writer
     * @param transformer    -   the transformer
     * @return the file
     * @throws Exception -   if all else fails
     */
    private boolean loadFile(Element source,IDataWriter writer,IDataTransformHandler transformer) throws Exception { 
        // Returns false when the writer fails on this file; an unsupported fileType throws
        // instead.
        boolean bRetVal = true;
    	 
    	JDOMHelper jdomHelper = new JDOMHelper(source); 
    	IDataReader dataReader = null; 
    	 
    	// fileType is read from the source element itself. Empty or CSV selects the CSV reader,
    	// and FIXEDPOSITION selects the fixed-position reader.
    	String fType = jdomHelper.getChildElemAsString("fileType").toUpperCase();    	 
    	 
        if (fType.equals("") || fType.equals("CSV")) {
    	    dataReader = new CSVFileSource(source);  
        }  
        
    	if (fType.equals("FIXEDPOSITION")) {
    	    dataReader = new FixedPositionFileSource(source);
    	}

    	if (dataReader == null) {
    	    throw new Exception("file type " + fType + " not supported.");
    	}

    	// The reader receives the handler built for the load, so the same transforms apply to file
    	// and SQL sources.
    	dataReader.setDataTransformHandler(transformer);
    	try {
            writer.exec(dataReader);               	            	
        } catch (Exception ex) {        	            	
        	ex.printStackTrace();
        	bRetVal = false;
        	return false;
        } finally {
        	// The reader is released whether or not the write succeeded.
        	dataReader.release();
        }
        return bRetVal;
    }
    
    /**
     * Loads SQL.
     * @param source -   the source
     * @param writer -   the writer
     * @param transform  -   the transform
     * @return the sQL
     * @throws Exception -   if all else fails
     */
    private boolean loadSQL(Element source,IDataWriter writer,IDataTransformHandler transform) throws Exception {   
    	IDataReader dataReader = null;                
                
    	// The SQL reader uses the loader's connection, which is null when run from main.
    	dataReader = new SQLSource(conn,source); 
        
    	dataReader.setDataTransformHandler(transform);  
    	
    	try {
            // Writer failures are printed and reported as false, which lets loadData return 1
            // without stopping other loads.
            writer.exec(dataReader);                                  
        }
        catch (Exception ex) {
        	 ex.printStackTrace();
        	 return false;
        } finally {
        	dataReader.release();
        }
        return true;		

    }

    /**
     * Dumphelp.
     */
    private void dumphelp() {
        // Only logs the usage text; nothing is loaded.
        LOG.info("Usage:DataLoader paramfile=file [type=loadtype] \n\n" +
                            "paramfile= the path and filename of the parameter file \n" +
                            "[loadid=] run specified load id within the parameter file\n");

    }

    /**
     * Push value.
     * @param elem - the elem
     * @param type -     the type
     * @param value -    the value
     * @throws Exception -   if all else fails
     */
    private void pushValue(Element elem, String type, String value) throws Exception { 

        Element toPush = null;    
        
        if (elem != null) {
        	
            // add node, if it does not exist
            toPush = elem.getChild(type);
            // A missing child is created and appended, so repeated calls for the same type reuse
            // one element instead of adding duplicates.
            if (toPush == null) {
	            toPush = new Element(type);
	            toPush.setText(value);
	            elem.addContent(toPush);
            }
            		
            // push value, if it is passed in
            if (value != null)
            	toPush.setText(value);
        
        } else {
        	// A null element aborts the current file, and loadDirectory counts it as an error.
        	throw new Exception("param error - invalid jdom element");
        }
    }
    
    /**
     * Metheod sequenceValidate.
     * @param elem the elem
     * @return the sequenceValidate
     */
    private String sequenceValidate(Element elem) {
    	
        // Returns the file name SequenceValidator gives for the configured fileMask and pathName.
        // Returns an empty string when the sequenceNo text is empty or when the lookup throws
        // SQLException.
        Element locElem = elem.getChild("sourceFile").getChild("sequenceNo");
        String sequence = "";
        String fName = "";
        if (locElem != null) {
        	sequence = locElem.getText();
            if (sequence != null && !"".equals(sequence)) {
            	// sv is replaced only when a sequence value exists. loadDirectory later calls
            	// increaseSequence on it after each successful file.
            	sv = new SequenceValidator(conn, sequence);
	            try {
	            	Element sourceFile = elem.getChild("sourceFile");
					fName = sv.getFile(sourceFile.getChild("fileMask").getText(), sourceFile.getChild("pathName").getText());
				} catch (SQLException e) {					
					e.printStackTrace();
				}
            }
            return fName;
		}         
        return "";
    }

    /**
     * Metheod checkSumValidate.
     * @param elem the elem
     * @param fName the fName
     * @param dir the dir
     * @throws IOException throws exception
     */
    private void checkSumValidate(Element elem, String fName, String dir) throws IOException {

    	 
        // All five footer settings must be present. A missing child throws NullPointerException,
        // and a non-integer count, basis or checksum throws NumberFormatException, both before
        // validation starts.
        String recordType = elem.getChild("recordType").getText();
        int recordCounter = Integer.parseInt(elem.getChild("recordCounter").getText());
        int checkSumBasis = Integer.parseInt(elem.getChild("checkSumBasis").getText());
        int checkSum = Integer.parseInt(elem.getChild("checkSum").getText());
        String headerTag = elem.getChild("headerTag").getText();

        // The validator is given a comma as its separator string, and the file name and folder are
        // passed separately to validate.
        CheckSumValidator csv = new CheckSumValidator(conn, recordCounter, checkSum, checkSumBasis, ",", headerTag, recordType);            


        csv.validate(fName, dir);

    } 

    /**
     * <code>SchedLogHelper</code> for write ComplexEventScheduler
     */
    private SchedLogHelper logger = null;
    /**
     * flag for specifying whether trace is on 
     */            
    public static boolean trace = false;
    /**
     * number of files that failed to load in the current directory run
     */
    private int iErrorCount = 0;
    /**
     * <code>InheritableThreadLocal</code>. Element which is used as an communication  
     * tunnel to ComplexEventScheduler for writing status information to database.
     */
    public static InheritableThreadLocal writeStatusToECSched = new InheritableThreadLocal();
    
    /** Sequence Validator */
    private SequenceValidator sv;
}
