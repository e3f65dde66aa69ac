/**
 * Call node without arguments: size is 1 and only index 0, the function, is valid.
 */
public class SingleChildNode extends ApplyNode {
  public SingleChildNode (FunctionValue f) {
    super (f);
  }

  public int size () {
    return 1;
  }

  public Expr argument (int i) {
    if (i == 0) {
      return function;
    }

    throw new IllegalArgumentException ();
  }
}
