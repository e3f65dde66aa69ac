/**
 * Checked exception that carries the fixed message "Circular reference".
 */
public class CircularReferenceException extends Exception {
	public CircularReferenceException() {
		super("Circular reference");
	}
}
