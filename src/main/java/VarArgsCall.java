/**
 * A call with any number of arguments; args holds them without the function.
 */
public class VarArgsCall extends ApplyNode {
	public final Expr[] args;

	public VarArgsCall(FunctionValue function, Expr[] args) {
		super(function);
		this.args = args;
	}

	public int size() {
		return args.length + 1;
	}

	/**
	 * An index past the arguments throws ArrayIndexOutOfBoundsException, which FunctionValue.call
	 * reports as a wrong number of arguments.
	 */
	public Expr argument(int index) {
		return index == 0 ? this.function : args[index - 1];
	}
}
