package com.ec.revn.dataloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Utility functions for handling files.
 * Apart from normal file utilities it has an extra function for
 * retrieving the filename of a file based on the convention definition.
 */
public class FileUtility {
  public FileUtility() {

  }

  /**
   * Builds pathName + separator + fileName, plus "." + fileExtension when one is given. For
   * example, pathName "/data/&run&", fileName "out", fileExtension "txt" and run=7 give
   * "/data/7/out.txt". Parameters are substituted in the path and the name but not in the
   * extension.
   */
  public String resolveFileName(Element elem, HashMap parameters) throws Exception {
    String fullName = null;
    String dirName = getPathName(elem);
    if (dirName == null)
      throw new Exception("pathName not defined");
    dirName = replaceParameters(dirName, parameters);
    String fileName = getFileName(elem);
    if (fileName == null)
      throw new Exception("fileName not defined");
    fileName = replaceParameters(fileName, parameters);
    //Get fileExtension
    String fileExt = getFileExtension(elem);
    //build the full filename
    fullName = dirName + File.separator + fileName;
    // A missing or empty extension leaves no trailing dot.
    if (fileExt != null && !fileExt.equals(""))
      fullName = fullName + "." + fileExt;

    return fullName;
  }

  /**
   * Returns the trimmed text of the pathName child, or null when elem is null or has no such
   * child.
   */
  public String getPathName(Element elem) {
    if (elem == null)
      return null;
    else
      return elem.getChildTextTrim("pathName");
  }

  public String getFileName(Element elem) {
    if (elem == null)
      return null;
    else
      return elem.getChildTextTrim("fileName");
  }

  public String getFileMask(Element elem) {
    if (elem == null)
      return null;
    else
      return elem.getChildTextTrim("fileMask");
  }

  /**
   * Returns one whitespace-normalized string per fileMask child, in document order, or an empty
   * list when there are none. elem must not be null here.
   */
  public List getFileMaskList(Element elem) {
    LinkedList retList = new LinkedList();
    List fileMaskList = elem.getChildren("fileMask");
    Iterator iFileMaskList = fileMaskList.iterator();
    Element maskElem = null;
    while (iFileMaskList.hasNext()) {
      maskElem = (Element) iFileMaskList.next();
      retList.add(maskElem.getTextNormalize());
    }
    return retList;
  }

  /**
   * Creates a new directory using a master directory as reference
   * @param srcPath master directory, this path should exist.
   * @param newDir new directory to create under the master directory
   * @throws Exception if master directory does not exist
   */
  public void makeDirectory(String srcPath, String newDir) throws Exception {
    File fSrcPath = null;
    File fTargetPath = null;

    //Create the sub-directory if it doesn't exist
    fTargetPath = new File(srcPath + File.separator + newDir);
    // The master directory is only checked when the target is missing, so an existing target
    // returns at once. mkdir creates a single level, and its result is not checked.
    if (!fTargetPath.exists()) {
      fSrcPath = new File(srcPath);
      if (!fSrcPath.exists())
        throw new Exception("Non-existing master directory " + srcPath);
      //Make the new directory
      fTargetPath.mkdir();
    }
  }

  /**
   * Copy a file to a new position
   * @param fromFile file to copy
   * @param toFile target file
   * @throws Exception when unable to copy file
   */
  public void copyFile(File fromFile, File toFile) throws Exception {
    System.out.println("copyFile: src=" + fromFile.getAbsolutePath() +
                       " dst=" + toFile.getAbsolutePath()
                       );
    BufferedInputStream in = null;
    BufferedOutputStream out = null;
    boolean failed = false;
    try {
      in = new BufferedInputStream(new FileInputStream(fromFile));
      out = new BufferedOutputStream(new FileOutputStream(toFile));
      int input;
      // Copies byte by byte; the buffered streams keep this from becoming one system call per
      // byte.
      while ( (input = in.read()) != -1)
        out.write(input);
      // Flushing before close pushes the buffered bytes to the file, so a write error is reported here.
      out.flush();
    }
    catch (Exception e) {
      failed = true;
      // Only the message of the underlying exception is kept, not its type or stack trace.
      throw new Exception("Unable to copy file " + e.getMessage());
    }
    finally {
      if (in != null)
        in.close();
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException ce) {
          // After a failed copy the original error is the one reported.
          if (!failed)
            throw ce;
        }
      }
    }
  }
  /**
   * Rename a file to a new position
   * @param srcPath file to rename
   * @param trgPath new position
   * @throws Exception when unable to rename file
   */
  public void renameFile(String srcPath,String trgPath) throws Exception {
    File fSrcPath = null;
    File fTargetPath = null;
    System.out.println("renameFile: src=" + srcPath +
                       " dst=" + trgPath
                       );
    fSrcPath = new File(srcPath);
    fTargetPath = new File(trgPath);
    // The existing target is removed first because File.renameTo fails on some platforms when the
    // target exists.
    if (fTargetPath.exists()) 
      fTargetPath.delete();
    // When the rename fails, for example across file systems, the content is copied instead and
    // the source stays where it was.
    if (!fSrcPath.renameTo(fTargetPath)) {
      System.out.println("Did not manage to rename copying instead");
      copyFile(fSrcPath,fTargetPath);       
    }
  }

  /**
   * Backup a file with a timestamp appended to its name
   * @param srcPath file to backup/rename
   * @param trgDir directory to move to
   * @throws Exception when unable to rename file
   */
  public void backupFile(String srcPath,String trgDir) throws Exception {
    File fSrcPath = null;
    
    fSrcPath = new File(srcPath);
    Date now = new Date();
    // The timestamp has second resolution, so two backups of one file in the same second get the
    // same name. The later one replaces the earlier, since renameFile deletes an existing target.
    SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    String timeStr = outFormat.format(now);
    String trgPath = trgDir + File.separator + fSrcPath.getName() + "." + timeStr;
    renameFile(srcPath,trgPath);
  }
  /**
   * getFileExtension - checks whether the fileExtension element is included
   * in the given element and if so retrieves the extension and returns it
   * @param elem element that may contain a fileExtension element
   * @return String with file extension
   */
  public String getFileExtension(Element elem) {
    if (elem == null)
      return null;
    else
      return elem.getChildTextTrim("fileExtension");
  }
  /**
   * Replace parameters in a directory string. Parameters must be between two & like
   * in &parm&
   * @param original the String to substitute the parameters in
   * @param values HashMap with key parameter name and null for not found
   * @return original string with parameters substituted
   */
  private String replaceParameters (String original, HashMap values) {
    // For example, "/in/&env&/x" with env mapped to "prod" gives "/in/prod/x". A key missing from
    // values becomes the text "null" through String.valueOf.
    String retVal = original;
    String paramSeparator = "&";
    int index;
    while ((index = retVal.indexOf(paramSeparator)) >= 0) {
      int end = retVal.indexOf(paramSeparator, index+1);
      // An unpaired & ends substitution and leaves the rest of the string as it is.
      if (end < 0)
        break;
      String param = retVal.substring(index+1,end);
      String value = String.valueOf(values.get(param));
      retVal = retVal.substring(0,index)+value+retVal.substring(end+1);
    }
    return retVal;
  }
}
