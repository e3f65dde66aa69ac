/**
 * A cell waiting in Spreadsheet.recalculate, with the depth at which it is evaluated.
 */
public class PendingCell {
	public final Cell cell;
	public final int depth;

	public PendingCell(Cell cell, int depth) {
		this.cell = cell;
		this.depth = depth;
	}
}
