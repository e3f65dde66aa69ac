// a number kept in a 64 bit long; the arithmetic
// on it is done by the Numbers helper class
//
public class NumberValue extends Expr {
	public long value;

	public NumberValue() {

	}

	/**
	 * Stores the value as given, while of() first converts an integer through Numbers.fromInteger.
	 */
	public NumberValue(long value) {
		this.value = value;
	}


	public static NumberValue of(long value) {
		return new NumberValue(Numbers.fromInteger(value));
	}

	public NumberValue(String text) {
		this.value = Numbers.parse(text);
	}

	public void appendTo(StringBuffer sb) {
		// Formats with option 100, then trims the trailing zeros.
		String text = Numbers.format(this.value, 100);
		sb.append(trimZeros(text));
	}

	public int getType() {
		return NUMBER;
	}

	public Expr convertTo(int newType) throws LispException {
		switch (newType) {
		case NUMBER:
			return this;
		case INT:
			return new IntValue((int) Numbers.toInteger(this.value));
		case LONG:
			return new LongValue(Numbers.toInteger(this.value));
		default:
			return super.convertTo(newType);
		}
	}

	/**
	 * Strips trailing '0' characters but keeps one after a bare '.'. For example, "3.000" gives
	 * "3.0" and "2.500" gives "2.5".
	 */
	public static String trimZeros(String text) {
		int i = text.length() - 1;
		while(true) {
			char ch = text.charAt(i);
			if (ch != '0') {
				break;
			}
			i--;
		}
		if (text.charAt(i) == '.') {
			i++;
		}
		return text.substring(0, i + 1);
	}
}
