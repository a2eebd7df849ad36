/*
 * Reads one line of text per call and turns it into a Tuple of comma-separated items. readTokens
 * splits the line into keyword, free-text and quoted-string tokens. read then offers each item's
 * first token, in order, to fresh handlers from the registered factories, with a
 * DefaultTokenHandler last. One handler owns an item's tokens until it completes, after which a
 * comma must come before the next item.
 */
package com.ec.revn.util.csv;

import com.ec.revn.util.Guard;
import com.ec.revn.util.Reader;
import com.ec.revn.util.model.Tuple;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CsvReader extends Reader<Tuple> {

  protected java.io.Reader reader;
  private List<TokenHandlerFactory> handlerFactories;
  /**
   * Character read after a lone CR and kept for the next line; -1 when none is held.
   */
  private int pushedBack = -1;

  public CsvReader(java.io.Reader reader) {
    this.reader = reader;
    handlerFactories = new LinkedList<TokenHandlerFactory>();
    handlerFactories.add(new ArrayTokenHandler.Factory());
    handlerFactories.add(new MapTokenHandler.Factory());
  }

  public java.io.Reader getReader() {
    return reader;
  }

  public CsvReader addTokenHandler(TokenHandlerFactory factory) {
    Guard.ensureArgumentIsNotNull("factory", factory);
    handlerFactories.add(factory);
    return this;
  }

  @Override
  public Tuple read() throws IOException {
    // Null means input ended before any character, so read returns null; an empty line instead
    // yields a one-item tuple holding null.
    Queue<Token> tokens = readTokens();
    List<Object> objects = new LinkedList<Object>();
    if (tokens == null) {
      return null;
    }
    List<TokenHandler> handlers = new LinkedList<TokenHandler>();
    for (TokenHandlerFactory f : handlerFactories) {
      handlers.add(f.create(this));
    }
    handlers.add(new DefaultTokenHandler());
    TokenHandler currentHandler = null;
    boolean waitingForSeparator = false;
    Token token = tokens.poll();
    // Set at line start and after each separator; if the line ends while it is set, a null item is
    // added, so "a," gives (a, null).
    boolean expectingNewItem = true;

    while (token != null) {
      boolean handled;
      if (waitingForSeparator) {
        if (token.getType() == TokenType.KeyWord && ",".equals(token.getStr())) {
          waitingForSeparator = false;
          expectingNewItem = true;
          handled = true;
        } else {
          throw new IllegalStateException("Illegal token '" + token + "' found, where comma (,) is expected");
        }
      } else {
        expectingNewItem = false;
        if (currentHandler != null) {
          handled = currentHandler.handle(token);
          // A handler that declines a token inside its item, such as a bracket inside a map,
          // cannot go on with the line.
          if (!handled && !currentHandler.completed()) {
            throw new IllegalStateException("Illegal token '" + token + "' found inside an item");
          }
        } else {
          currentHandler = findHandler(handlers, currentHandler, token);
          if (currentHandler != null) {
            handled = true;
          } else {
            // No handler accepts a bare comma, so an empty item is stored as null and the same
            // comma is then taken as the separator: ",b" gives (null, b).
            if (token.getType() == TokenType.KeyWord && ",".equals(token.getStr())) {
              objects.add(null);
              waitingForSeparator = true;
              handled = false;
            } else {
              throw new IllegalStateException("Cannot find handler for token '" + token + "'");
            }
          }
        }
        // The default handler completes on the keyword after its value without consuming it, so
        // handled stays false and that comma is seen again as the separator. For "a,b": the
        // default handler takes a, the comma completes it and adds "a", the comma is then consumed
        // as separator, and b is added after the loop.
        if (currentHandler != null && currentHandler.completed()) {
          objects.add(currentHandler.getResult());
          currentHandler.reset();
          currentHandler = null;
          waitingForSeparator = true;
        }
      }

      if (handled) {
        token = tokens.poll();
      }
    }
    // An item still open at line end is added as collected so far; an unclosed "[a" gives an empty
    // list, since list slots are stored only at a comma or bracket.
    if (currentHandler != null) {
      objects.add(currentHandler.getResult());
      currentHandler.reset();
    }
    if (expectingNewItem) {
      objects.add(null);
    }
    return new Tuple(objects.toArray());
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }

  private TokenHandler findHandler(List<TokenHandler> handlers, TokenHandler currentHandler, Token token) {
    for (TokenHandler handler : handlers) {
      if (handler.handle(token)) {
        currentHandler = handler;
        break;
      }
    }
    return currentHandler;
  }

  private Queue<Token> readTokens() throws IOException {
    StringBuilder str = new StringBuilder();
    Queue<Token> tokens = null;
    boolean inStr = false;
    boolean escapeNext = false;
    char quoteChar = 0;
    char readChar;
    // At end of input read returns -1, which the cast turns into U+FFFF, so that value ends the
    // loop; a U+FFFF character in the text ends it too.
    while ((readChar = (char) nextChar()) >= 0 && readChar != '\uFFFF') {
      if (tokens == null) {
        tokens = new LinkedList<Token>();
      }

      if (readChar == '\r' || readChar == '\n') {
        break;
      }
      if (inStr) {
        if (escapeNext) {
          escapeNext = false;
          str.append(readChar);
        } else {
          // The backslash stays in the text together with the escaped character, so escaping only
          // keeps that character from closing the string.
          if (readChar == '\\') {
            escapeNext = true;
            str.append(readChar);
          } else {
            // Only the quote character that opened the string closes it.
            if (readChar == quoteChar) {
              inStr = false;
              pushBuffer(str, tokens, TokenType.String);
            } else {
              str.append(readChar);
            }
          }
        }
      } else {
        if (readChar == '"' || readChar == '\'') {
          inStr = true;
          quoteChar = readChar;
          pushBuffer(str, tokens, TokenType.FreeText);
        } else {
          if (readChar == '{' || readChar == '}' ||
              readChar == '[' || readChar == ']' ||
              readChar == ',' || readChar == '=') {
            if (str.length() > 0) {
              pushBuffer(str, tokens, TokenType.FreeText);
            }
            tokens.offer(new Token(String.valueOf(readChar), TokenType.KeyWord));
          } else {
            str.append(readChar);
          }
        }
      }
    }
    if (str.length() > 0) {
      pushBuffer(str, tokens, TokenType.FreeText);
    }
    // Consumes the LF of a CRLF pair; any other character after a CR is kept for the next line.
    if (readChar == '\r') {
      int next = reader.read();
      if (next != '\n') {
        pushedBack = next;
      }
    }
    return tokens;
  }

  private int nextChar() throws IOException {
    if (pushedBack >= 0) {
      int c = pushedBack;
      pushedBack = -1;
      return c;
    }
    return reader.read();
  }

  /**
   * Free text is trimmed and dropped when blank; quoted text is kept as read, so "" yields an
   * empty String token.
   */
  private void pushBuffer(StringBuilder str, Queue<Token> tokens, TokenType type) {
    String s = str.toString();
    if (type == TokenType.FreeText) {
      s = s.trim();
      if (s.length() == 0) {
        s = null;
      }
    }
    if (s != null) {
      tokens.offer(new Token(s, type));
    }
    str.setLength(0);
  }
}
