/**
 * Callable expression whose apply evaluates a call node; its type is LAMBDA.
 */
public abstract class Operator extends Expr {
  public abstract Expr apply (ApplyNode node) throws LispException;

  public int getType () {
    return LAMBDA;
  }
}
