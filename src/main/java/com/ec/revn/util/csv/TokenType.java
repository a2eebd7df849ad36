/*
 * Token kinds: single punctuation characters, trimmed unquoted text, quoted strings.
 */
package com.ec.revn.util.csv;

public enum TokenType {
  KeyWord, FreeText, String
}
