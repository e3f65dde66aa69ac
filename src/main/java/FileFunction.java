/**
 * A function of the FileLibrary; index is the offset of its name in the library's name table.
 */
public class FileFunction extends FunctionValue {
	public final FileLibrary library;
	public final short index;

	public FileFunction(FileLibrary library, short index) {
		this.library = library;
		this.index = index;
	}

	public Expr resolve() {
		return library;
	}

	public String getName() {
		return library.nameAt(index);
	}
}
