/**
 * Call node with exactly two arguments. size() is 3 because it counts the function slot. Indexes
 * above 2 throw IllegalArgumentException.
 */
public class TernaryCall extends ApplyNode {
	public final Expr first;
	public final Expr second;

	public TernaryCall(FunctionValue function, Expr first, Expr second) {
		super(function);
		this.first = first;
		this.second = second;
	}

	public int size() {
		return 3;
	}

	public Expr argument(int index) {
		if (index == 0)
			return this.function;
		else if (index == 1)
			return this.first;
		else if (index == 2)
			return this.second;
		else
			throw new IllegalArgumentException();
	}
}
