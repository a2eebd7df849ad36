/*
 * A two-slot Tuple with typed accessors; the getters cast without a check, so a value of the wrong
 * type fails only where it is used.
 */
package com.ec.revn.util.model;

public class Pair<TOne, TTwo> extends Tuple {
  public Pair() {
    super(2);
  }
  public Pair(TOne one, TTwo two) {
    super(one, two);
  }

  public TOne getOne() {
    return (TOne) get(0, Object.class);
  }

  public TTwo getTwo() {
    return (TTwo) get(1, Object.class);
  }

  public void setOne(TOne one) {
    set(0, one);
  }

  public void setTwo(TTwo two) {
    set(1, two);
  }
}
