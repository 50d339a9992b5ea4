/*
 * Splits a byte array into tokens at delimiter bytes and tracks a current level, where a higher
 * number means a deeper level. Callers test with hasNextToken, hasNextPeer or hasNextValue before
 * each read, then call getValue; lowerLevel and raiseLevel change which delimiters separate peers.
 */
package prinovan.u2mv;

class Tokenizer {
  private static int MAX_DELIM_LEVEL = 16;
  /**
   * With the default 16, the lowest delimiter is 0xF0 (level 15), and getValue drops every byte
   * from 240 up.
   */
  private static int MIN_DELIM_VALUE = 256 - MAX_DELIM_LEVEL;
  
  
  /**
   * Both fields are static, so this changes the limits for every Tokenizer.
   */
  public static void setMaxDelimLevel(int maxDelimLevel) {
    MAX_DELIM_LEVEL = maxDelimLevel;
    MIN_DELIM_VALUE = 256 - MAX_DELIM_LEVEL;
  }
  
  public static int minDelimValue() {
    return MIN_DELIM_VALUE;
  }

  private final byte []data;
  private final int len;
  private int currLevel;

  private int pos = 0;
  private int tokenStart = 0;
  private int tokenLen = 0;
  private int tokenLevel = 0;

  Tokenizer(byte []data, int delimLevel) {
    this.data = data;
    this.len = data.length;
    this.currLevel = delimLevel;
    // Starting at MAX_DELIM_LEVEL lets the first hasNextPeer or hasNextValue pass its level check;
    // an empty array stays at 0 and yields no token.
    if (len > 0) {tokenLevel = MAX_DELIM_LEVEL;}
  }

  boolean hasNextToken() {
    return hasNextToken(false);
  }

  boolean hasNextToken(boolean skipSubs) {
    if (skipSubs) {
      skipSubValues();
    }
    if (pos < len) {
      activateNext();
      // Steps over the delimiter that ended the token.
      pos += 1;
      return true;
    } else if (tokenLevel > 0) {
      tokenLen = 0;
      tokenLevel = 0;
      return true;
    } else {
      return false;
    }
  }

  private void activateNext() {
    tokenStart = pos;
    tokenLevel = 0;
    int lvl;
    while (pos < len) {
      // Delimiter bytes 0xFE, 0xFD, ... map to levels 1, 2, ...
      lvl = (data[pos] + 1) * -1;
      if (lvl > 0 && lvl < MAX_DELIM_LEVEL) {
        tokenLevel = lvl;
        break;
      }
      pos += 1;
    }
    tokenLen = pos - tokenStart;
  }

  void skipSubValues() {
    int lvl;
    // At level 1, for "a" 0xFD "b" 0xFE "c", token "a" ends at level 2, so this consumes "b" and
    // the 0xFE, and the next token is "c".
    if (pos > 0 && tokenLevel > currLevel) {
      while (pos < len) {
        lvl = (data[pos] + 1) * -1;
        pos += 1;
        if (lvl > 0 && lvl <= currLevel) {return;}
      }
    }
  }

  boolean hasNextPeer() {
    // A token ended by a shallower delimiter, or by the end of the data (level 0), closes this
    // level.
    return tokenLevel >= currLevel ? hasNextToken(true) : false;
  }

  boolean hasNextValue() {
    return tokenLevel >= currLevel ? hasNextToken(false) : false;
  }

  boolean hasValue() {
    // True even for empty bytes when a deeper delimiter follows, since sub-values exist.
    return tokenLen > 0 || tokenLevel > currLevel;
  }
  
  boolean hasSubValue() {
    return tokenLevel > currLevel;
  }

  boolean isEmpty() {
    return tokenLen == 0;
  }

  String getValue() {
    int chr;
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < tokenLen; i++) {
      chr = 0xFF & data[tokenStart + i];
      // Delimiter bytes and 0xFF are left out; each other byte becomes the char with the same
      // code.
      if (chr < MIN_DELIM_VALUE) {
        builder.append((char)chr);
      }
    }
    return builder.toString();
  }

  void lowerLevel() {
    currLevel += 1;
  }

  void raiseLevel() {
    currLevel -= 1;
  }

  @Override
  public String toString() {
    return getValue();
  }
}
