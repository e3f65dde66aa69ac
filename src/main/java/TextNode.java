/**
 * Base of text expressions: subclasses supply text, which appendTo prints quoted and escaped,
 * appendFormatted prints raw, and convertTo parses for number types.
 */
public abstract class TextNode extends Expr {
  public abstract String text ();

  public int getType () {
    return Expr.TEXT;
  }

  /**
   * Quoted and escaped form; appendFormatted writes the raw text instead.
   */
  public void appendTo (StringBuffer b) {
    b.append ('"');
    escapeInto (b, text ());
    b.append ('"');
  }

  public void appendFormatted (StringBuffer b, int options) {
    b.append (text ());
  }

  /**
   * Escapes only double quotes, newlines and tabs with a backslash: the text say "hi" is written
   * as say \"hi\".
   */
  public static void escapeInto (StringBuffer b, String s) {
    for (int i = 0; i < s.length (); i++) {
      char c = s.charAt (i);

      switch (c) {
        case '"':
          b.append ('\\');
          b.append (c);
          break;

        case '\n':
          b.append ('\\');
          b.append ('n');
          break;

        case '\t':
          b.append ('\\');
          b.append ('t');
          break;

        default:
          b.append (c);
      }
    }
  }

  public Expr convertTo (int toType) throws LispException {
    Expr r;

    switch (toType) {
      case Expr.TEXT:
        r = this;
        break;

      case Expr.INT:
        // Parses as a 16-bit short; text that isn't a number or is out of range, such as 40000,
        // throws NumberFormatException.
        r = IntValue.of (Short.parseShort (text ()));
        break;

      case Expr.NUMBER:
        r = new NumberValue (text ());
        break;

      case Expr.LONG:
        r = new LongValue (Long.parseLong (text ()));
        break;

      default:
        r = super.convertTo (toType);
        break;
    }

    return r;
  }
}
