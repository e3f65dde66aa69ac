import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode, with the project's JAD, and drives it
 * as a user does: keys, commands and the shown screens.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

	public static GridScreen screen;

	public static synchronized GridScreen start() throws Exception {
		if (screen == null) {
			Headless.main(new String[] {
				"--appclassloader", "system", "--propertiesjad", "MicroCalcLite.jad", "MicroCalcLite"
			});
			while (GridScreen.current == null || LispTask.instance == null) {
				Thread.sleep(20);
			}
			screen = GridScreen.current;
			idle();
		}
		return screen;
	}

	/**
	 * An empty sheet in the grid, the cursor on A1, no mark, and the grid shown.
	 */
	public static void fresh() throws Exception {
		start();
		GridScreen.showCanvas();
		screen.sheet = new Spreadsheet();
		screen.resetScroll();
		screen.setMode(1);
		idle();
	}

	public static void go(int row, int col) {
		screen.selectRow(row);
		screen.selectColumn(col);
	}

	/**
	 * Edits the cell as a user does: FIRE, the text typed into the box, OK.
	 */
	public static void enter(int row, int col, String text) throws Exception {
		go(row, col);
		keys(FIRE);
		((TextBox) current()).setString(text);
		command("OK");
	}

	public static String text(int row, int col) {
		return screen.cellAt(row, col).text();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/**
	 * Waits until the key and command events are handled and the actions they queued have run.
	 */
	public static void idle() throws InterruptedException {
		events();
		final CountDownLatch task = new CountDownLatch(1);
		LispTask.instance.enqueue(new Expr() {
			public Expr force() {
				task.countDown();
				return NIL;
			}
		});
		task.await(10, TimeUnit.SECONDS);
		events();
	}

	private static void events() throws InterruptedException {
		final CountDownLatch events = new CountDownLatch(1);
		screen.display.callSerially(new Runnable() {
			public void run() {
				events.countDown();
			}
		});
		events.await(10, TimeUnit.SECONDS);
	}

	public static void keys(int... codes) throws InterruptedException {
		for (int i = 0; i < codes.length; i++) {
			display().keyPressed(codes[i]);
			display().keyReleased(codes[i]);
			idle();
		}
	}

	/**
	 * Fires the command with that label on the shown screen, or else one of the grid's.
	 */
	public static void command(String label) throws Exception {
		Displayable d = current();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				idle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/**
	 * The texts the grid draws, in drawing order.
	 */
	public static Vector drawn() {
		final Vector texts = new Vector();
		screen.paintGrid(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				texts.addElement(s);
			}

			public int getClipX() {
				return 0;
			}

			public int getClipY() {
				return 0;
			}

			public int getClipWidth() {
				return screen.canvasWidth;
			}

			public int getClipHeight() {
				return screen.canvasHeight;
			}

			public void setColor(int c) {
			}

			public void setFont(Font f) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}

			public void drawLine(int x1, int y1, int x2, int y2) {
			}

			public void clipRect(int x, int y, int w, int h) {
			}

			public void setClip(int x, int y, int w, int h) {
			}
		});
		return texts;
	}
}
