/**
 * Plain holder for range corners and the formula cell that uses the range; every int argument
 * is narrowed to short.
 */
public class RangeBounds {
	public short top;
	public short left;
	public short bottom;
	public short right;
	public short cellRow;
	public short cellCol;

	public RangeBounds(int top, int left, int bottom, int right, int cellRow, int cellCol) {
		this.top = (short) top;
		this.left = (short) left;
		this.bottom = (short) bottom;
		this.right = (short) right;
		this.cellRow = (short) cellRow;
		this.cellCol = (short) cellCol;
	}
}
