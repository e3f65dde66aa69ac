/*
 * Runs the application as a user would and checks, after each job, the current screen, the drawn
 * strings, the cursor and the sheet. Each test calls fresh() first, then acts only through the
 * inherited key, command and cell-entry helpers. Digit key codes serve both for typing numbers
 * and, after POUND, for picking menu items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job, each run as a user runs it: keys on the grid, commands, the shown screens.
 */
public class JobsTest extends Phone {
	@Before
	public void setUp() throws Exception {
		fresh();
	}

	@Test
	public void showsTheGridWithTheCursorOnA1() throws Exception {
		assertSame(screen.canvas, current());
		// The first six drawn strings are the column headers followed by the row headers.
		assertEquals("[A, B, C, 1, 2, 3]", drawn().subList(0, 6).toString());
		assertEquals(0, screen.selectedRow);
		assertEquals(0, screen.selectedColumn);
	}

	@Test
	public void arrowsMoveWrapAndScroll() throws Exception {
		keys(RIGHT, DOWN);
		assertEquals(1, screen.selectedColumn);
		assertEquals(1, screen.selectedRow);
		// From B2, two ups and two lefts pass A1 and wrap to the last row and column; the view
		// scrolls so row 32 and column H show and row 1's label does not.
		keys(UP, UP, LEFT, LEFT);
		assertEquals(screen.sheet.rowCount - 1, screen.selectedRow);
		assertEquals(screen.sheet.columnCount - 1, screen.selectedColumn);
		assertTrue(drawn().contains("32"));
		assertTrue(drawn().contains("H"));
		assertFalse(drawn().contains("1"));
	}

	@Test
	public void fireEditsTheCellAndRecalculatesDependents() throws Exception {
		enter(0, 0, "2.5");
		enter(0, 1, "A1*2");
		assertEquals("5.0", text(0, 1));
		// B1 holds the cursor after the last entry, so LEFT reaches A1 and FIRE opens a box titled
		// with the cell name and holding its formula.
		keys(LEFT, FIRE);
		TextBox box = (TextBox) current();
		assertEquals("A1", box.getTitle());
		assertEquals("2.5", box.getString());
		box.setString("4");
		command("OK");
		assertSame(screen.canvas, current());
		assertEquals("8.0", text(0, 1));
		enter(0, 0, "");
		assertTrue(screen.cellAt(0, 0).isEmpty());
		// An emptied A1 counts as zero in B1's product.
		assertEquals("0.0", text(0, 1));
	}

	@Test
	public void aBadEntryOrACircularReferenceShowsAnError() throws Exception {
		// "A1+" ends in the middle of a sum; "A1+1" in A1 refers to itself. After each alert the
		// grid must still respond to keys.
		String[] entries = { "A1+", "A1+1" };
		String[] messages = { "cannot read [A1+]", "Circular reference" };
		for (int i = 0; i < entries.length; i++) {
			enter(0, 0, entries[i]);
			Alert alert = (Alert) current();
			assertSame(AlertType.ERROR, alert.getType());
			assertTrue(alert.getString().startsWith(messages[i]));
			GridScreen.showCanvas();
			keys(RIGHT);
			assertEquals(1, screen.selectedColumn);
		}
	}

	@Test
	public void digitKeysTypeANumber() throws Exception {
		// Digits 1 and 2 type "12", STAR adds the point and 5 follows; FIRE stores 12.5 and leaves
		// number input for mode 1.
		keys(49, 50, STAR, 53);
		assertEquals("NUM: 12.5", drawn().firstElement());
		keys(FIRE);
		assertEquals("12.5", text(0, 0));
		assertEquals(1, screen.mode);
	}

	@Test
	public void starShowsTheCellContent() throws Exception {
		// Outside number input STAR toggles the top line between the cell's formula and the
		// header.
		enter(0, 0, "A2+1");
		keys(STAR);
		assertEquals("[A1]: A2+1.0", drawn().firstElement());
		keys(STAR);
		assertEquals("A", drawn().firstElement());
	}

	@Test
	public void savesOpensAndDeletesSheets() throws Exception {
		enter(0, 0, "\"rent\"");
		enter(1, 0, "700");
		keys(POUND);
		assertTrue(((String) drawn().firstElement()).startsWith("GOLD?"));
		keys(49);
		TextBox box = (TextBox) current();
		assertEquals("untitled", box.getString());
		box.setString("budget");
		command("OK");
		assertTrue(Spreadsheet.listStores().toString().indexOf("\"budget\"") != -1);

		// A fresh screen must find the saved sheet in the Open list and restore its cells and
		// title.
		fresh();
		command("Open");
		List list = (List) current();
		list.setSelectedIndex(indexOf(list, "budget"), true);
		command("OK");
		assertEquals("rent", text(0, 0));
		assertEquals("700.0", text(1, 0));
		assertEquals("budget", screen.sheet.title);

		command("Delete");
		list = (List) current();
		list.setSelectedIndex(indexOf(list, "budget"), true);
		command("OK");
		assertEquals(-1, Spreadsheet.listStores().toString().indexOf("\"budget\""));
	}

	private static int indexOf(List list, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(name)) {
				return i;
			}
		}
		// Fails the test instead of selecting index -1.
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void insertsAndDeletesRowsAndColumns() throws Exception {
		enter(0, 0, "1");
		enter(0, 1, "A1+1");
		go(0, 0);
		// Menu item 4 at A1 inserts a row, moving both cells down and rewriting B2's reference
		// from A1 to A2.
		keys(POUND, 52);
		assertEquals("1.0", text(1, 0));
		assertEquals("A2+1.0", screen.cellAt(1, 1).expr.toDisplayString());
		command("Insert column");
		assertEquals("B2+1.0", screen.cellAt(1, 2).expr.toDisplayString());
		assertEquals("2.0", text(1, 2));
		command("Delete column");
		command("Delete row");
		assertEquals("A1+1.0", screen.cellAt(0, 1).expr.toDisplayString());
		// Deleting column A removes the cell B1 referred to, so the moved formula shows an error.
		command("Delete column");
		assertEquals("#ERR(0)", text(0, 0));
		enter(1, 0, "2");
		enter(1, 1, "A2");
		go(1, 0);
		keys(POUND, 55);
		assertEquals("#ERR(1)", text(1, 0));
	}

	@Test
	public void marksAndCopiesCells() throws Exception {
		enter(0, 0, "3");
		enter(0, 1, "A1*2");
		enter(0, 2, "$A$1*2");
		go(0, 1);
		// Item 8 marks B1 and Mark extends it to C1; item 9 at B2 places both there, shifting the
		// relative reference and keeping $A$1, then clears the mark.
		keys(POUND, 56);
		go(0, 2);
		command("Mark");
		go(1, 1);
		keys(POUND, 57);
		assertEquals("A2*2.0", screen.cellAt(1, 1).expr.toDisplayString());
		assertEquals("$A$1*2.0", screen.cellAt(1, 2).expr.toDisplayString());
		assertEquals("0.0", text(1, 1));
		assertEquals("6.0", text(1, 2));
		assertTrue(screen.minRow > screen.maxRow);
	}

	@Test
	public void setsColumnWidthAndRowHeight() throws Exception {
		enter(0, 0, "123456789");
		// Nine digits exceed the default width of 6 and show as hashes; width 12 shows them whole.
		assertTrue(drawn().contains("#######"));
		keys(POUND, STAR, 49);
		TextBox box = (TextBox) current();
		assertEquals("6", box.getString());
		box.setString("12");
		command("OK");
		assertTrue(drawn().contains("123456789.0"));
		int below = screen.rowScreenY(1);
		command("Height");
		((TextBox) current()).setString("2");
		command("OK");
		// Height 2 moves the next row down by exactly one line height.
		assertEquals(below + screen.lineHeight, screen.rowScreenY(1));
	}

	@Test
	public void formatsDatesAndTimes() throws Exception {
		// The default format shows only the date; format 4 shows the time alone and 8 both.
		enter(0, 0, "#3/05/2024 10:30#");
		assertEquals("3/05/2024", text(0, 0));
		String[] formats = { "4", "8" };
		String[] shown = { "10:30", "3/05/2024 10:30" };
		for (int i = 0; i < formats.length; i++) {
			command("Format");
			((TextBox) current()).setString(formats[i]);
			command("OK");
			assertEquals(shown[i], text(0, 0));
		}
	}

	@Test
	public void showsTheLog() throws Exception {
		enter(0, 0, "7");
		keys(POUND, 48);
		Alert alert = (Alert) current();
		assertTrue(alert.getString().indexOf("new value: 7.0") != -1);
	}

	@Test
	public void fileFunctionsWorkFromAScript() throws Exception {
		File file = new File("target/notes.txt");
		file.delete();
		// The file functions are called through parsed script text rather than keys.
		Expr.parse("(write \"target/notes.txt\" \"hello\")").force();
		assertEquals("hello", ((TextNode) Expr.parse("(read \"target/notes.txt\")").force()).text());
		assertEquals(15, ((IntValue) Expr.parse("(buffer-size)").force()).value);
		assertEquals(3, ((IntValue) Expr.parse("(debug-write \"target/notes.txt\" \" me\")").force()).value);
		assertEquals("hello me", ((TextNode) Expr.parse("(read \"target/notes.txt\")").force()).text());
	}
}
