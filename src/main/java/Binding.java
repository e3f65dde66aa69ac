import javax.microedition.lcdui.Command;

/**
 * An action and what starts it: a key in a mode (by key code, or by game action when key is 0),
 * a key sequence after the prefix key, or a command.
 */
public class Binding {
	public final Expr action;
	public int mode;
	public int gameAction;
	public int key;
	public short[] keys;
	public Command command;

	public Binding(Expr action) {
		this.action = action;
	}
}
