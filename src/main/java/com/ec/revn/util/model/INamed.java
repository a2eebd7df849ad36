/*
 * A single accessor returning the object's name as a string.
 */
package com.ec.revn.util.model;

public interface INamed {
  String getName();
}
