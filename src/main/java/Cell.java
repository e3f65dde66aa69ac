/**
 * A spreadsheet cell: its position, formula, last computed value and format flags (DateValue's
 * options). Cells are keyed by position: the hash code is row << 16 | col, and equal hash codes
 * mean the same cell, so an Integer of that number finds it in a table.
 */
public class Cell extends Expr {
	public int row;
	public int col;
	public Expr expr;
	public Expr value = NIL;
	public int flags;

	public Cell(int row, int col, Expr expr, int flags) {
		this.row = row;
		this.col = col;
		this.expr = expr;
		this.flags = flags;
	}

	public int hashCode() {
		return row << 16 | col;
	}

	public boolean equals(Object obj) {
		return obj != null && hashCode() == obj.hashCode();
	}

	public String text() {
		return value.toFormattedString(flags);
	}

	public boolean isEmpty() {
		return expr == NIL;
	}

	/**
	 * A sheet is saved with its cells written as calls of core function 18.
	 */
	public ApplyNode toList() {
		return new VarArgsCall(CoreLibrary.INSTANCE.functions[18], new Expr[] {
				new IntValue(row), new IntValue(col), expr, new IntValue(flags)
		});
	}

	/**
	 * Reads back a call written by toList; the formula is taken unevaluated.
	 */
	public static Cell of(ApplyNode call) throws LispException {
		int row = call.shortArg(1);
		int col = call.shortArg(2);
		return new Cell(row, col, Spreadsheet.rebaseRefs(call.argument(3), row, col), call.shortArg(4));
	}
}
