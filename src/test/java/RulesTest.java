/*
 * Checks the spreadsheet's rules against the running MIDlet that Phone starts: save and reload,
 * cell text parsing, recalculation order and cycles, shifting, copying, fixed-point numbers, key
 * handling and script loading. Before each test, setUp gives a fresh empty sheet. Most tests then
 * work on that Spreadsheet directly. Only the key test sends key events and commands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on: saving, reading cell text, recalculation, shifting, copying,
 * fixed-point numbers, key lookup and loading scripts.
 */
public class RulesTest extends Phone {
	private Spreadsheet sheet;

	@Before
	public void setUp() throws Exception {
		fresh();
		// Read after fresh(), because fresh() puts a new Spreadsheet on the screen; later tests
		// that replace screen.sheet leave this field on the old one.
		sheet = screen.sheet;
	}

	/**
	 * Recalculates after each write, so a later write also refreshes earlier formulas that use the
	 * written cell.
	 */
	private void set(int row, int col, String text) throws Exception {
		sheet.setCellText(row, col, text);
		sheet.recalculate(null);
	}

	/**
	 * Gives the formula in display form, not its computed value.
	 */
	private String formula(int row, int col) {
		return sheet.getCell(row, col).expr.toDisplayString();
	}

	@Test
	public void aSavedSheetReadsBackTheSame() throws Exception {
		String[] texts = {
			"\"say \\\"hi\\\"\"", "-2.5", "#3/05/2024 10:30#", "sum(A1:B2,$A$2)*-B1/4.0", "A2"
		};
		for (int i = 0; i < texts.length; i++) {
			set(i, 1, texts[i]);
		}
		sheet.getCell(2, 1).flags = 8;
		// getSize(0, 1) then reports 640, so index 0 selects column widths; the next line sets row
		// 3's height, read back by getSize(1, 3).
		sheet.columnWidths.put(new CellReference(1, 640), new CellReference(1, 640));
		sheet.rowHeights.put(new CellReference(3, 128), new CellReference(3, 128));
		sheet.title = "plan";

		// The sheet's text is parsed as an expression and rebuilt from it, a save-and-load round
		// trip in memory.
		Spreadsheet back = Spreadsheet.fromList((ApplyNode) Expr.parse(sheet.toString()));
		screen.sheet = back;
		back.recalculate(null);
		assertEquals("plan", back.title);
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], back.getCell(i, 1).expr.toDisplayString());
			assertEquals(sheet.getCell(i, 1).text(), back.getCell(i, 1).text());
		}
		assertEquals("3/05/2024 10:30", back.getCell(2, 1).text());
		assertEquals(640, back.getSize(0, 1).size);
		assertEquals(128, back.getSize(1, 3).size);
		// Column 2 was never sized, so it reads the default 384.
		assertEquals(384, back.getSize(0, 2).size);
	}

	@Test
	public void cellTextReadsBackEveryDisplayForm() throws Exception {
		String[] forms = {
			"2.5", "-0.25", "\"a \\\"b\\\"\\n\"", "#12/31/1999 23:59#", "A1", "$B$2",
			"c$3", "A1:B3", "A200", "(A1+2.0)*-B1/4.0", "A1-B1-C1", "sum(A1:A3,2.0)", "sum()"
		};
		for (int i = 0; i < forms.length; i++) {
			// A lower-case column letter comes back upper-case; every other form must read back
			// exactly as typed.
			String expected = forms[i].equals("c$3") ? "C$3" : forms[i];
			assertEquals(expected, CellParser.instance.parseCellText(forms[i]).toDisplayString());
		}
		// Corners given in reverse come back ordered, each keeping its own $ marks.
		assertEquals("$A$1:B3", CellParser.instance.parseCellText("B3:$A$1").toDisplayString());
		assertEquals("3/05/2024 00:00", ((DateValue) CellParser.instance.parseCellText("#3/05/2024#"))
			.toFormattedString(8));
	}

	@Test
	public void badCellTextIsRejected() throws Exception {
		String[] addresses = { "A0", "ZZZ1", "A1:B2:C3", "total" };
		for (int i = 0; i < addresses.length; i++) {
			try {
				CellParser.instance.parseCellText(addresses[i]);
				fail(addresses[i]);
			} catch (IllegalAddressException expected) {
			}
		}
		String[] expressions = { "1+", "(A1", "sum(A1", "sum(A1,)", "nosuch(1)", "\"open", "1.2.3",
			"#3/05#", "A1 B1", "*2" };
		for (int i = 0; i < expressions.length; i++) {
			try {
				CellParser.instance.parseCellText(expressions[i]);
				fail(expressions[i]);
			} catch (LispException expected) {
			}
		}
	}

	@Test
	public void formulasComputeInFixedPointAndErrorsStayInTheCell() throws Exception {
		String[] formulas = { "1/3", "2.5*4", "-(1-3)", "1/0", "\"abc\"*2", "sum(A1:A3)", "C9", "sum(A1:A$3)" };
		// Division keeps six decimals, and an error shows in the cell instead of throwing. A
		// reference to an empty cell shows nothing.
		String[] shown = { "0.333333", "10.0", "2.0", "#ERR(0)", "#ERR(0)", "8.5", "", "8.5" };
		// The formulas go in before A1 and A3 get values; 8.5 = 7 + 1.5 shows the later writes
		// recalculated them.
		for (int i = 0; i < formulas.length; i++) {
			set(i, 1, formulas[i]);
		}
		set(0, 0, "7");
		set(2, 0, "1.5");
		for (int i = 0; i < formulas.length; i++) {
			assertEquals(formulas[i], shown[i], sheet.getCell(i, 1).text());
		}
	}

	@Test
	public void recalculationRunsDependentsAfterWhatTheyUse() throws Exception {
		set(0, 0, "1");
		set(0, 1, "A1*2");
		set(0, 2, "B1+A1");
		set(0, 0, "5");
		// B1 = 5*2 = 10 and C1 = 10 + 5, so C1 must be computed after B1.
		assertEquals("15.0", sheet.getCell(0, 2).text());
		// A1 = C1 closes the loop A1, C1, B1; setting the text does not throw, recalculating does.
		sheet.setCellText(0, 0, "C1");
		try {
			sheet.recalculate(null);
			fail();
		} catch (CircularReferenceException expected) {
		}
	}

	@Test
	public void shiftingMovesReferencesRangesAndSizes() throws Exception {
		set(0, 1, "sum(A1:A3)+$A$3");
		sheet.columnWidths.put(new CellReference(1, 640), new CellReference(1, 640));
		// Shifting up from row 1 shrinks A1:A3 to A1:A2 and moves even the absolute $A$3 to $A$2.
		sheet.shiftCells(1, 0, -1, 0);
		assertEquals("sum(A1:A2)+$A$2", formula(0, 1));
		sheet.shiftCells(0, 0, 1, 0);
		assertEquals("sum(A2:A3)+$A$3", formula(1, 1));
		sheet.shiftCells(0, 0, 0, 1);
		assertEquals("sum(B2:B3)+$B$3", formula(1, 2));
		assertEquals(640, sheet.getSize(0, 2).size);
		assertEquals(384, sheet.getSize(0, 1).size);
		// This shift removes column B, the only column the formula refers to, so the cell shows an
		// error. The 640 width moves back to column 1.
		sheet.shiftCells(0, 1, 0, -1);
		sheet.recalculate(null);
		assertEquals("#ERR(0)", sheet.getCell(1, 1).text());
		assertEquals(640, sheet.getSize(0, 1).size);
		// Removing that column drops its width: both columns then read 384.
		sheet.shiftCells(0, 1, 0, -1);
		assertEquals(384, sheet.getSize(0, 0).size);
		assertEquals(384, sheet.getSize(0, 1).size);
	}

	@Test
	public void copyingKeepsFixedPartsAndOverlappingCells() throws Exception {
		set(0, 1, "A$1+$A1");
		go(0, 1);
		Expr.parse("(mark)").force();
		go(1, 2);
		Expr.parse("(copy)").force();
		// Copying one row down and one column right moves only the parts without $.
		assertEquals("B$1+$A2", formula(1, 2));

		for (int row = 0; row < 3; row++) {
			set(row, 0, Integer.toString(row + 1));
		}
		// Source A1:A3 is copied onto A2, so source and target overlap.
		go(0, 0);
		Expr.parse("(mark)").force();
		go(2, 0);
		Expr.parse("(mark)").force();
		go(1, 0);
		Expr.parse("(copy)").force();
		// A1 to A4 must read 1, 1, 2, 3: each source value is read before it is overwritten.
		for (int row = 0; row < 4; row++) {
			assertEquals(row < 2 ? "1.0" : row + ".0", sheet.getCell(row, 0).text());
		}
	}

	@Test
	public void numbersRoundAndKeepTheirSign() {
		assertEquals("-0.500000", Numbers.format(Numbers.parse("-0.5"), 100));
		assertEquals("0.000000", Numbers.format(Numbers.parse("-0.0000004"), 100));
		// Numbers are held in millionths: 1.0000005 rounds up to 1000001.
		assertEquals(1000001, Numbers.parse("1.0000005"));
		assertEquals("2.4", Numbers.format(Numbers.parse("2.35"), 1));
		assertEquals(Numbers.parse("-10"), Numbers.multiply(Numbers.parse("-2.5"), Numbers.parse("4")));
		assertEquals(Numbers.fromInteger(1000000000000L),
			Numbers.multiply(Numbers.fromInteger(1000000), Numbers.fromInteger(1000000)));
		// 0.001 × 0.0005 is half a millionth, which rounds up to raw 1.
		assertEquals(1, Numbers.multiply(Numbers.parse("0.001"), Numbers.parse("0.0005")));
		assertEquals(666667, Numbers.divide(Numbers.fromInteger(2), Numbers.fromInteger(3)));
		assertEquals(-333333, Numbers.divide(Numbers.fromInteger(-1), Numbers.fromInteger(3)));
		// Conversion to an integer truncates toward zero.
		assertEquals(0, Numbers.toInteger(Numbers.parse("-0.9")));
		String[] bad = { "", "-", ".", "1e3", "--1", "99999999999999999999" };
		for (int i = 0; i < bad.length; i++) {
			try {
				Numbers.parse(bad[i]);
				fail(bad[i]);
			} catch (NumberFormatException expected) {
			}
		}
	}

	@Test
	public void keysDependOnTheModeAndThePrefixKeyToggles() throws Exception {
		// Codes 53 and 50 are the characters '5' and '2'. After STAR, 53 sets mode 4 and types
		// nothing.
		keys(STAR, 53);
		assertEquals(4, screen.mode);
		assertEquals("", screen.numberInput);
		// Two STAR, POUND pairs before 53 end in mode 2 with "5" typed.
		keys(STAR, POUND, STAR, POUND, 53);
		assertEquals(2, screen.mode);
		assertEquals("5", screen.numberInput);
		keys(POUND, STAR);
		assertEquals("GOLD? ASTERISK", drawn().firstElement());
		keys(50);
		assertEquals("Height", current().getTitle());
		assertTrue(!screen.prefixMode);
		command("Cancel");
		// After Cancel, POUND and ten LEFT presses must leave prefixMode off.
		keys(POUND, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
		assertFalse(screen.prefixMode);
	}

	@Test(timeout = 20000)
	public void aScriptLongerThanTheLoadBufferIsRefused() throws Exception {
		// The script goes beside init.lsp, so the resource path "/long.lsp" finds it.
		File script = new File(new File(Expr.class.getResource("/init.lsp").toURI()).getParentFile(), "long.lsp");
		FileWriter out = new FileWriter(script);
		out.write(new String(new char[15360]).replace('\0', ';'));
		out.close();
		try {
			Expr.parse("(load \"/long.lsp\")").force();
			fail();
		} catch (LispException expected) {
			assertTrue(expected.getMessage().startsWith("resource file </long.lsp> is too large"));
		} finally {
			// Deleted even when the test fails, so the file does not stay beside init.lsp.
			script.delete();
		}
	}
}
