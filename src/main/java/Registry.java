/**
 * Registers the libraries and enters their functions into Symbols.global.
 */
public class Registry {
	public static final Registry instance = new Registry();

	public void initialize() {
		// In this order a later library's function replaces an earlier one of the same name in the
		// global table.
		Constants[] libraries = {
			CoreLibrary.INSTANCE, Ops.INSTANCE, Bindings.symbols, FileLibrary.INSTANCE
		};
		for (int i = 0; i < libraries.length; i++) {
			Constants library = libraries[i];
			// Must run first, as it fills functions and functionCount; empty slots are skipped.
			library.registerFunctions();
			for (int j = 0; j < library.functionCount; j++) {
				FunctionValue f = library.functions[j];
				if (f != null) {
					Symbols.global.table.put(f.getName(), f);
				}
			}
		}
	}
}
