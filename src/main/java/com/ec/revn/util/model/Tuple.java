/*
 * A fixed-size array of untyped items with positional access; the size never changes after
 * construction. Equality and hash code follow the items in order, and the classes must match too,
 * so a Pair never equals a Tuple holding the same items.
 */
package com.ec.revn.util.model;

import com.ec.revn.util.Guard;
import com.ec.revn.util.ObjectHelper;

import java.util.Arrays;

public class Tuple {
  /**
   * Shared instance with no slots, so set on it throws for any position.
   */
  public static final Tuple Empty = new Tuple(0);

  private Object[] items;

  public Tuple(int count) {
    this.items = new Object[count];
  }

  /**
   * The array is copied, so later changes to the caller's array do not reach the tuple; a single
   * int argument selects the count constructor instead, so new Tuple(3) has three null slots.
   */
  public Tuple(Object... items) {
    Guard.ensureArgumentIsNotNull("items", items);
    this.items = items.clone();
  }


  public <T> T get(int position, Class<T> clazz) {
    return ObjectHelper.as(this.items[position], clazz);
  }

  public Object get(int position) {
    return this.items[position];
  }

  public String getString(int position) {
    Object item = this.items[position];
    if (item instanceof String || item == null) {
      return (String) item;
    }
    throw new IllegalStateException("Value on position is not of type " + String.class.getName());
  }

  public String getString(int position, String defaultValue) {
    if (this.items.length <= position) {
      return defaultValue;
    } else {
      return ObjectHelper.as(this.items[position], String.class);
    }
  }

  public int size() {
    return this.items.length;
  }

  public Object[] toArray() {
    return Arrays.copyOf(this.items, this.items.length);
  }

  public void set(int position, Object value) {
    this.items[position] = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Tuple tuple = (Tuple) o;
    if (!Arrays.equals(items, tuple.items)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(items);
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer("Tuple{");
    sb.append("items=").append(items == null ? "null" : Arrays.asList(items).toString());
    sb.append('}');
    return sb.toString();
  }
}
