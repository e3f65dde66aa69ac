/**
 * Holds a 64-bit integer that prints with an L suffix, the form the parser reads back as a
 * LongValue. It converts to NUMBER through NumberValue.of, returns itself for LONG, and leaves
 * every other type, TEXT included, to Expr.convertTo.
 */
public class LongValue extends Expr {
  public long value;

  public LongValue() {
  }

  public LongValue(long value) {
    this.value = value;
  }

  public void appendTo(StringBuffer sb) {
    sb.append(Long.toString(value));
    sb.append('L');
  }

  public Expr convertTo(int type) throws LispException {
    Expr result = this;
    switch (type) {
      case NUMBER:
        result = NumberValue.of(value);
        break;
      case LONG:
        break;
      default:
        result = super.convertTo(type);
    }
    return result;
  }

  public int getType() {
    return LONG;
  }
}
