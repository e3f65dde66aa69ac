/**
 * Plain holder for range corners and a start cell; every int argument is narrowed to short.
 */
public class RangeBounds {
	public short top;
	public short left;
	public short bottom;
	public short right;
	public short startRow;
	public short startCol;

	public RangeBounds(int top, int left, int bottom, int right, int startRow, int startCol) {
		this.top = (short) top;
		this.left = (short) left;
		this.bottom = (short) bottom;
		this.right = (short) right;
		this.startRow = (short) startRow;
		this.startCol = (short) startCol;
	}
}
