/*
 * Finds the next data file name for one named database sequence and moves that sequence on,
 * through EcDp_Seq calls on a shared connection. getFile turns the '#' span of a file mask into a
 * zero pattern, gets the current value plus one from getNextSeq and puts it into the name, reading
 * the sequence without advancing it. increaseSequence advances the sequence and then calls the
 * unlock procedure.
 */
package com.ec.revn.dataloader;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This class handles validated the existence of defined Data File Name
 * Sequence numbers.
 */
public class SequenceValidator {

  /**Creates a new instance of SequenceValidator */
  public SequenceValidator(Connection con, String sequence) {
    conn = con;
    mSequence = sequence;
  }
  
  public void increaseSequence()
  throws SQLException {
    
    // Run only to advance the sequence; the selected value is never read.
    String sql = "SELECT EcDp_Seq.seqNextVal(?) FROM DUAL";
    PreparedStatement stmt = conn.prepareStatement(sql);
    stmt.setString(1, mSequence);
    ResultSet rset = stmt.executeQuery();
    rset.close();
    stmt.close();
    // Reached only when the advance query succeeds, so a failed advance leaves the unlock
    // uncalled.
    unLockSequence(mSequence);
  }
  
  private String getNextSeq(String sequence, String pattern)
  throws SQLException {
    String seq = "";
    
    PreparedStatement stmt = null;
    try {
      String sql = "SELECT EcDp_Seq.seqCurVal(?) FROM DUAL";
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, sequence);
      ResultSet rset = stmt.executeQuery();
      
      if ( rset.next() ) {
        Double iseq = new Double(rset.getDouble(1));
        iseq = new Double(iseq.doubleValue() + 1);
    
        // intValue truncates, so a current value of -1 gives 0 here; the sequence is then created
        // and numbering starts at 1.
        if ( iseq.intValue() == 0 ) {
          getNewSequence(sequence);
          iseq = new Double(1);
        }
        NumberFormat nf = NumberFormat.getNumberInstance();
        DecimalFormat df = (DecimalFormat) nf;
      
        // One zero per '#' pads on the left: with "000", 7 gives "007", while a value wider than
        // the pattern keeps all its digits.
        df.applyPattern(pattern);
        seq = df.format(iseq.intValue());
      }
      rset.close(); 
      stmt.close();
      return seq;
    }
    catch ( SQLException e ) {
      // Only the message is carried over; the error code and SQL state of the first exception are
      // lost.
      throw new SQLException(e.getMessage());
    }
    finally {
      if ( stmt != null ) stmt.close();
    }
  }
  
  private void getNewSequence(String sequence)
  throws SQLException {
    PreparedStatement stmt = null;
    try {
      String sql = "CALL EcDp_Seq.seqNew(?)";
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, sequence);
      stmt.executeUpdate();
    }
    catch ( SQLException e ) {
      throw new SQLException(e.getMessage());
    }
    finally {
      if ( stmt != null ) stmt.close();
    }
  }
  
  private void unLockSequence(String sequence)
  throws SQLException {
    PreparedStatement stmt = null;
    try {
      String sql = "CALL EcDp_Seq.SeqUnLock(?)";
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, sequence);
      stmt.executeUpdate();
    }
    catch ( SQLException e ) {
      throw new SQLException(e.getMessage());
    }
    finally {
      if ( stmt != null ) stmt.close();
    }
  }
  
  /**
   * The span from the first to the last '#' in fileMask marks the sequence digits. For "data###.txt"
   * the mask is "data*.txt", the pattern "000", and a next value of 7 gives "data007.txt". The
   * name changes only when every character in the span is '#'.
   */
  public String getFile(String fileMask, String srcDir)
  throws SQLException {
    String seqfile="";
    
    try {
      // With no '#' in fileMask both indexes are -1, and the substring below throws an index
      // exception that neither catch handles.
      int startH = fileMask.indexOf('#');
      int endH = fileMask.lastIndexOf('#');
      String allFiles = fileMask.substring(0, startH)+"*"+fileMask.substring(endH+1,fileMask.length());
      String pattern = "";
      String hPattern = "";
    
      for ( int i = 0; i <= (endH-startH); i++ ) 
        pattern = pattern + "0";
        
      for ( int i = 0; i <= (endH-startH); i++ ) 
        hPattern = hPattern + "#";
        
      NameFilter fMask = new NameFilter(allFiles);
      // listFiles gives null when srcDir can't be listed; the loop then throws a
      // NullPointerException, which is rethrown as an SQLException.
      File fFiles[] = new File(srcDir).listFiles(fMask);
      String seq = getNextSeq(mSequence, pattern);
      seqfile = fileMask.replaceAll(hPattern, seq);
        
      // Whether or not a listed file matches, seqfile is returned.
      for ( int i = 0; i < fFiles.length; i++ ) {
        File f = fFiles[i];
        if ( seqfile.equals(f.getName()) )
          return seqfile;
      } 
      return seqfile;
    }
    catch ( SQLException e ) {
      throw new SQLException(e.getMessage());
    }
    catch ( NullPointerException e ) {
      throw new SQLException(e.getMessage());
    }
  }
  
  Connection conn = null;
  String mSequence = "";
}
