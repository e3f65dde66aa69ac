// an error value with a numeric code and an optional message
//
public class ErrorValue extends Expr {
	/**
	 * Codes are narrowed to short.
	 */
	public static final ErrorValue NULL_ERROR = new ErrorValue(0);
	public static final ErrorValue ERROR_CODE_ONE = new ErrorValue(1);
	public final String message;
	public final short code;

	public ErrorValue(int code) {
		this.code = (short) code;
		this.message = null;
	}

	public ErrorValue(int code, String message) {
		this.code = (short) code;
		this.message = message;
	}

	/**
	 * Encoded as a call to core function 62: one argument (the code) without a message, two with
	 * it.
	 */
	public ApplyNode toList() {
		FunctionValue fun = CoreLibrary.INSTANCE.functions[62];
		IntValue codeValue = new IntValue(this.code);
		if (message == null)
			return new BinaryCall(fun, codeValue);
		else
			return new TernaryCall(fun, codeValue, new QuotedText(this.message));
	}

	/**
	 * Only the code is printed; the message and options are not shown.
	 */
	public void appendFormatted(StringBuffer buf, int options) {
		buf.append("#ERR(");
		buf.append(this.code);
		buf.append(')');
	}

	public int getType() {
		return 11;
	}
}
