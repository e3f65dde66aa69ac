/**
 * A library whose functions are Entries, each known by its code. In names every name is preceded
 * by its code byte.
 */
public abstract class Operations extends Constants {
	public class Entry extends FunctionValue {
		public final int code;

		public Entry(int code) {
			this.code = code;
		}

		public Expr resolve() {
			return Operations.this;
		}

		public String getName() {
			return nameOf(code);
		}
	}

	/**
	 * Puts each entry at functions[its code] and its name into names.
	 */
	public void define(Entry[] entries, String[] labels, int size) {
		functions = new FunctionValue[size];
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < entries.length; i++) {
			functions[entries[i].code] = entries[i];
			sb.append((char) entries[i].code);
			sb.append((char) labels[i].length());
			sb.append(labels[i]);
		}
		names = toBytes(sb.toString());
		namesLength = names.length;
		functionCount = size;
	}

	public String nameOf(int code) {
		for (int p = 0; p < namesLength; p += names[p + 1] + 2) {
			if (names[p] == code) {
				return nameAt(p + 1);
			}
		}
		return null;
	}
}
