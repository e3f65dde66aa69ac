// the size of a column or a row, in 64ths of a character or a line
//
public class CellReference extends Expr {
	public short index;
	public int size;

	public CellReference(int index, int size) {
		this.index = (short) index;
		this.size = size;
	}
	public int getType() {
		return 13;
	}

	/**
	 * Encoded as a call to core function 35 with the index and the size.
	 */
	public ApplyNode toList() {
		return new TernaryCall(
				CoreLibrary.INSTANCE.functions[35],
				new IntValue(this.index),
				new IntValue(this.size)
		);
	}

	public String label(int dim) {
		if (dim == 0)
			return CellRange.columnName(this.index);
		else
			return Integer.toString(this.index + 1);
	}

	public int hashCode() {
		return this.index;
	}

	public boolean equals(Object obj) {
		return this.index == obj.hashCode();
	}
}
