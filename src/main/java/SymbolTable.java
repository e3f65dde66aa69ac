import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The screen library: bindings, dialogs, the cursor and modes, cells and the stored sheets. Its
 * functions act on GridScreen.current; a function that shows a screen sets
 * LispTask.instance.pendingDisplayable. Arguments that are actions are taken unevaluated.
 */
public class SymbolTable extends Operations {
	public Entry[] entries;

	public void registerFunctions() {
		String[] labels = {
			"bind-key", "bind-keys", "bind-command", "input", "move", "set-mode", "digit",
			"number-input", "cell-name", "cell-text", "dialog", "set-cell", "set-flags", "width",
			"height", "shift", "mark", "copy", "title", "save", "open", "delete", "sheets",
			"show-log", "exit"
		};
		entries = new Entry[labels.length];
		for (int i = 0; i < labels.length; i++) {
			entries[i] = new Entry(i);
		}
		define(entries, labels, labels.length);
	}

	public Expr apply(ApplyNode node) throws LispException {
		GridScreen screen = GridScreen.current;
		Spreadsheet sheet = screen.sheet;
		int row = screen.selectedRow;
		int col = screen.selectedColumn;
		Binding b;
		switch (((Entry) node.function).code) {
		case 0: // bind-key mode action key expr
			b = new Binding(node.argument(4));
			b.mode = node.firstShort();
			b.gameAction = node.secondShort();
			b.key = node.thirdShort();
			Bindings.add(b);
			return NIL;
		case 1: // bind-keys '(k1 k2 ..) expr
			ListValue keys = node.tableArg(1);
			b = new Binding(node.secondArgument());
			b.keys = new short[keys.items.length];
			for (int i = 0; i < b.keys.length; i++) {
				b.keys[i] = keys.shortAt(i);
			}
			Bindings.add(b);
			return NIL;
		case 2: // bind-command label type priority expr
			b = new Binding(node.argument(4));
			b.command = new Command(node.firstString(), node.secondShort(), node.thirdShort());
			screen.canvas.addCommand(b.command);
			Bindings.add(b);
			return NIL;
		case 3: // input type name init: outside a dialog, its initial value
			return node.evaluateThird();
		case 4: // move dcol drow
			screen.selectColumn(col + node.firstShort());
			screen.selectRow(row + node.secondShort());
			break;
		case 5: // set-mode m
			screen.setMode(node.firstShort());
			break;
		case 6: // digit text
			if (screen.mode != 2) {
				screen.setMode(2);
			}
			screen.numberInput += node.firstString();
			break;
		case 7:
			return new QuotedText(screen.numberInput);
		case 8:
			return new QuotedText(CellRange.cellName(row, col, 0));
		case 9:
			return new QuotedText(screen.cellAt(row, col).expr.toDisplayString());
		case 10:
			dialog(node);
			return NIL;
		case 11: // set-cell text
			try {
				sheet.setCellText(row, col, node.firstString());
			} catch (IllegalAddressException e) {
				throw new LispException(e.getMessage());
			}
			recalculate(screen);
			break;
		case 12: // set-flags n
			screen.cellAt(row, col).flags = node.firstShort();
			sheet.dirty = true;
			break;
		case 13: // width n, in characters
			setSize(sheet.columnWidths, col, node.firstShort());
			break;
		case 14: // height n, in lines
			setSize(sheet.rowHeights, row, node.firstShort());
			break;
		case 15: // shift rows cols: 1 inserts, -1 deletes
			sheet.shiftCells(row, col, node.firstShort(), node.secondShort());
			recalculate(screen);
			break;
		case 16: // mark
			if (screen.minRow > screen.maxRow) {
				screen.minRow = screen.maxRow = row;
				screen.minColumn = screen.maxColumn = col;
			} else {
				screen.minRow = Math.min(screen.minRow, row);
				screen.maxRow = Math.max(screen.maxRow, row);
				screen.minColumn = Math.min(screen.minColumn, col);
				screen.maxColumn = Math.max(screen.maxColumn, col);
			}
			break;
		case 17: // copy the marked cells to the cursor
			copy(screen, row - screen.minRow, col - screen.minColumn);
			screen.minRow = screen.minColumn = 1000;
			screen.maxRow = screen.maxColumn = -1;
			recalculate(screen);
			break;
		case 18:
			return new QuotedText(sheet.title);
		case 19: // save name
			try {
				sheet.title = node.firstString();
				sheet.saveToStore(sheet.title);
				sheet.dirty = false;
			} catch (Exception e) {
				throw new LispException("cannot save: " + e.getMessage());
			}
			return NIL;
		case 20: // open name
			try {
				screen.sheet = Spreadsheet.loadFromStore(node.firstString());
			} catch (Exception e) {
				throw new LispException("cannot open: " + e.getMessage());
			}
			recalculate(screen);
			screen.resetScroll();
			break;
		case 21: // delete name
			try {
				Spreadsheet.deleteStore(node.firstString());
			} catch (Exception e) {
				throw new LispException("cannot delete: " + e.getMessage());
			}
			return NIL;
		case 22:
			return Spreadsheet.listStores();
		case 23: // show-log
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < GridScreen.logLines.size(); i++) {
				sb.append(GridScreen.logLines.elementAt(i)).append('\n');
			}
			Alert alert = new Alert("Log", sb.toString(), null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			LispTask.instance.pendingDisplayable = alert;
			return NIL;
		case 24: // exit
			((MicroCalcLite) screen.midlet).destroyApp(true);
			screen.midlet.notifyDestroyed();
			return NIL;
		}
		screen.repaint();
		return NIL;
	}

	/**
	 * Shows the screen that FormBuilder builds for the input calls in expr. OK queues expr with the
	 * entered values; both commands go back to the grid.
	 */
	private static void dialog(ApplyNode node) throws LispException {
		final FormBuilder builder = new FormBuilder(node.firstArgument(), node.secondArgument());
		builder.prepareItems();
		Displayable d = builder.buildDisplay();
		final Command ok = new Command("OK", Command.OK, 1);
		d.addCommand(ok);
		d.addCommand(new Command("Cancel", Command.CANCEL, 2));
		d.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable disp) {
				GridScreen.showCanvas();
				if (c == ok) {
					LispTask.instance.enqueue(new Expr() {
						public Expr force() throws LispException {
							return builder.evaluate().force();
						}
					});
				}
			}
		});
		LispTask.instance.pendingDisplayable = d;
	}

	/**
	 * Moves every marked cell by the offsets, starting at the far end when the target lies beyond
	 * the source, so no cell is overwritten before it is moved.
	 */
	private static void copy(GridScreen screen, int dr, int dc) {
		for (int i = 0; i <= screen.maxRow - screen.minRow; i++) {
			int r = dr > 0 ? screen.maxRow - i : screen.minRow + i;
			for (int j = 0; j <= screen.maxColumn - screen.minColumn; j++) {
				int c = dc > 0 ? screen.maxColumn - j : screen.minColumn + j;
				screen.sheet.moveCell(r, c, dr, dc);
			}
		}
	}

	/**
	 * Sizes are kept in 64ths of a character or a line.
	 */
	private static void setSize(Hashtable table, int index, int n) {
		CellReference ref = new CellReference(index, n * 64);
		table.put(ref, ref);
	}

	private static void recalculate(GridScreen screen) throws LispException {
		try {
			screen.sheet.recalculate(screen);
		} catch (CircularReferenceException e) {
			throw new LispException(e.getMessage());
		}
	}
}
