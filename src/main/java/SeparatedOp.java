/**
 * Operator entry that renders a call as its arguments joined by separator, so a and b with
 * separator + give a+b. NEGATE adds a leading minus and PARENTHESES wraps the result in
 * parentheses.
 */
public class SeparatedOp extends Operations.Entry {
  public String separator;

  public SeparatedOp (Ops ops, String separator, int fn) {
    // Entry is an inner class, so ops serves as its enclosing instance.
    ops.super (fn);
    this.separator = separator;
  }

  public void appendCall (StringBuffer b, ApplyNode node) {
    int n = node.size ();

    // NEGATE prefixes a minus sign. PARENTHESES opens a parenthesis, closed after the loop.
    switch (code) {
      case Ops.NEGATE:
        b.append ('-');
        break;

      case Ops.PARENTHESES:
        b.append ('(');

      default:
        break;
    }

    for (int i = 1; i < n; i++) {
      if (i != 1) {
        b.append (separator);
      }

      node.argument (i).appendDisplay (b);
    }

    if (code == Ops.PARENTHESES) {
      b.append (')');
    }
  }

  public Expr resolve () {
    return Ops.INSTANCE;
  }
}
