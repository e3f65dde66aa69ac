// represents a compound call: the function being
// called (slot 0) followed by its arguments
//
public abstract class ApplyNode extends Expr {
	/**
	 * Slot 0 of the call. argument(0) in TernaryCall and arguments()[0] both return this field.
	 */
	public final FunctionValue function;

	/**
	 * Index 0 is the function and indexes 1 to size()-1 are the arguments. TernaryCall throws
	 * IllegalArgumentException for any other index.
	 */
	public abstract Expr argument(int index);

	public Expr firstArgument() {
		return argument(1);
	}

	public Expr secondArgument() {
		return argument(2);
	}

	public Expr thirdArgument() {
		return argument(3);
	}

	/**
	 * Runs evaluate() on the argument, while valueArg runs force() instead. For a ListValue,
	 * force() forces every item and yields the last one.
	 */
	public Expr evaluateArg(int index) throws LispException {
		return argument(index).evaluate();
	}

	public Expr evaluateFirst() throws LispException {
		return evaluateArg(1);
	}

	public Expr evaluateSecond() throws LispException {
		return evaluateArg(2);
	}

	public Expr evaluateThird() throws LispException {
		return evaluateArg(3);
	}

	public Expr valueArg(int index) throws LispException {
		return argument(index).force();
	}

	public Expr valueFirst() throws LispException {
		return valueArg(1);
	}

	public Expr valueSecond() throws LispException {
		return valueArg(2);
	}

	public Expr valueThird() throws LispException {
		return valueArg(3);
	}

	public final Cell cellArg(int index) throws LispException {
		return (Cell) evaluateArg(index);
	}

	public final Spreadsheet firstSheet() throws LispException {
		return (Spreadsheet) evaluateFirst();
	}

	public final Cell firstCell() throws LispException {
		return (Cell) evaluateFirst();
	}

	/**
	 * NIL maps to 0. A value that is not an IntValue throws ClassCastException, which
	 * FunctionValue.call reports as "Type mismatch".
	 */
	public final short shortArg(int index) throws LispException {
		Expr value = evaluateArg(index);
		return value == Expr.NIL ? 0 : ((IntValue) value).value;
	}

	public final short firstShort() throws LispException {
		return shortArg(1);
	}

	public final short secondShort() throws LispException {
		return shortArg(2);
	}

	public final short thirdShort() throws LispException {
		return shortArg(3);
	}

	public final boolean boolArg(int index) throws LispException {
		Expr value = evaluateArg(index);
		// NIL reads as false. Any other value must be a BoolValue.
		return value == Expr.NIL ? false : ((BoolValue) value).value;
	}

	public final NumberValue numberArg(int index) throws LispException {
		Expr value = evaluateArg(index);
		return value == Expr.NIL ? null : (NumberValue) value;
	}

	public final String stringArg(int index) throws LispException {
		// NIL gives null. Text nodes give their raw text, and every other value gives its
		// toString().
		Expr value = evaluateArg(index);
		return value == Expr.NIL
				? null
				: (value.getType() == TEXT ? ((TextNode) value).text() : value.toString());
	}

	public final String firstString() throws LispException {
		return stringArg(1);
	}

	public final String secondString() throws LispException {
		return stringArg(2);
	}

	public final String thirdString() throws LispException {
		return stringArg(3);
	}

	public final ListValue tableArg(int index) throws LispException {
		Expr value = evaluateArg(index);
		return value == Expr.NIL ? null : (ListValue) value;
	}

	public int getType() {
		return CALL;
	}

	public ApplyNode(FunctionValue function) {
		this.function = function;
	}

	public abstract int size();

	/**
	 * The function is placed in slot 0, so the array length equals size(). For a TernaryCall this
	 * is {function, first, second}.
	 */
	public Expr[] arguments() {
		int n = size();
		Expr[] result = new Expr[n];
		result[0] = this.function;
		for(int i = 1; i < n; i++) {
			result[i] = argument(i);
		}
		return result;
	}

	public ListValue asList() {
		return new ListValue(arguments());
	}

	public ApplyNode toList() {
		return this;
	}

	/**
	 * Each argument is rewritten first, and a new node is built with makeList only if some
	 * argument came back as a different object. If the call's own function is the one being
	 * applied, the rebuilt call is evaluated rather than returned.
	 */
	public Expr applyTo(FunctionValue what) throws LispException {
		boolean changed = false;
		int n = size();
		Expr[] newArguments = new Expr[n];
		newArguments[0] = this.function;
		for (int i = 1; i < n; i++) {
			newArguments[i] = argument(i).applyTo(what);
			if (newArguments[i] != argument(i)) {
				changed = true;
			}
		}
		ApplyNode result = this;
		if (changed) {
			 result = makeList(newArguments);
		}
		if (what == result.function) {
			return result.evaluate();
		}
		return result;
	}

	/**
	 * Writes prefix form, for example "(name a b)". appendDisplay instead hands off to the
	 * function, which writes "name(a,b)".
	 */
	public void appendTo(StringBuffer sb) {
		sb.append('(');
		sb.append(function.getName());
		Expr[] arguments = arguments();
		for (int i = 1; i < arguments.length; i++) {
			sb.append(' ');
			arguments[i].appendTo(sb);
		}
		sb.append(')');
	}

	public void appendDisplay(StringBuffer sb) {
		function.appendCall(sb, this);
	}

	/**
	 * All evaluation goes through the function. It resolves to an Operator and applies it to this
	 * node.
	 */
	public Expr evaluate() throws LispException {
		return function.call(this);
	}

	/**
	 * An unchanged node comes back as this same object, so callers can detect "nothing moved" by
	 * identity. shifted follows the same rule.
	 */
	public Expr moved(int rows, int cols) {
		boolean changed = false;
		int n = size();
		Expr[] newArguments = new Expr[n];
		newArguments[0] = this.function;
		for (int i = 1; i < n; i++) {
			Expr newArg = argument(i);
			newArguments[i] = newArg.moved(rows, cols);
			if (newArg != newArguments[i]) {
				changed = true;
			}
		}
		return changed ? makeList(newArguments) : this;
	}

	public Expr shifted(int row, int col, int rows, int cols) {
		boolean changed = false;
		int n = size();
		Expr[] newArguments = new Expr[n];
		newArguments[0] = this.function;
		for (int i = 1; i < n; i++) {
			Expr newArg = argument(i);
			newArguments[i] = newArg.shifted(row, col, rows, cols);
			if (newArg != newArguments[i]) {
				changed = true;
			}
		}
		return changed ? makeList(newArguments) : this;
	}
}
