/*
 * A single accessor returning an alternative text for the object.
 */
package com.ec.revn.util.model;

public interface ITextAlternative {
  String getAlternativeText();
}
