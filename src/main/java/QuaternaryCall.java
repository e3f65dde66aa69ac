/**
 * A call with exactly three arguments after the function in slot 0.
 */
public class QuaternaryCall extends ApplyNode {
	/**
	 * The arguments are held in fields rather than an array; argument(1) to argument(3) return
	 * them in order.
	 */
	public final Expr first;
	public final Expr second;
	public final Expr third;

	public QuaternaryCall(FunctionValue function, Expr first, Expr second, Expr third) {
		super(function);
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public int size() {
		return 4;
	}

	/**
	 * Index 0 is the function; any index past 3 throws.
	 */
	public Expr argument(int index) {
		if (index == 0)
			return this.function;
		else if (index == 1)
			return this.first;
		else if (index == 2)
			return this.second;
		else if (index == 3)
			return this.third;
		else
			throw new IllegalArgumentException();
	}
}
