/**
 * The formula operators. Operands are evaluated and converted to numbers.
 */
public class Ops extends Operations {
	public static final Ops INSTANCE = new Ops();

	public static final int NEGATE = 34;
	public static final int PARENTHESES = 39;

	/**
	 * Add, subtract, multiply and divide have the codes of their characters.
	 */
	public void registerFunctions() {
		define(new Entry[] {
				new SeparatedOp(this, "+", '+'),
				new SeparatedOp(this, "-", '-'),
				new SeparatedOp(this, "*", '*'),
				new SeparatedOp(this, "/", '/'),
				new SeparatedOp(this, "", NEGATE),
				new SeparatedOp(this, "", PARENTHESES)
			},
			new String[] { "add", "subtract", "multiply", "divide", "negate", "parentheses" },
			'/' + 1);
	}

	public Expr apply(ApplyNode node) throws LispException {
		int code = ((Entry) node.function).code;
		// The first operand is evaluated for every code; the second is read only after negate and
		// parentheses have returned, so those one-argument calls never touch a second argument.
		long a = number(node.evaluateArg(1));
		switch (code) {
		case NEGATE:
			return new NumberValue(-a);
		case PARENTHESES:
			return new NumberValue(a);
		}
		long b = number(node.evaluateArg(2));
		switch (code) {
		case '+':
			return new NumberValue(a + b);
		case '-':
			return new NumberValue(a - b);
		case '*':
			return new NumberValue(Numbers.multiply(a, b));
		// Any other code is treated as division; a zero divisor is rejected here because
		// Numbers.divide leaves that check to its caller.
		default:
			if (b == 0) {
				throw new LispException("division by zero", node);
			}
			return new NumberValue(Numbers.divide(a, b));
		}
	}

	public static long number(Expr e) throws LispException {
		// Converts any value to NUMBER and takes the fixed-point long that Numbers works on.
		return ((NumberValue) e.convertTo(Expr.NUMBER)).value;
	}
}
