/**
 * A call with exactly two arguments after the function in slot 0.
 */
public class TernaryCall extends ApplyNode {
	public final Expr condition;
	public final Expr alternative;

	public TernaryCall(FunctionValue function, Expr condition, Expr alternative) {
		super(function);
		this.condition = condition;
		this.alternative = alternative;
	}

	public int size() {
		return 3;
	}

	/**
	 * Any index outside 0 to 2 throws IllegalArgumentException, which FunctionValue.call reports
	 * as wrong arguments.
	 */
	public Expr argument(int index) {
		if (index == 0)
			return this.function;
		else if (index == 1)
			return this.condition;
		else if (index == 2)
			return this.alternative;
		else
			throw new IllegalArgumentException();
	}
}
