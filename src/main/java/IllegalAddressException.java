/**
 * Thrown by CellRange.parseAddress for any text it cannot read as a cell or range.
 */
public class IllegalAddressException
extends Exception {
	public IllegalAddressException(String message) {
		super(message);
	}
}
