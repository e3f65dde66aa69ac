import java.util.Hashtable;

/**
 * The name table every library registers its functions into.
 */
public class Symbols {
	public static final Symbols global = new Symbols();

	public final Hashtable table = new Hashtable();

	public FunctionValue resolve(String name) throws LispException {
		FunctionValue result = (FunctionValue) table.get(name);
		if (result == null) {
			throw new LispException("unknown name " + name);
		}
		return result;
	}
}
