/**
 * Boolean expression value with shared TRUE and FALSE instances handed out by of. It prints as
 * true or false, and converts to 1 or 0 when asked for INT or NUMBER.
 */
public class BoolValue extends Expr {
  public boolean value;

  public BoolValue () {
  }

  private BoolValue (boolean v) {
    value = v;
  }

  public final static BoolValue TRUE = new BoolValue (true);
  public final static BoolValue FALSE = new BoolValue (false);

  /**
   * Returns a shared instance, so results of of can be compared with == against TRUE and FALSE.
   */
  public final static BoolValue of (boolean v) {
    return v ? TRUE : FALSE;
  }

  public void appendTo (StringBuffer b) {
    b.append (value ? "true" : "false");
  }

  public int getType () {
    return Expr.BOOL;
  }

  public Expr convertTo (int toType) throws LispException {
    Expr r;

    switch (toType) {
      case Expr.INT:
        r = IntValue.of (this == TRUE ? 1 : 0);
        break;

      case Expr.NUMBER:
        r = new NumberValue (this == TRUE ? Numbers.fromInteger (1L) : 0L);
        break;

      default:
        r = super.convertTo (toType);
        break;
    }

    return r;
  }
}
