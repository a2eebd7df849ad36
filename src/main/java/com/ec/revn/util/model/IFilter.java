/*
 * A predicate on values, together with the class those values are expected to have.
 */
package com.ec.revn.util.model;

public interface IFilter<T> {
  boolean canPass(T value);
  Class getFilteringType();
}
