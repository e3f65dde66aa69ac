// represents a reference to spreadsheet rectangle,
// that could consist of a single spreadsheet cell
//
public class CellRange extends Expr {
	/**
	 * After the five-argument constructor, the start corner is never below or to the right of the
	 * end corner.
	 */
	public final short startRow;
	public final short startCol;
	public final short endRow;
	public final short endCol;
	/**
	 * Bit 0x1 fixes the start row ($ before the row number) and 0x2 fixes the start column. 0x4
	 * and 0x8 do the same for the end corner. 0x10 marks a range whose cells were deleted.
	 */
	public final byte flags;

	/**
	 * Stores the corners as given, without reordering, and treats every coordinate as relative.
	 */
	public CellRange(int startRow, int startCol, int endRow, int endCol) {
		this.startRow = (short) startRow;
		this.startCol = (short) startCol;
		this.endRow = (short) endRow;
		this.endCol = (short) endCol;
		this.flags = 0;
	}

	/**
	 * When it swaps corners into order, it swaps their fixed bits as well. For example, rows 5 and
	 * 2 with flags 0x1 become rows 2 to 5 with flags 0x4.
	 */
	public CellRange(int row1, int col1, int row2, int col2, int flags) {
		if (row1 > row2) {
			int t;
			t = row1;
			row1 = row2;
			row2 = t;
			flags = flags & ~0x5 | ((flags & 0x4) >> 2) | ((flags & 0x1) << 2);
		}
		if (col1 > col2) {
			int t;
			t = col1;
			col1 = col2;
			col2 = t;
			flags = flags & ~0xa | ((flags & 0x8) >> 2) | ((flags & 0x2) << 2);
		}
		if (row1 == row2) {
			// In a single row the end corner takes the start corner's 0x1 bit.
			flags = flags & ~0x4 | ((flags & 0x1) << 2);
		}
		// In a single column, the end corner takes the start corner's 0x2 bit as its 0x8 bit.
		if (col1 == col2) {
			flags = flags & ~0x8 | ((flags & 0x2) << 2);
		}
		this.startRow = (short) row1;
		this.startCol = (short) col1;
		this.endRow = (short) row2;
		this.endCol = (short) col2;
		this.flags = (byte) flags;
	}

	/**
	 * A deleted range yields ERROR_CODE_ONE. Otherwise only the start cell's value is read from
	 * the current grid.
	 */
	public Expr evaluate() throws LispException {
		return (this.flags & 0x10) != 0
				? ErrorValue.ERROR_CODE_ONE
				: GridScreen.current.valueAt(this.startRow, this.startCol);
	}

	public ApplyNode toList() {
		// Encoded as a call to core function 19 with the four corners and the flags as IntValues.
		return new VarArgsCall(
				CoreLibrary.INSTANCE.functions[19],
				new Expr[] {
						new IntValue(this.startRow),
						new IntValue(this.startCol),
					        new IntValue(this.endRow),
					        new IntValue(this.endCol),
					        new IntValue(this.flags)
				}
		);
	}

	public void appendDisplay(StringBuffer sb) {
		sb.append(rangeName(
				this.startRow,
				this.startCol,
				this.endRow,
				this.endCol,
				this.flags
		));
	}

	public int getType() {
		return 2;
	}

	/**
	 * Gives at most two letters. Index 27 gives 27/26=1 → 'A', then 27%26=1 → 'B', making "AB".
	 * Index 701 gives "ZZ".
	 */
	public static String columnName(int columnIndex) {
		StringBuffer sb = new StringBuffer(2);
		int firstLetter = columnIndex / 26;
		if (firstLetter > 0) {
			sb.append((char) (65 + firstLetter - 1));
		}
		sb.append((char) (65 + columnIndex % 26));
		return sb.toString();
	}

	/**
	 * Rows are zero-based and printed one-based. For example, row 0, column 2, flags 0x3 gives
	 * "$C$1".
	 */
	public static String cellName(int row, int col, int flags) {
		StringBuffer sb = new StringBuffer(10);
		if ((flags & 0x2) != 0) sb.append('$');
		sb.append(columnName(col));
		if ((flags & 0x1) != 0) sb.append('$');
		sb.append(String.valueOf(row + 1));
		return sb.toString();
	}

	public static String rangeName(int startRow, int startCol, int endRow, int endCol, int flags) {
		// The end corner is printed only when it differs from the start, and it reads its $ bits
		// from flags >> 2.
		StringBuffer sb = new StringBuffer(cellName(startRow, startCol, flags));
		if (startRow != endRow || startCol != endCol) {
			sb.append(':');
			sb.append(cellName(endRow, endCol, flags >> 2));
		}
		return sb.toString();
	}

	/**
	 * Any failure, including running past the end of the text, is caught and reported as
	 * IllegalAddressException. For example, "B$3" gives column 1, flag 0x1 and row 2.
	 */
	public static CellRange parseAddress(String text) throws IllegalAddressException {
		byte[] chars = text.toUpperCase().getBytes();
		int i = 0;
		try {
			byte flags = 0;
			char ch;
			int col = -1;
			int row = 0;
			if (chars[0] == '$') {
				i++;
				flags |= 0x2;
			}
			while (!Character.isDigit(ch = (char) chars[i]) && ch != '$') {
				if (ch >= 'A' && ch <= 'Z') {
					i++;
				} else {
					throw new Exception();
				}
				// Letters accumulate in base 26. "AB" gives A=0, then (0+1)*26+1=27. Columns from
				// 702 upward are rejected.
				int v = ch - 'A';
				if (col != -1) {
					col = (col + 1) * 26 + v;
				} else {
					col = v;
				}
				if (col >= 702) {
					throw new Exception();
				}
			}

			if (col < 0) {
				throw new Exception();
			}

			if (ch == '$') {
				i++;
				flags |= 0x1;
			}

			while (i < chars.length && Character.isDigit(ch = (char) chars[i])) {
				row = row * 10 + (ch - '0');
				i++;
			}
			// Row numbers in the text are one-based, so "A0" gives -1 and is rejected.
			row--;
			if (row < 0) {
				throw new Exception();
			}

			if (i == chars.length) {
				return new CellRange(row, col, row, col, flags);
			} else if (ch == ':') {
				// Only one colon is allowed. The part after it is parsed again, and its start
				// corner and low two flag bits become the end corner.
				if (text.indexOf(':', i + 1) != -1) {
					throw new Exception();
				}
				CellRange another = parseAddress(text.substring(i + 1));
				return new CellRange(
						row, col,
						another.startRow, another.startCol,
						((another.flags & 0x3) << 2) | flags
				);
			} else if (i != chars.length) {
				throw new Exception();
			}

		} catch(Exception ex) {
			log("exception catched:");
			log(ex.getMessage());
		}

		throw new IllegalAddressException("illegal cell address [" + text + "]");
	}

	/**
	 * Only corners without their fixed bit are shifted. The result is a new object unless all four
	 * bits are set.
	 */
	public Expr moved(int deltaRows, int deltaCols) {
		int startRow = this.startRow;
		int startCol = this.startCol;
		int endRow = this.endRow;
		int endCol = this.endCol;

		if ((this.flags & 0x1) == 0) {
			startRow += deltaRows;
		}
		if ((this.flags & 0x2) == 0) {
			startCol += deltaCols;
		}
		if ((this.flags & 0x4) == 0) {
			endRow += deltaRows;
		}
		if ((this.flags & 0x8) == 0) {
			endCol += deltaCols;
		}
		boolean changed = (this.flags & 0xf) != 0xf;

		return changed
				? new CellRange(startRow, startCol, endRow, endCol, this.flags)
				: this;
	}

	/**
	 * rows and cols are insert counts when positive and delete counts when negative, applied at
	 * row and col. A range lying wholly inside a deleted band is returned with flag 0x10.
	 */
	public Expr shifted(int row, int col, int rows, int cols) {
		boolean changed = false;
		int startRow = this.startRow;
		int startCol = this.startCol;
		int endRow = this.endRow;
		int endCol = this.endCol;
		// A negative count removes -rows rows starting at row.
		if (rows < 0) {
			if (startRow >= row && endRow < row - rows) {
				return new CellRange(startRow, startCol, endRow, endCol, this.flags | 0x10);
			}
			changed = overlaps(startRow, startCol, endRow, endCol, row, col, row - rows, endCol);
			// Coordinates past the band move back, and those inside clamp to row. Removing 2 at
			// row 3 turns 6 into 4 and 4 into 3.
			if (startRow >= row - rows) {
				startRow += rows;
			} else if(startRow > row) {
				startRow = row;
			}
			if (endRow >= row - rows) {
				endRow += rows;
			} else if(endRow > row) {
				endRow = row;
			}
		} else if (rows > 0) {
			// On insert, coordinates at or after row move down by the count.
			if (startRow >= row) {
				startRow += rows;
			}
			if (endRow >= row) {
				endRow += rows;
			}
			changed = overlaps(startRow, startCol, endRow, endCol, row, col, row + rows, endCol);
		}
		// Columns follow the same delete and insert rules as rows above.
		if (cols < 0) {
			if (startCol >= col && endCol < col - cols) {
				return new CellRange(startRow, startCol, endRow, endCol, this.flags | 0x10);
			}
			changed = overlaps(startRow, startCol, endRow, endCol, row, col, endRow, col - cols);
			if (startCol >= col - cols) {
				startCol += cols;
			} else if(startCol > col) {
				startCol = col;
			}
			if (endCol >= col - cols) {
				endCol += cols;
			} else if(endCol > col) {
				endCol = col;
			}
		} else if (cols > 0) {
			if (startCol >= col) {
				startCol += cols;
			}
			if (endCol >= col) {
				endCol += cols;
			}
			changed = overlaps(startRow, startCol, endRow, endCol, row, col, endRow, col + cols);
		}
		// Any coordinate change also forces a new object, even when the overlap test said no.
		changed = changed || startRow != this.startRow || startCol != this.startCol || endRow != this.endRow || endCol != this.endCol;

		return changed ? new CellRange(startRow, startCol, endRow, endCol, this.flags) : this;
	}

	/**
	 * Tests whether the larger start is below the smaller end on both axes. Spans 1–3 and 2–5
	 * overlap (2<3), but 1–2 and 2–5 do not (2<2 is false).
	 */
	public static final boolean overlaps(int x1, int y1, int toX1, int toY1, int x2, int y2, int toX2, int toY2) {
		return (x1 > x2 ? x1 : x2) < (toX1 < toX2 ? toX1 : toX2)
			&& (y1 > y2 ? y1 : y2) < (toY1 < toY2 ? toY1 : toY2);
	}
}
