/*
 * Builds an insertion-ordered map from one braced item: "{" starts it, key=value pairs separated
 * by commas fill it and "}" ends it. Keys and values are token texts. A key with no "=" maps to
 * null, as in "{a=1, b}", and a repeated key keeps its first position but takes the later value.
 */
package com.ec.revn.util.csv;

import java.util.LinkedHashMap;
import java.util.Map;

class MapTokenHandler extends TokenHandler {
  private Map<Object, Object> result;
  private boolean completed;
  /**
   * Last text token seen while no "=" is pending; a later one replaces it.
   */
  private Token left;
  private Token equals;

  @Override
  public boolean handle(Token token) {
    if (completed) {
      return false;
    }
    if (result == null) {
      if (token.getType() == TokenType.KeyWord && "{".equals(token.getStr())) {
        result = new LinkedHashMap<Object, Object>();
        completed = false;
        return true;
      } else {
        return false;
      }
    } else {
      if (token.getType() == TokenType.KeyWord) {
        if ("}".equals(token.getStr())) {
          if (this.left != null) {
            this.result.put(left.getStr(), null);
          }
          completed = true;
        } else if ("=".equals(token.getStr())) {
          equals = token;
        } else if (",".equals(token.getStr())) {
          if (this.left != null) {
            this.result.put(left.getStr(), null);
          }
        } else {
          // Brackets and a nested "{" are refused, which makes CsvReader throw because the map has
          // not completed.
          return false;
        }
      } else {
        if (equals == null) {
          left = token;
        } else {
          this.result.put(left == null ? null : left.getStr(), token.getStr());
          left = null;
          equals = null;
        }
      }

    }
    return true;
  }

  @Override
  public Object getResult() {
    return result;
  }

  @Override
  public boolean completed() {
    return completed;
  }

  @Override
  public void reset() {
    completed = false;
    result = null;
    left = null;
    equals = null;
  }

  public static class Factory extends TokenHandlerFactory {

    @Override
    public TokenHandler create(CsvReader reader) {
      return new MapTokenHandler();
    }
  }
}
