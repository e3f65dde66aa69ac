import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Spreadsheet and spreadsheet-related data are represented by this class. Don't confuse this with the
 * spreadsheet GUI component, which is GridScreen.
 */
public final class Spreadsheet extends Expr {
  // ---- data:
  public boolean dirty = false;

  public Hashtable cells;   // (key is cell position) -> Cell
  public Hashtable rowHeights;   // key is row, values are CellReferences
  public Hashtable columnWidths; // key is column, values are CellReferences

  public Hashtable changedCells; // cells changed since the last recalculation
  public Vector ranges;          // remembers ranges used in formulas: these can cause dependencies to the neighbour
                                 // cells

  public int[] defaultSizes = { 384, 64 };
  public int columnCount;
  public int rowCount;
  public String title = "untitled";

  public Hashtable pending; // cells to be evaluated during recalculate
  public Hashtable visiting; // cells being evaluated during recalculate

  public Spreadsheet() {
    columnCount = 8;
    rowCount = 32;

    // These defaults are kept when a loaded call has no column and row count part, see fromList.
    initTables();
  }

  public int getType() {
    return 15;
  }

  /**
   * Seven parts: the function at index 0, then title, column widths, row heights, cells, default
   * sizes and the column and row counts as the saved call's arguments.
   */
  public int size() {
    return 7;
  }

  /**
   * The argument order here must match what fromList reads: title first, then column widths,
   * row heights, cells, default sizes, and the column and row counts.
   */
  public Expr getPart(int index) {
    Expr result = null;
    switch (index) {
      case 0:
        result = CoreLibrary.INSTANCE.functions[17];
        break;
      case 1:
        result = new QuotedText(title);
        break;
      case 2:
        result = new ListValue(columnWidths);
        break;
      case 3:
        result = new ListValue(rowHeights);
        break;
      case 4:
        result = new ListValue(cells);
        break;
      case 5:
        result = new ListValue(new Expr[] {
            new IntValue(defaultSizes[0]),
            new IntValue(defaultSizes[1])});
        break;
      case 6:
        result = new ListValue(new Expr[] {
            new IntValue(columnCount),
            new IntValue(rowCount)});
        break;
      default:
        result = super.getPart(index);
    }
    return result;
  }

  // ***** tables/lists

  /**
   * creates empty cell, row, column and range tables
   */
  public void initTables() {
    cells        = new Hashtable();
    changedCells = new Hashtable();
    rowHeights   = new Hashtable();
    columnWidths = new Hashtable();
    ranges       = new Vector();
  }

  public final boolean isBlank(int x, int y) {
    return getCell(x, y).isEmpty();
  }

  /**
   * Sums the first columnsOrRows entries of rowHeights (dim 1) or columnWidths (other dims),
   * using the default size for entries not stored. With nothing stored, dim 1 and a count of 3
   * give 3 * 64 = 192.
   */
  public int totalSize(int dim, int columnsOrRows) {
    int result = 0;
    Hashtable source = (dim==1) ? rowHeights : columnWidths;
    int defaultSize = defaultSizes[dim];

    for (int i = 0; i < columnsOrRows; i++) {
      CellReference ref = (CellReference) source.get(new Integer(i));
      if (ref != null) {
        result += ref.size;
      }
      else {
        result += defaultSize;
      }
    }
    return result;
  }

  /**
   * makes new range for certain cell, or does nothing if that range already exists.
   */
  private void addRange(int top, int left, int bottom, int right, int cellX, int cellY) {
    final int size = ranges.size();
    for (int i = size-1; i >= 0; i--) {
      RangeBounds b = (RangeBounds) ranges.elementAt(i);
      if (b.top == top && b.left == left && b.bottom == bottom && b.right == right
          && b.cellRow == cellX && b.cellCol == cellY) {
        return;
      }
    }
    ranges.addElement(new RangeBounds(top, left, bottom, right, cellX, cellY));
  }

  /**
   * Removes every range registered by the formula at (x, y) and the cell itself. It records the
   * cell in changedCells so cells whose ranges cover this position get recalculated. Returns a new
   * empty cell if none was stored.
   */
  public Cell clearCell(int x, int y) {
    for (int i = ranges.size()-1; i >= 0; i--) {
      RangeBounds b = (RangeBounds) ranges.elementAt(i);
      if (b.cellRow == x && b.cellCol == y) {
        ranges.removeElementAt(i);
      }
    }
    Cell old = getCell(x, y);
    cells.remove(old);

    changedCells.put(old, old);
    return old;
  }

  public void setCellFormula(int x, int y, String f) throws ParseException, LispException {
    Expr parsed = rebaseRefs(Expr.parse(f), x, y);
    Cell old = getCell(x, y);
    // The new cell keeps the flags of the old one.
    setCell(new Cell(x, y, parsed, old.flags));
  }

  public void setCell(Cell c) {
    // This must run before collectRanges. clearCell drops every range owned by this position, so
    // it would drop the new ones too.
    clearCell(c.row, c.col); // removes the ranges previously registered for this cell

    // A NIL expression leaves the position absent from cells; the sheet is still marked dirty.
    if (c.expr != NIL) {
      collectRanges(c.expr, c.row, c.col);
      cells.put(c, c);
      changedCells.put(c, c);
    }
    dirty = true;
  }

  public void setCellText(int x, int y, String sOrFormula) throws IllegalAddressException, LispException {
    Expr parsed;
    // Empty text clears the cell through setCell.
    if (sOrFormula.length() == 0) {
      parsed = NIL;
    }
    else {
      parsed = CellParser.instance.parseCellText(sOrFormula);
      parsed = rebaseRefs(parsed, x, y);
    }
    Cell old = getCell(x, y);
    setCell(new Cell(x, y, parsed, old.flags));
  }

  /**
   * Walks a parsed formula. Calls of functions[19] and [34] become typed values, and a
   * functions[79] call becomes a ListValue of its rebased arguments without the function. Other
   * calls are rebuilt only when an argument changed, and anything else comes back unchanged.
   */
  public static Expr rebaseRefs(Expr e, int x, int y) throws LispException {
    if (e.getType() == CALL) {
      ApplyNode line = (ApplyNode) e;
      // range and date nodes are turned into their typed values
      if (line.function == CoreLibrary.INSTANCE.functions[19]
          || line.function == CoreLibrary.INSTANCE.functions[34]) {
        return typedValue(line);
      }
      int size = line.size();
      if (line.function == CoreLibrary.INSTANCE.functions[79]) {
        int newSize = size-1;
        Expr[] newLine = new Expr[newSize];
        for (int i = 1; i < size; i++) {
          newLine[i-1] = rebaseRefs(line.argument(i), x, y);
        }
        return new ListValue(newLine);
      }
      else {
        Expr[] newLine = new Expr[size];
        newLine[0] = line.function;
        boolean changed = false;
        for (int i = 1; i < size; i++) {
          Expr arg = line.argument(i);
          newLine[i] = rebaseRefs(arg, x, y);
          // Identity comparison: unchanged subtrees come back as the same object, so an unchanged
          // call is returned as is.
          if (arg != newLine[i]) {
            changed = true;
          }
        }
        if (changed) {
          return makeList(newLine);
        }
      }
    }
    return e;
  }

  /**
   * Registers every CellRange inside the formula as owned by (cellX, cellY); ranges with flag 0x10
   * set are not registered. Recurses into call arguments after the function and into list items.
   */
  public void collectRanges(Expr e, int cellX, int cellY) {
    if (e instanceof CellRange) {
      CellRange r = (CellRange) e;
      if ((r.flags&0x10) == 0) {
        addRange(r.startRow, r.startCol, r.endRow, r.endCol, cellX, cellY);
      }
    }
    else {
      if (e instanceof ApplyNode) {
        ApplyNode line = (ApplyNode) e;
        final int size = line.size();
        for (int i = 1; i < size; i++) {
          collectRanges(line.argument(i), cellX, cellY);
        }
      }
      if (e instanceof ListValue) {
        ListValue a = (ListValue) e;
        final int size = a.items.length;
        for (int i = 0; i < size; i++) {
          collectRanges(a.items[i], cellX, cellY);
        }
      }
    }
  }

  /**
   * Recalculates the changed cells and the cells depending on them through ranges, in order of depth.
   *
   * @param scr used to repaint recalculated cells; can be null
   */
  public void recalculate(GridScreen scr) throws CircularReferenceException {
    // Two passes: evalCell first gives every changed cell and its dependents a depth, then cells
    // are evaluated depth by depth, so a formula runs after the cells its ranges cover.
    pending = newTable(changedCells.size());
    visiting = new Hashtable(10);

    Enumeration enumeration;
    // The enumeration is fetched anew each round because evalCell removes cells from changedCells;
    // the loop ends when that table is empty.
    while ((enumeration = changedCells.elements()).hasMoreElements()) {
      Cell c = (Cell) enumeration.nextElement();
      evalCell(c, 0);
    }
    visiting = null;

    int currentDepth = 0;
    // Each pass evaluates and removes the entries at currentDepth; the depth keeps rising until
    // pending is empty.
    while (pending.size() > 0) {
      enumeration = pending.elements();
      while (enumeration.hasMoreElements()) {
        PendingCell entry = (PendingCell) enumeration.nextElement();
        if (entry.depth == currentDepth) {
          // If evaluation throws, the cell gets NULL_ERROR and is still removed from pending, so
          // the loop ends.
          Expr value = ErrorValue.NULL_ERROR;
          log("recalculating cell: " + entry.cell.toString());
          try {
            value = entry.cell.expr.evaluate();
          }
          catch (LispException e) {
            log("error while recalculating cells: " + e.getMessage());
          }
          log("new value: " + value.toString());

          entry.cell.value = value;
          pending.remove(entry.cell);

          if (scr != null) {
            scr.repaintCell(entry.cell.row, entry.cell.col);
          }
        }
      }
      ++currentDepth;
    }
    pending = null;
  }

  /**
   * Schedules the cell for recalculation at the given depth, together with all cells whose ranges contain it.
   * Throws if the cell is reached again while its dependents are being visited.
   */
  public void evalCell(Cell cell, int depth) throws CircularReferenceException {
    if (visiting.containsKey(cell)) {
      throw new CircularReferenceException();
    }
    visiting.put(cell, cell);

    // Removing the cell here keeps recalculate from starting it again at depth 0 once it was
    // reached as a dependent.
    changedCells.remove(cell);
    PendingCell entry = (PendingCell) pending.get(cell);
    // The larger depth wins. If A lies in the ranges of B and C, and C in a range of B, then B
    // gets depth 1 via A and depth 2 via C, so it runs after C.
    if (entry == null || entry.depth < depth) { // skip if already present at higher depth
      entry = new PendingCell(cell, depth);
      pending.put(cell, entry);

      // search the ranges list to find if there is one that has this cell between its bounds,
      // in which case evaluate that range
      for (int i = ranges.size()-1; i >= 0; i--) {
        RangeBounds b = (RangeBounds) ranges.elementAt(i);
        if (cell.row >= b.top && cell.row <= b.bottom && cell.col >= b.left && cell.col <= b.right) {
          // Ranges are stored with the position of the formula that uses them, so this schedules
          // that formula one level deeper.
          evalCell(getCell(b.cellRow, b.cellCol), depth+1);
        }
      }
    }

    // Only the current chain stays in visiting, so a cell reached through two separate paths is
    // not taken for a cycle.
    visiting.remove(cell);
  }

  // **************************   editing

  /**
   * renumber all cells at rows x or columns y or later by numRows / numColumns.
   * Also shifts the formulas that reference those cells and removes cells shifted out of range.
   */
  public void shiftCells(int x, int y, int numRows, int numColumns) {
    // A new table, as the positions of the stored cells change.
    Hashtable newCells = newTable(cells.size());
    // Ranges are rebuilt from the shifted formulas below, and changedCells then holds only cells
    // whose formula changed.
    ranges.removeAllElements();
    changedCells.clear();

    Enumeration enumeration = cells.elements();
    while (enumeration.hasMoreElements()) { // for each cell
      Cell c = (Cell) enumeration.nextElement();
      boolean removeThis = false;

      // A negative count deletes. With x = 3 and numRows = -2, cells with row 3 or 4 are
      // dropped and row 5 becomes row 3. The same holds for col, y and numColumns.
      if (c.row >= x) {
        if (numRows < 0 && c.row+numRows < x) {
          removeThis = true; // cell lies in the removed part
        }
        else {
          c.row += numRows;
        }
      }
      if (c.col >= y) {
        if (numColumns < 0 && c.col+numColumns < y) {
          removeThis = true;
        }
        else {
          c.col += numColumns;
        }
      }

      if (!removeThis) {
        Expr newExp = c.expr.shifted(x, y, numRows, numColumns);
        if (c.expr != newExp) {
          c.expr = newExp;
          changedCells.put(c, c);
        }
        newCells.put(c, c);
        collectRanges(c.expr, c.row, c.col);
      }
    }
    cells = newCells;

    Hashtable[] tables = new Hashtable[] { rowHeights, columnWidths };
    for (int tcount = 0; tcount < 2; tcount++) { // heights shift by x/numRows, widths by y/numColumns
      Hashtable t = tables[tcount];
      int start = (tcount == 0) ? x : y;
      int delta = (tcount == 0) ? numRows : numColumns;
      // The reference is its own key, so the table is filled anew from a copy: moving entries in
      // place would meet them again or overwrite a neighbour.
      Expr[] refs = new ListValue(t).items;
      t.clear();
      for (int i = 0; i < refs.length; i++) {
        CellReference ref = (CellReference) refs[i];
        if (delta > 0 && ref.index >= start) {
          ref.index += delta;
        }
        else if (delta < 0) {
          if (ref.index >= start-delta) {
            ref.index += delta;
          }
          else if (ref.index >= start) {
            continue; // in the removed part
          }
        }
        t.put(ref, ref);
      }
    }
  }

  /**
   * Writes the cell's expression, moved by (dx, dy), to (x + dx, y + dy) with the old
   * flags. The source cell is left as it is, and zero offsets do nothing.
   */
  public void moveCell(int x, int y, int dx, int dy) {
    if (dx == 0 && dy == 0) {
      return;
    }

    int newx = x + dx;
    int newy = y + dy;

    Cell old = getCell(x, y);
    Expr newExp = old.expr.moved(dx, dy);
    setCell(new Cell(newx, newy, newExp, old.flags));
  }

  /**
   * Returns the cell at specified position.
   * Don't use the value from the Cell object after possible successive
   * state changes to the spreadsheet -- fetch it with getCell() again.<p>
   *
   * Never returns null, it returns a new Cell with an empty expression
   * if there is no such cell in the spreadsheet.
   */
  public Cell getCell(int x, int y) {
    // Positions are packed as x << 16 | y, e.g. (2, 5) gives 131077; y must stay within 0..65535
    // for positions to map to distinct keys.
    Cell c = (Cell) cells.get(new Integer(x << 16 | y));
    if (c == null) {
      c = new Cell(x, y, NIL, 0);
    }
    return c;
  }

  /**
   * @return the last evaluated value for that cell
   */
  public Expr getValue(int x, int y) {
    return getCell(x, y).value;
  }

  /**
   * if no information exists for the specified column or row, a reference with the default size is returned.
   */
  public CellReference getSize(int dim, int columnsOrRow) {
    // dim 1 reads rowHeights and any other value reads columnWidths, as in totalSize.
    CellReference result = (CellReference)
     (dim == 1 ? rowHeights : columnWidths)
     .get(new Integer(columnsOrRow));
    if (result == null) {
      result = new CellReference(columnsOrRow, defaultSizes[dim]);
    }
    return result;
  }

  // **************************   spreadsheet record store

  public void saveToStore(String recordStoreName) throws RecordStoreException {
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    byte[] bytes = null;
    String output = toString();

    // compose byte array and store it in record store:
    try {
      baos = new ByteArrayOutputStream(output.length());
      dos = new DataOutputStream(baos);
      try {
        dos.writeUTF(output);
      }
      catch (java.io.IOException e) {
        throw new RecordStoreException("writeUTF() error");
      }
    }
    finally {
      if (dos != null) {
        try {
          dos.flush();
          dos.close();
        }
        catch (IOException e) {
          Expr.log("exception when closing DataOutputStream");
        }
        dos = null;
      }
      if (baos != null) {
        try {
          baos.flush();
          // Taken after dos was flushed and closed, so the array holds the complete record.
          bytes = baos.toByteArray();
          baos.close();
        }
        catch (IOException e) {
          Expr.log("exception when closing ByteArrayOutputStream");
        }
        baos = null;
      }
    }

    // delete the record store and then open it again and save the data
    try {
      // Deleting first leaves the new store with a single record, which loadFromStore reads as
      // record 1. A missing store is ignored.
      RecordStore.deleteRecordStore(recordStoreName);
    }
    catch (RecordStoreException e) {
    }
    RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);

    try {
      rs.addRecord(bytes, 0, bytes.length);
    }
    finally {
      if (rs != null) {
        rs.closeRecordStore();
        rs = null;
      }
    }
  }

  public static Spreadsheet loadFromStore(String recordStoreName) throws RecordStoreException, ParseException,
   LispException {
    RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);

    byte[] records;
    try {
      records = rs.getRecord(1); // first and only record
    }
    finally {
      if (rs != null) {
        rs.closeRecordStore();
        rs = null;
      }
    }

    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    String output = null;
    try {
      bais = new ByteArrayInputStream(records);
      dis = new DataInputStream(bais);
      try {
        output = dis.readUTF();
      }
      catch (java.io.IOException e) {
        throw new RecordStoreException("readUTF() error");
      }
    }
    finally {
      if (dis != null) {
        try {
          dis.close();
        }
        catch (IOException e) {
        }
      }
      if (bais != null) {
        try {
          bais.close();
        }
        catch (IOException e) {
        }
      }
    }

    // PARSE SPREADSHEET:
    ApplyNode sp = (ApplyNode) Expr.parse(output);
    // The stored text must parse to a call whose arguments follow getPart's order.
    return Spreadsheet.fromList(sp);
  }

  /**
   * Uses RecordStore's deleteRecordStore() function
   */
  public static void deleteStore(String recordStoreName) throws RecordStoreException {
    RecordStore.deleteRecordStore(recordStoreName);
  }

  public static ListValue listStores() {
     String[] stores = RecordStore.listRecordStores();
     // A null result counts as no stores.
     int size = (stores == null) ? 0 : stores.length;
     Expr[] array = new Expr[size];
     for (int i = 0; i < size; i++) {
       array[i] = new QuotedText(stores[i]);
     }
     return new ListValue(array);
   }

  /**
   * Cells go through setCell so their ranges are registered and they are marked changed. Default
   * sizes and number format are optional and keep the constructor values when absent.
   */
  public static Spreadsheet fromList(ApplyNode sp) throws LispException {
    Spreadsheet result = new Spreadsheet();
    result.title = ((TextNode) sp.firstArgument()).text();
    result.columnWidths = ((ListValue) sp.evaluateSecond()).toTable();
    result.rowHeights   = ((ListValue) sp.evaluateThird()).toTable();

    Hashtable table = ((ListValue) sp.evaluateArg(4)).toTable();
    Enumeration enumeration = table.elements();
    while (enumeration.hasMoreElements()) {
      Cell c = (Cell) enumeration.nextElement();
      result.setCell(c);
    }
    final int size = sp.size();
    if (size > 5) {
      ListValue defaultSizes = sp.tableArg(5);
      result.defaultSizes[0] = defaultSizes.shortAt(0);
      result.defaultSizes[1] = defaultSizes.shortAt(1);
    }
    if (size > 6) {
      ListValue counts = sp.tableArg(6);
      result.columnCount = counts.shortAt(0);
      result.rowCount = counts.shortAt(1);
    }
    // setCell marked the sheet dirty; a freshly loaded sheet counts as unchanged.
    result.dirty = false;

    return result;
  }
}
