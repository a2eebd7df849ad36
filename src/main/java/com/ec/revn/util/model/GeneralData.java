/*
 * Holds one mutable value and acts as a filter that passes only values equal to it by
 * Objects.equals, with null matching null.
 */
package com.ec.revn.util.model;

import com.ec.revn.util.reflection.Types;

import java.util.Objects;

public class GeneralData<T> implements IFilter<T> {

  private T value;

  public GeneralData(T value) {
    this.value = value;
  }

  public GeneralData() {
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }

  @Override
  public boolean canPass(T value) {
    return Objects.equals(this.value, value);
  }

  @Override
  public Class getFilteringType() {
    // A null value reports Types.ObjectClass as its type.
    if (this.value != null) {
      return this.value.getClass();
    }
    return Types.ObjectClass;
  }
}
