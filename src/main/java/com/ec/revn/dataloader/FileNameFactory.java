package com.ec.revn.dataloader;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

/**
 * <b>FileNameFactory</b>
 * <p><b>Description</b><br/>
 *      FileNameFactory</p>
 */
public class FileNameFactory {
    
    /**
     * Metheod resolveFileName.
     * @param elem the elem
     * @param parameters the parameters
     * @return the resolveFileName
     * @throws Exception -   if all else fails
     */
    // TODO : finish paramater handling
    static String resolveFileName(Element elem, HashMap parameters) throws Exception { 
        String fullName = null;
        String dirName  = null;

        dirName = getPathName(elem);
        if (dirName == null) {
            throw new Exception("pathName not defined");
        } else {
            dirName = replaceParameters(dirName, parameters);
        }

        String fileName = getFileName(elem);
        if (fileName == null) {
            throw new Exception("fileName not defined");
        } else {
            fileName = replaceParameters(fileName, parameters);
        }

        String fileExt  = getFileExtension(elem);
        
        fullName = dirName + File.separator + fileName;
        
        if (fileExt != null && !fileExt.equals("")) {
            fullName += "." + fileExt; 
        }
        
        return fullName;
    }
    
    
    /**
     * Metheod getPathName.
     * @param elem the elem
     * @return the getPathName
     */
    public static String getPathName(Element elem) {     
        if (elem == null) {
            return null;
        } else {
            return elem.getChildTextTrim("pathName");
        }
    }
    
    /**
     * Metheod getFileName.
     * @param elem the elem
     * @return the getFileName
     */
    public static String getFileName(Element elem) {        
        if (elem == null) {
            return null;
        } else {
            return elem.getChildTextTrim("fileName");
        }
    }
    
    /**
     * Metheod getFileMask.
     * @param elem the elem
     * @return the getFileMask
     */
    public static String getFileMask(Element elem) {
        if (elem == null) {
            return null;
        } else {
            return elem.getChildTextTrim("fileMask");
        }
    }
    
    /**
     * Metheod getFileExtension.
     * @param elem the elem
     * @return the getFileExtension
     */
    public static String getFileExtension(Element elem) {
        if (elem == null) {
            return null;
        } else {
            return elem.getChildTextTrim("fileExtension");
        }
    }
    
    /**
     * replace parameters.
     * @param original - original
     * @param values - values
     * @return the replaceParameters
     */
    private static String replaceParameters(String original, HashMap values) {
        String retVal = original;
        String paramSeparator = "&";
        
        int index = 0;
        int end = 0;
        int start = 0;
        
        while ((index = retVal.indexOf(paramSeparator, start)) >= 0) {
            end = retVal.indexOf(paramSeparator, index + 1);
            if (end < 0) {
                break;
            }
            String param = retVal.substring(index + 1, end);
            String value = String.valueOf(values.get(param));

            retVal = retVal.substring(0, index) + value + retVal.substring(end + 1);
            start = index + value.length();
        }
        return retVal;
    }
    
}
