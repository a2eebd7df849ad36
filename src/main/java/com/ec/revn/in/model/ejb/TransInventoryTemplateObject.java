/*
 * Immutable holder for the display settings of one attribute: name, syntax, label and header,
 * unit, currency, format mask, summing function and sort order. All nine values are fixed by the
 * constructor and only read back through getters.
 */
package com.ec.revn.in.model.ejb;

public class TransInventoryTemplateObject {
  private String attributeName;
  private String attributeSyntax;
  private String attributeLabel;
  private String attributeLabelHeader;
  private String attributeUnit;
  private String attributeCurrency;
  private String formatMask;
  private String sumFunction;
  /**
   * Boxed Integer, so the sort order can be null.
   */
  private Integer sortOrder;

  /**
   * Arguments are stored as passed, without checks, so any of them may be null.
   */
  public TransInventoryTemplateObject(String attributeName, String attributeSyntax, String attributeLabel, String attributeLabelHeader, String attributeUnit, String attributeCurrency, String formatMask, String sumFunction, Integer sortOrder) {
    super();
    this.attributeName = attributeName;
    this.attributeSyntax = attributeSyntax;
    this.attributeLabel = attributeLabel;
    this.attributeLabelHeader = attributeLabelHeader;
    this.attributeUnit = attributeUnit;
    this.attributeCurrency = attributeCurrency;
    this.formatMask = formatMask;
    this.sumFunction = sumFunction;
    this.sortOrder = sortOrder;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public String getAttributeSyntax() {
    return attributeSyntax;
  }

  public String getAttributeLabel() {
    return attributeLabel;
  }

  public String getAttributeLabelHeader() {
    return attributeLabelHeader;
  }

  public String getAttributeUnit() {
    return attributeUnit;
  }

  public String getAttributeCurrency() {
    return attributeCurrency;
  }

  public String getFormatMask() {
    return formatMask;
  }

  public String getSumFunction() {
    return sumFunction;
  }

  public Integer getSortOrder() {
    return sortOrder;
  }
}
