/*
 * Writes status and log messages to standard output only while DataLoader.trace is set; otherwise
 * each call does nothing, and release has nothing to free.
 */
package com.ec.revn.dataloader;

public class SchedLogHelper implements IObjectRelease {
  public SchedLogHelper() {
  }
  
  public void statusMessage(String message) throws Exception {
    if (DataLoader.trace) {
      System.out.println(message);
    }
  }

  public void logMessage(String message, String messageData) throws Exception {
    if (DataLoader.trace) {
      System.out.println(message);
      System.out.println(messageData);
    }
  }

  public void release() throws Exception {
  }

  protected void finalize() throws Exception {
    release();
  }
}
