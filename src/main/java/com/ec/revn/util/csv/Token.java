/*
 * A text token with its type, both fixed at construction; hasHigherPriorityThan decides which of
 * two text tokens an item keeps.
 */
package com.ec.revn.util.csv;

public class Token {
  private String str;
  private TokenType type;

  public Token(String str, TokenType type) {
    this.str = str;
    this.type = type;
  }

  public String getStr() {
    return str;
  }

  public TokenType getType() {
    return type;
  }

  @Override
  public String toString() {
    return "Token - " + type + ", '" + str + "'";
  }

  /**
   * Returns true when the other token is null or either token is empty free text; it throws for
   * keywords and for any other pair, such as two non-empty tokens.
   */
  protected boolean hasHigherPriorityThan(Token token) {
    if (type == TokenType.KeyWord) {
      throw new IllegalStateException();
    }
    if (token == null) {
      return true;
    }
    if (token.type == TokenType.KeyWord) {
      throw new IllegalStateException();
    }
    if (token.type == TokenType.FreeText && token.str.length() == 0) {
      return true;
    } else if (type == TokenType.FreeText && str.length() == 0) {
      return true;
    } else {
      throw new IllegalStateException("Cannot compare '" + token + "' with '" + this + "'");
    }
  }
}
