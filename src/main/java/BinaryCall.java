/**
 * A call with exactly one argument after the function in slot 0.
 */
public class BinaryCall extends ApplyNode {
	public final Expr argument;

	public BinaryCall(FunctionValue function, Expr argument) {
		super(function);
		this.argument = argument;
	}

	public int size() {
		return 2;
	}

	public Expr argument(int index) {
		if (index == 0)
			return this.function;
		else if (index == 1)
			return this.argument;
		else
			throw new IllegalArgumentException();
	}
}
