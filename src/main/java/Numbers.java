/**
 * Decimal fixed-point arithmetic on long: a number is kept as its value times 10^6, so it has six
 * decimals. Results are rounded half away from zero.
 */
public final class Numbers {
	public static final int DECIMALS = 6;
	public static final long ONE = 1000000L;

	public static long fromInteger(long value) {
		return value * ONE;
	}

	/**
	 * Drops the decimals, towards zero.
	 */
	public static long toInteger(long value) {
		return value / ONE;
	}

	/**
	 * Reads an optional minus sign, digits and an optional point with more digits. Anything else,
	 * or no digit at all, throws NumberFormatException.
	 */
	public static long parse(String text) {
		int i = 0;
		int n = text.length();
		boolean negative = n > 0 && text.charAt(0) == '-';
		if (negative) {
			i++;
		}
		long result = 0;
		long unit = ONE;
		boolean digits = false;
		boolean point = false;
		for (; i < n; i++) {
			char ch = text.charAt(i);
			if (ch == '.' && !point) {
				point = true;
			} else if (Character.isDigit(ch)) {
				digits = true;
				int d = ch - '0';
				if (!point) {
					if (result > (Long.MAX_VALUE - d * ONE) / 10) {
						throw new NumberFormatException(text);
					}
					result = result * 10 + d * ONE;
				} else if (unit > 1) {
					unit /= 10;
					result += d * unit;
				} else if (unit == 1 && d >= 5) {
					// the first digit past the sixth decimal rounds
					result++;
					unit = 0;
				} else {
					unit = 0;
				}
			} else {
				throw new NumberFormatException(text);
			}
		}
		if (!digits) {
			throw new NumberFormatException(text);
		}
		return negative ? -result : result;
	}

	/**
	 * Writes the number with at most maxDecimals decimals (six at most), always with a point and at
	 * least one digit after it, so 10 gives "10.0" and 1/3 "0.333333".
	 */
	public static String format(long value, int maxDecimals) {
		int decimals = maxDecimals < DECIMALS ? maxDecimals : DECIMALS;
		if (decimals < 1) {
			decimals = 1;
		}
		long unit = ONE;
		for (int i = 0; i < decimals; i++) {
			unit /= 10;
		}
		long magnitude = round(value < 0 ? -value : value, unit) * unit;
		StringBuffer sb = new StringBuffer(24);
		if (value < 0 && magnitude != 0) {
			sb.append('-');
		}
		sb.append(Long.toString(magnitude / ONE));
		sb.append('.');
		String fraction = Long.toString(ONE + magnitude % ONE);
		sb.append(fraction.substring(1, 1 + decimals));
		return sb.toString();
	}

	public static long multiply(long a, long b) {
		boolean negative = (a < 0) != (b < 0);
		a = a < 0 ? -a : a;
		b = b < 0 ? -b : b;
		long ai = a / ONE;
		long af = a % ONE;
		long bi = b / ONE;
		long bf = b % ONE;
		long result = ai * bi * ONE + ai * bf + af * bi + round(af * bf, ONE);
		return negative ? -result : result;
	}

	/**
	 * The caller checks for a zero divisor.
	 */
	public static long divide(long a, long b) {
		boolean negative = (a < 0) != (b < 0);
		a = a < 0 ? -a : a;
		b = b < 0 ? -b : b;
		long rest = a % b;
		long fraction = 0;
		// long division, one decimal at a time; the digit after the sixth rounds
		for (int i = 0; i < DECIMALS; i++) {
			rest *= 10;
			fraction = fraction * 10 + rest / b;
			rest %= b;
		}
		long result = a / b * ONE + fraction + (rest * 10 / b >= 5 ? 1 : 0);
		return negative ? -result : result;
	}

	/**
	 * value / divisor for a value that is not negative, rounded half up.
	 */
	private static long round(long value, long divisor) {
		return (value + divisor / 2) / divisor;
	}
}
