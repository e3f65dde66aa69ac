/**
 * Base of a function library: the Operator that runs its functions. names is a table of
 * length-prefixed names; registerFunctions fills it and functions.
 */
public abstract class Constants extends Operator {
	public byte[] names;
	public int namesLength;
	public FunctionValue[] functions;
	public int functionCount;

	public abstract void registerFunctions();

	/**
	 * The name whose length byte is at offset.
	 */
	public String nameAt(int offset) {
		return fromBytes(names, offset + 1, names[offset]);
	}
}
