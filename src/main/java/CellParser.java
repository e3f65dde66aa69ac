/*
 * Parses a cell's text by recursive descent over one shared cursor. parseCellText resets text and
 * pos, then sum calls product, product calls unary, and unary calls primary, so each level binds
 * tighter than the one above. Because the instance keeps text and pos between calls, parseCellText
 * is synchronized. peek skips spaces without consuming; every failure goes through error.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Reads what a cell displays (toDisplayString) back into an expression: numbers, "text",
 * #m/dd/yyyy# and #m/dd/yyyy hh:mm# dates, addresses and ranges, + - * / with the usual
 * precedence, unary minus, parentheses and name(arg,...) calls.
 */
public class CellParser {
	public static final CellParser instance = new CellParser();

	private String text;
	private int pos;

	public synchronized Expr parseCellText(String text) throws IllegalAddressException, LispException {
		this.text = text;
		this.pos = 0;
		Expr result = sum();
		// Text left over after a whole sum, such as the ')' in "1)", is an error rather than
		// ignored.
		if (peek() != '\0') {
			throw error();
		}
		return result;
	}

	private Expr sum() throws IllegalAddressException, LispException {
		Expr result = product();
		// Left-associative: "8-2-1" builds (8-2)-1, as each product is combined with the result so
		// far.
		for (char op = peek(); op == '+' || op == '-'; op = peek()) {
			pos++;
			result = call(op, result, product());
		}
		return result;
	}

	private Expr product() throws IllegalAddressException, LispException {
		Expr result = unary();
		for (char op = peek(); op == '*' || op == '/'; op = peek()) {
			pos++;
			result = call(op, result, unary());
		}
		return result;
	}

	private Expr unary() throws IllegalAddressException, LispException {
		if (peek() != '-') {
			return primary();
		}
		// A minus directly followed by a digit or point starts a literal, so "-3" is one number,
		// while "- 3" or "-A1" becomes a negate call.
		if (isNumberPart(pos + 1)) {
			return number();
		}
		pos++;
		return new BinaryCall(Ops.INSTANCE.functions[Ops.NEGATE], unary());
	}

	private Expr primary() throws IllegalAddressException, LispException {
		char ch = peek();
		if (ch == '(') {
			pos++;
			Expr inner = sum();
			expect(')');
			return new BinaryCall(Ops.INSTANCE.functions[Ops.PARENTHESES], inner);
		}
		if (ch == '"') {
			return quoted();
		}
		if (ch == '#') {
			return date();
		}
		if (isNumberPart(pos)) {
			return number();
		}
		// Otherwise a run of letters, digits, $, : and _ is a name; without a following '(' it is
		// handed to CellRange.parseAddress.
		int start = pos;
		while (pos < text.length() && isNamePart(text.charAt(pos))) {
			pos++;
		}
		if (pos == start) {
			throw error();
		}
		String name = text.substring(start, pos);
		if (peek() != '(') {
			return CellRange.parseAddress(name);
		}
		pos++;
		Vector items = new Vector(4);
		// Slot 0 is the function found by name, so an unknown name fails before its arguments are
		// read.
		items.addElement(Symbols.global.resolve(name));
		if (peek() != ')') {
			items.addElement(sum());
			while (peek() == ',') {
				pos++;
				items.addElement(sum());
			}
		}
		expect(')');
		return Expr.makeList(Expr.toArray(items));
	}

	private Expr number() throws LispException {
		// The first character is taken unchecked, as unary may call this on a leading minus; text
		// that NumberValue rejects with NumberFormatException becomes a parse error.
		int start = pos++;
		while (isNumberPart(pos)) {
			pos++;
		}
		try {
			return new NumberValue(text.substring(start, pos));
		} catch (NumberFormatException e) {
			throw error();
		}
	}

	/**
	 * Undoes TextNode.escapeInto: \" \n and \t.
	 */
	private Expr quoted() throws LispException {
		StringBuffer sb = new StringBuffer();
		pos++;
		for (char ch; (ch = next()) != '"';) {
			if (ch == '\0') {
				throw error();
			}
			if (ch == '\\') {
				// Any other escaped character is kept as is, so \" gives a quote; a backslash at
				// the very end appends '\0' and the next read then fails.
				ch = next();
				ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch;
			}
			sb.append(ch);
		}
		return new QuotedText(sb.toString());
	}

	/**
	 * Seconds since the epoch, in the default time zone as DateValue.formatDate prints them.
	 */
	private Expr date() throws LispException {
		pos++;
		int month = integer('/');
		int day = integer('/');
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(0));
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		// A space before the closing # means a time follows: for "#3/05/2024 10:30#" the year ends
		// at the space, the hour at ':' and the minute at '#'.
		int space = text.indexOf(' ', pos);
		if (space != -1 && space < text.indexOf('#', pos)) {
			cal.set(Calendar.YEAR, integer(' '));
			cal.set(Calendar.HOUR_OF_DAY, integer(':'));
			cal.set(Calendar.MINUTE, integer('#'));
		} else {
			cal.set(Calendar.YEAR, integer('#'));
			cal.set(Calendar.HOUR_OF_DAY, 0);
		}
		cal.set(Calendar.SECOND, 0);
		if (month < 1 || month > 12 || day < 1 || day > 31) {
			throw error();
		}
		return new DateValue(cal.getTime().getTime() / 1000);
	}

	/**
	 * Digits up to the end character, which is taken too.
	 */
	private int integer(char end) throws LispException {
		int start = pos;
		int at = text.indexOf(end, pos);
		// Rejects both a missing end character (-1) and an empty field, as in "#/5/2024#".
		if (at <= start) {
			throw error();
		}
		pos = at + 1;
		try {
			return Integer.parseInt(text.substring(start, at).trim());
		} catch (NumberFormatException e) {
			throw error();
		}
	}

	private boolean isNumberPart(int at) {
		return at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.');
	}

	private static boolean isNamePart(char ch) {
		return Character.isDigit(ch) || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
				|| ch == '$' || ch == ':' || ch == '_';
	}

	private static Expr call(char op, Expr a, Expr b) {
		// The operator character is the index into Ops' functions, so '*' selects multiply.
		return new TernaryCall(Ops.INSTANCE.functions[op], a, b);
	}

	/**
	 * The next character that is not a space, left unread; '\0' at the end.
	 */
	private char peek() {
		while (pos < text.length() && text.charAt(pos) == ' ') {
			pos++;
		}
		return pos < text.length() ? text.charAt(pos) : '\0';
	}

	private char next() {
		return pos < text.length() ? text.charAt(pos++) : '\0';
	}

	private void expect(char ch) throws LispException {
		if (peek() != ch) {
			throw error();
		}
		pos++;
	}

	private LispException error() {
		// pos + 1 is a one-based column: "A1+" fails at the end of the text, giving "at 4".
		return new LispException("cannot read [" + text + "] at " + (pos + 1));
	}
}
