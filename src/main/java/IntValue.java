/**
 * Integer expression value stored in 16 bits; of shares instances for 0, 1 and -1, and conversion
 * gives false for 0, true otherwise, or widens to LONG or NUMBER.
 */
public class IntValue extends Expr {
  public short value;

  /**
   * Narrows to short by dropping high bits: 70000 becomes 4464.
   */
  public IntValue (int v) {
    value = (short) v;
  }

  public final static IntValue ZERO = new IntValue (0);
  public final static IntValue ONE = new IntValue (1);
  public final static IntValue MINUS_ONE = new IntValue (-1);

  /**
   * The checks look at the int before narrowing, so of (65536) builds a new value 0 rather than
   * returning ZERO.
   */
  public static IntValue of (int v) {
    if (v == 0) {
      return ZERO;
    }

    if (v == 1) {
      return ONE;
    }

    if (v == -1) {
      return MINUS_ONE;
    }

    return new IntValue (v);
  }

  public void appendTo (StringBuffer b) {
    b.append (Integer.toString (value));
  }

  public int getType () {
    return Expr.INT;
  }

  public Expr convertTo (int toType) throws LispException {
    Expr r;

    switch (toType) {
      case Expr.BOOL:
        r = (value == 0 ? BoolValue.FALSE : BoolValue.TRUE);
        break;

      case Expr.INT:
        r = this;
        break;

      case Expr.LONG:
        r = new LongValue (value);
        break;

      case Expr.NUMBER:
        r = NumberValue.of (value);
        break;

      default:
        r = super.convertTo (toType);
        break;
    }

    return r;
  }
}
