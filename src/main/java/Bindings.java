import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The bindings of keys, key sequences and commands; the newest binding comes first.
 */
public class Bindings {
	public static SymbolTable symbols = new SymbolTable();

	public static final Vector list = new Vector();

	public static void add(Binding b) {
		list.insertElementAt(b, 0);
	}

	/**
	 * A sequence binding of exactly count keys.
	 */
	public static Binding lookup(short[] keys, int count) {
		for (int i = 0; i < list.size(); i++) {
			Binding b = (Binding) list.elementAt(i);
			if (b.keys != null && b.keys.length == count) {
				int j = 0;
				while (j < count && b.keys[j] == keys[j]) {
					j++;
				}
				if (j == count) {
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * A binding of the key code wins over one of the game action, as digit keys also carry game
	 * actions.
	 */
	public static Binding lookup(int mode, int gameAction, int key) {
		Binding byAction = null;
		for (int i = 0; i < list.size(); i++) {
			Binding b = (Binding) list.elementAt(i);
			if (b.keys == null && b.command == null && b.mode == mode) {
				if (b.key == key) {
					return b;
				}
				if (b.key == 0 && gameAction != 0 && b.gameAction == gameAction && byAction == null) {
					byAction = b;
				}
			}
		}
		return byAction;
	}

	public static Binding lookup(Command command) {
		for (int i = 0; i < list.size(); i++) {
			Binding b = (Binding) list.elementAt(i);
			if (b.command == command) {
				return b;
			}
		}
		return null;
	}
}
