// represents a reference to some cell
//
public class CellReference extends Expr {
	public short column;
	public int row;

	public CellReference(int column, int row) {
		this.column = (short) column;
		this.row = row;
	}
	public int getType() {
		return 13;
	}

	/**
	 * Encoded as a call to core function 35 with the column and the row.
	 */
	public ApplyNode toList() {
		return new TernaryCall(
				CoreLibrary.INSTANCE.functions[35],
				new IntValue(this.column),
				new IntValue(this.row)
		);
	}

	public String label(int index) {
		if (index == 0)
			return CellRange.columnName(this.column);
		else
			return Integer.toString(this.column + 1);
	}

	public int hashCode() {
		return this.column;
	}

	public boolean equals(Object obj) {
		return this.column == obj.hashCode();
	}
}
