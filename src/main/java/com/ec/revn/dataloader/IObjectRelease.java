package com.ec.revn.dataloader;

/**
 * Makes an java.lang.Object instance release any attached resources.
 */
public interface IObjectRelease {
  /**
   * Frees the resources this object holds; may throw on failure.
   */
  public void release() throws Exception;
}
