/*
 * Holds a name, start and end positions narrowed to short, and a vector of parts.
 */
import java.util.Vector;

public class Definition {
	public String name;
	public short startPos;
	public short endPos;
	public Vector parts;

	public Definition(String name, int startPos, int endPos, Vector parts) {
		this.name = name;
		this.startPos = (short) startPos;
		this.endPos = (short) endPos;
		this.parts = parts;
	}
}
