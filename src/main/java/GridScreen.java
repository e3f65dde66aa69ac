/*
 * Drives a spreadsheet view on a MIDP canvas: it lays out, scrolls and paints a grid of cells from
 * a Spreadsheet, and turns keys and commands into actions queued on the LispTask worker. start
 * must run once before painting or key handling; it measures the font, creates the sheet,
 * publishes the instance in current and queues the startup property. Cell sizes count in
 * sixty-fourths of a base unit and are scaled to pixels by cellSize and cellPosition. scrollX/endX
 * and scrollY/endY hold the visible span in sheet pixels, which the screen position methods
 * subtract.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GridScreen extends Expr implements CommandListener {
  /**
   * Set by start; the static showScreen and showCanvas switch the display through it.
   */
  public static GridScreen current;
  public MIDlet midlet;
  public Canvas canvas;

  /**
   * Visible span of the cell area in sheet pixels, scrollX to endX and scrollY to endY; the scroll
   * helpers keep end minus scroll equal to the view size.
   */
  public int scrollX, scrollY, endX, endY;
  public int selectedColumn, selectedRow;

  /**
   * Highlighted range, inclusive; resetScroll sets the minimums to 1000 and the maximums to -1, so
   * no cell falls inside.
   */
  public int minColumn, maxColumn, minRow, maxRow;

  public int charWidth, lineHeight;
  public int headerWidth, headerHeight;
  public int canvasWidth, canvasHeight;

  /**
   * Pixels per 64 size units, columns at index 0 and rows at index 1, set in start from the font.
   */
  public int cellSizes[] = new int[2];
  public int clipX, clipY;
  public int clipWidth, clipHeight;

  public int textColor = 0x000000;
  public int foregroundColor = 0x000000;
  public int background = 0xffffff;
  public int gridColor = 0x000000;
  public int selectedBackground = 0x000000;
  public int selectedGridColor = 0xffffff;
  public int selectedTextColor = 0xffffff;
  public int headerBackground = 0xffffff;
  public Display display;
  public Spreadsheet sheet;
  public Font font = Font.getDefaultFont ();

  /**
   * Key that toggles prefix mode, in which keys gather in keyBuffer, up to its ten entries, and
   * are matched as one sequence.
   */
  public int prefixKey = Canvas.KEY_POUND;
  public final short keyBuffer[] = new short[10];
  public int prefixCount;
  public boolean started = false;

  public String numberInput;
  /**
   * Binding mode passed to Bindings.lookup; the header shows numberInput in mode 2 and the
   * selected cell's name and contents in mode 4.
   */
  public int mode;
  public boolean prefixMode;

  /**
   * Also clears numberInput, so each mode change starts with empty numeric input.
   */
  public void setMode (int mode) {
    this.mode = mode;
    this.numberInput = "";
  }

  /**
   * The canvas size is read once here, so later size changes are not picked up; the started flag
   * turns repeat calls into no-ops.
   */
  public void start () {
    if (started) {
      return;
    }

    started = true;

    // One column unit is the width of '#' and one row unit the font height; the row header is two
    // such characters wide.
    cellSizes[0] = charWidth = font.charWidth ('#');
    cellSizes[1] = lineHeight = font.getHeight ();
    canvasWidth = canvas.getWidth ();
    canvasHeight = canvas.getHeight ();
    headerWidth = charWidth * 2;
    headerHeight = lineHeight;
    setMode (1);

    // Published before the rest of the setup so showScreen and showCanvas can find this instance.
    GridScreen.current = this;

    Registry.instance.initialize ();

    // Cellリストの初期化
    display = Display.getDisplay (midlet);
    display.setCurrent (canvas);
    // The sheet must exist before resetScroll, which measures its columns and rows.
    sheet = new Spreadsheet ();
    resetScroll ();

    // The startup property is parsed into a list of expressions; a failure, a failed cast
    // included, is only logged, leaving al null so nothing is queued.
    String startup = midlet.getAppProperty ("startup");
    ListValue al = null;

    if (startup != null) {
      try {
        Expr.log ("evaluating " + startup);
        Runtime.getRuntime().gc ();
        al = (ListValue) Expr.parseAll (startup);
      }
      catch (Exception e) {
        Expr.log ("exception when processing startapp:");
        Expr.log (e.getMessage ());
        e.printStackTrace ();
      }
    }

    // 初期化

    LispTask.instance = new LispTask ();
    // The worker is started before the startup list is queued to it.
    LispTask.instance.start ();

    if (al != null) {
      LispTask.instance.enqueue (al);
    }
  }

  public void onHidden () {
  }

  public static int generation = 1;

  public final static Vector logLines = new Vector (30);

  /**
   * Keeps the 30 most recent lines: at 30 the oldest is dropped before appending, and null is
   * stored as <null>.
   */
  public final static void addLogLine (String s) {
    if (s == null) {
      s = "<null>";
    }

    if (logLines.size () >= 30) {
      logLines.removeElementAt (0);
    }

    logLines.addElement (s);
  }

  public GridScreen (MIDlet midlet, Canvas canvas) {
    this.midlet = midlet;
    this.canvas = canvas;
  }

  public void stopWorker () {
    LispTask.instance.stop = true;
  }

  /**
   * Three paths: the prefix key toggles prefix mode, keys in prefix mode accumulate and are
   * matched as a sequence, and other keys select a binding by mode, game action and key code.
   * Matched actions are queued to the worker, not run here.
   */
  public void handleKey (int key) {
    if (key == prefixKey) {
      prefixMode = !prefixMode;
      prefixCount = 0;
      repaintHeader ();
      return;
    }

    if (prefixMode) {
      // Each toggle resets prefixCount and prefix mode ends at ten keys, so the index stays inside
      // keyBuffer.
      keyBuffer[prefixCount++] = (short) key;
      Binding b = Bindings.lookup (keyBuffer, prefixCount);

      if (b != null) {
        prefixMode = false;
        LispTask.instance.enqueue (b.action);
      }
      else if (prefixCount == keyBuffer.length) {
        // No longer sequence fits the buffer, so none can match.
        prefixMode = false;
      }

      repaintHeader ();
      return;
    }

    int action = canvas.getGameAction (key);
    Binding b = Bindings.lookup (mode, action, key);

    if (b != null) {
      LispTask.instance.enqueue (b.action);
    }
    else {
      log ("unbinded keycode received, action=" + action + " key=" + key);
    }
  }

  public void commandAction (Command command, Displayable disp) {
    Binding b = Bindings.lookup (command);

    if (b != null) {
      LispTask.instance.enqueue (b.action);
    }
    else {
      log ("unbinded command received");
    }
  }

  /**
   * Moves the view so column shows: type 1 puts its left edge at the view's left, type -1 puts its
   * right edge at the view's right. The result is then clamped to the sheet: with a 100 px view
   * and the column ending at 40, endX is 40 and scrollX -60, which becomes 0 with endX 100.
   */
  private void scrollHorizontally (int column, int type) {
    int viewWidth = canvasWidth - headerWidth;

    selectedColumn = column;

    if (type == 1) {
      // 最初からcolumnが表示される
      scrollX = cellPosition (0, column);
      endX = scrollX + viewWidth;
    }
    else if (type == -1) {
      // 最後にcolumnが表示される
      endX = cellPosition (0, column + 1);
      scrollX = endX - viewWidth;
    }

    if (scrollX < 0) {
      scrollX = 0;
      endX = viewWidth;
    }
    else {
      // Total width of all sheet.columnCount columns.
      int maxX = cellPosition (0, sheet.columnCount);

      // Pins the view to the sheet's right end only when the sheet is wider than the view.
      if (endX > maxX && maxX > viewWidth) {
        endX = maxX;
        scrollX = endX - viewWidth;
      }
    }
  }

  /**
   * Vertical counterpart of scrollHorizontally, using row heights and the area below the column
   * header.
   */
  private void scrollVertically (int row, int type) {
    int viewHeight = canvasHeight - headerHeight;

    selectedRow = row;

    if (type == 1) {
      // 最初からrowが表示される
      scrollY = cellPosition (1, row);
      endY = scrollY + viewHeight;
    }
    else if (type == -1) {
      // 最後にrowが表示される
      endY = cellPosition (1, row + 1);
      scrollY = endY - viewHeight;
    }

    if (scrollY < 0) {
      scrollY = 0;
      endY = viewHeight;
    }
    else {
      // Total height of all sheet.rowCount rows.
      int maxY = cellPosition (1, sheet.rowCount);

      if (endY > maxY && maxY > viewHeight) {
        endY = maxY;
        scrollY = endY - viewHeight;
      }
    }
  }

  /**
   * Repaints just the cell's screen rectangle; paintGrid narrows its work to that clip.
   */
  public void repaintCell (int row, int column) {
    canvas.repaint (columnScreenX (column), rowScreenY (row), cellSize (0, column), cellSize (1, row));
  }

  public void repaint () {
    canvas.repaint ();
  }

  /**
   * Repaints the top strip, where prefix keys, numeric input or the selected cell are shown.
   */
  public void repaintHeader () {
    canvas.repaint (0, 0, canvasWidth, headerHeight);
  }

  /**
   * Returns 0 when px already is the selected column, 1 when only the selection moved, and 2 when
   * the view scrolled too. The check runs before wrapping; after it, with 26 columns, -1 becomes
   * 25 and 26 becomes 0.
   */
  public int selectColumn (int px) {
    // スクロールした場合に2を返す
    if (selectedColumn == px) {
      return 0;
    }

    int scroll = 0;
    int ox = 0;
    int columnCount = sheet.columnCount;
    px = (px + columnCount) % columnCount;

    int x = cellPosition (0, px);

    // A column left of the view scrolls it to the left edge; one reaching endX scrolls it to the
    // right edge.
    if (x < scrollX) {
      ox = -1;
      scroll = 1;
    }
    else if (x + cellSize (0, px + 1) >= endX) {
      ox = 1;
      scroll = 1;
    }

    if (scroll != 0) {
      scrollHorizontally (px, ox);
      return 2;
    }

    selectedColumn = px;
    return 1;
  }

  /**
   * Same as selectColumn for rows, wrapping with sheet.rowCount.
   */
  public int selectRow (int px) {
    // スクロールした場合に2を返す
    if (selectedRow == px) {
      return 0;
    }

    int oy = 0;
    int rowCount = sheet.rowCount;
    int scroll = 0;
    px = (px + rowCount) % rowCount;

    int y = cellPosition (1, px);

    if (y < scrollY) {
      scroll = 1;
      oy = -1;
    }
    else if (y + cellSize (1, px + 1) >= endY) {
      oy = 1;
      scroll = 1;
    }

    if (scroll != 0) {
      scrollVertically (px, oy);
      return 2;
    }

    selectedRow = px;
    return 1;
  }

  /**
   * Paints one cell clipped to its rectangle: background, then text, then its right and bottom
   * lines. The clip is narrowed with clipRect, so callers reset it between cells.
   */
  public void drawCell (Graphics g, int row, int column, boolean selected) {
    int x = columnScreenX (column);
    int y = rowScreenY (row);
    int width = cellSize (0, column);
    int height = cellSize (1, row);

    // 境界線
    int endX = x + width;
    // These local endX and endY are the cell's right and bottom edges and hide the scroll fields
    // of the same names in this method.
    int endY = y + height;

    boolean drawBorder = true;

    g.clipRect (x, y, width, height);

    // 背景
    g.setColor (selected ? selectedBackground : background);
    g.fillRect (x, y, width, height);

    // Cellを探す
    Cell cell = cellAt (row, column);
    Expr value = cell.expr;

    // An empty cell whose low two flag bits are clear may show text spilling from the left; the
    // loop walks left, adding widths into sx, until it meets a non-empty cell.
    if (value == Expr.NIL && (cell.flags & 3) == 0) {
      // 左の空でないセルを探す
      int sx = 0;

      for (int j = column - 1; j >= 0; j--) {
        sx += cellSize (0, j);
        Cell left = cellAt (row, j);

        if (left.expr != Expr.NIL) {
          // 空でないセル
          if (left.expr.getType () == Expr.TEXT) {
            String text = left.text ();
            int wd = font.stringWidth (text) + 3;

            // Text spills here when its width plus 3 px exceeds sx. Example: width 50 gives wd 53,
            // and a 30 px left neighbour gives sx 30, so the text is drawn from the neighbour's
            // left edge and its remainder shows in this cell.
            if (wd > sx) {
              // 左の文字をはみ出してきている
              g.setColor (selected ? selectedTextColor : textColor);
              g.drawString (text, x + 1 - sx, y + 1, Graphics.TOP | Graphics.LEFT);

              // 右の空欄をみる
              if (sheet.isBlank (row, column + 1) && wd > sx + width) {
                // 渡る必要がある
                drawBorder = false;
              }
            }
          }

          // Only the nearest non-empty cell to the left counts; text from further left never
          // reaches past it.
          break;
        }
      }
    }
    else {
      g.setColor (selected ? selectedTextColor : textColor);
      String text = cell.text ();
      int wd = font.stringWidth (text);

      // Text is left-aligned and may spill right, so the right border is dropped when the next
      // cell is blank and the text is wider than this cell.
      if (value.getType () == Expr.TEXT) {
        // 文字表示
        g.drawString (text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

        // 右の空欄をみる
        if (sheet.isBlank (row, column + 1) && wd + 3 > width) {
          drawBorder = false;
        }
      }
      else {
        // Other values are right-aligned and never spill; one too wide for the cell is shown as #
        // marks instead.
        if (wd + 3 > width) {
          // 右にはみ出る
          text = "#######";
        }

        g.drawString (text, endX - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
      }
    }

    // 境界線
    g.setColor (selected ? selectedGridColor : gridColor);

    if (drawBorder) {
      g.drawLine (endX - 1, y, endX - 1, endY - 2);
    }


    // The selected cell's bottom line stops one pixel short of the right edge.
    if (selected) {
      // 選択枠
      g.drawLine (x, endY - 1, endX - 2, endY - 1);
    }
    else {
      // 横線
      g.drawLine (x, endY - 1, endX - 1, endY - 1);
    }
  }

  /**
   * Until start creates the sheet, only a wait message is drawn. Otherwise the clip decides what
   * is redrawn: the column header strip, the row header strip and the cells, each only if it meets
   * the clip.
   */
  public void paintGrid (Graphics g) {
    if (sheet == null) {
      g.drawString ("please wait", canvasWidth / 2, canvasHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
      return;
    }

    clipX = g.getClipX ();
    clipY = g.getClipY ();
    clipWidth = g.getClipWidth ();
    clipHeight = g.getClipHeight ();

    // 背景
    g.setColor (background);
    g.fillRect (0, 0, canvasWidth, canvasHeight);

    // 画面
    g.setFont (font);

    // カラムヘッダ
    boolean headerInClip = CellRange.overlaps (clipX, clipY, clipX + clipWidth, clipY + clipHeight, headerWidth, 0, canvasWidth - 1, headerHeight - 1);

    int startColumn = -1;
    // Stays the last column when the repaint span reaches the sheet's end.
    int endColumn = sheet.columnCount - 1;

    {
      // Turns the clip's horizontal span into sheet pixels by removing the header width and adding
      // scrollX; a clip touching the header uses the whole span from scrollX. Example: scrollX 40,
      // header 16 and a clip from x 66, 20 wide, give start 89 and end 109.
      int start = scrollX + (clipX - headerWidth) - 1;
      int end = start + clipWidth;

      if (headerInClip) {
        start = scrollX;
      }

      // Finds the first and last columns meeting the repaint span by accumulating widths.
      for (int i = 0, x = 0; i < sheet.columnCount; i++) {
        if (x >= end) {
          endColumn = i - 1;
          break;
        }

        int width = cellSize (0, i);

        // x is the column's left edge in sheet pixels; the first column whose right edge passes
        // start is the first to draw.
        if (startColumn == -1 && (x >= start || x + width > start)) {
          startColumn = i;
        }

        x += width;
      }

      if (headerInClip) {
        g.setColor (headerBackground);
        g.fillRect (headerWidth, 0, canvasWidth - 1, headerHeight - 1);

        // 枠線
        g.setColor (gridColor);
        g.drawLine (headerWidth, headerHeight, canvasWidth, headerHeight);
        g.setColor (foregroundColor);

        // By priority, the strip shows the pending prefix keys, the numeric input of mode 2, the
        // selected cell of mode 4, or else the column labels.
        if (prefixMode) {
          StringBuffer b = new StringBuffer ("GOLD? ");

          for (int i = 0; i < prefixCount; i++) {
            if (i != 0) {
              b.append ('-');
            }

            b.append (canvas.getKeyName (keyBuffer[i]));
          }

          g.drawString (b.toString (), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else if (mode == 2) {
          g.drawString ("NUM: " + numberInput, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else if (mode == 4) {
          StringBuffer b = new StringBuffer ();
          b.append ('[');
          b.append (CellRange.cellName (selectedRow, selectedColumn, 0));
          b.append ("]: ");
          b.append (cellAt (selectedRow, selectedColumn).expr.toDisplayString ());

          g.drawString (b.toString (), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else {
          // カラムヘッダ
          g.setClip (headerWidth, 0, canvasWidth - headerWidth, headerHeight);
          // Lines start one pixel left of the first visible column so its left grid line shows;
          // each label is centred between two lines.
          int sx = columnScreenX (startColumn) - 1;
          g.setColor (gridColor);
          g.drawLine (sx, 0, sx, headerHeight);

          for (int i = startColumn; i <= endColumn; i++) {
            int ex = sx + cellSize (0, i);
            g.setColor (gridColor);
            g.drawLine (ex, 0, ex, headerHeight);

            // 文字表示
            g.setColor (foregroundColor);
            g.drawString (sheet.getSize (0, i).label (0), (sx + ex) / 2, headerHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            sx = ex;
          }

          // Restores the full-canvas clip narrowed for the header.
          g.setClip (0, 0, canvasWidth, canvasHeight);
        }
      }
    }

    headerInClip = CellRange.overlaps (clipX, clipY, clipX + clipWidth, clipY + clipHeight, 0, headerHeight, headerWidth - 1, canvasHeight - 1);

    // 行ヘッダ
    {
      // Same span search as for columns, done vertically, giving startRow and endRow.
      int start = scrollY + (clipY - headerHeight) - 1;
      int end = start + clipHeight;

      if (headerInClip) {
        start = scrollY;
      }

      int startRow = -1;
      int endRow = sheet.rowCount - 1;

      for (int i = 0, y = 0; i < sheet.rowCount; i++) {
        if (y >= end) {
          endRow = i - 1;
          break;
        }

        int height = cellSize (1, i);

        if (startRow == -1 && (y >= start || y + height > start)) {
          startRow = i;
        }

        y += height;
      }

      if (headerInClip) {
        // 背景
        g.setColor (headerBackground);
        g.fillRect (0, headerHeight, headerWidth - 1, canvasHeight - 1);

        // 境界線
        g.setColor (gridColor);
        g.drawLine (headerWidth, headerHeight, headerWidth, canvasHeight);

        g.setClip (0, headerHeight, headerWidth, canvasHeight - headerHeight);
        int sy = rowScreenY (startRow) - 1;
        g.drawLine (0, sy, headerWidth, sy);

        for (int i = startRow; i <= endRow; i++) {
          int ey = sy + cellSize (1, i);
          g.setColor (gridColor);
          g.drawLine (0, ey, headerWidth, ey);

          // 文字表示
          g.setColor (foregroundColor);
          // Row labels are right-aligned against the header's edge, at the bottom of the row.
          g.drawString (sheet.getSize (1, i).label (1), headerWidth - 1, ey - 1, Graphics.BOTTOM | Graphics.RIGHT);
          sy = ey;
        }

        g.setClip (0, 0, canvasWidth, canvasHeight);
      }

      // セル
      if (CellRange.overlaps (clipX, clipY, clipX + clipWidth, clipY + clipHeight, headerWidth + 1, headerHeight + 1, canvasWidth, canvasHeight)) {
        g.setClip (headerWidth + 1, headerHeight + 1, canvasWidth - headerWidth - 1, canvasHeight - headerHeight - 1);
        for (int row = startRow; row <= endRow; row++) {
          // 列
          for (int col = endColumn; col >= startColumn; col--) {
            boolean selected = row == selectedRow && col == selectedColumn;
            boolean inSelection = col >= minColumn && col <= maxColumn && row >= minRow && row <= maxRow;
            // Reset for each cell because drawCell narrows the clip with clipRect, which
            // intersects with the current clip.
            g.setClip (headerWidth + 1, headerHeight + 1, canvasWidth - headerWidth, canvasHeight - headerHeight);
            // XOR draws the cursor cell unhighlighted inside a highlighted range, so it still
            // stands out.
            drawCell (g, row, col, selected ^ inSelection);
          }
        }
      }
    }
  }

  /**
   * Gives column widths for type 0 and row heights for type 1. Truncates, for example size 100
   * with unit 5 gives 500/64 = 7 px.
   */
  public int cellSize (int type, int cellIndex) {
    return (sheet.getSize (type, cellIndex).size * cellSizes[type] / 64);
  }

  /**
   * Offset of index endIndex, from the sum of all earlier sizes scaled once, so it can exceed the
   * sum of truncated cellSize values: two columns of size 100 with unit 5 give 1000/64 = 15 px,
   * not 7 + 7.
   */
  public int cellPosition (int type, int endIndex) {
    return (sheet.totalSize (type, endIndex) * cellSizes[type] / 64);
  }

  /**
   * Sheet offset minus scrollX, moved past the row header and its 1 px border line.
   */
  public int columnScreenX (int column) {
    return (cellPosition (0, column) - scrollX + headerWidth + 1);
  }

  public int rowScreenY (int row) {
    return (cellPosition (1, row) - scrollY + headerHeight + 1);
  }

  public Cell cellAt (int row, int column) {
    return sheet.getCell (row, column);
  }

  public Expr valueAt (int row, int column) {
    return sheet.getValue (row, column);
  }

  /**
   * Scrolls to the top-left with the first column and row selected and empties the highlighted
   * range. The scroll calls already set the selection to 0, so selectColumn (0) and selectRow (0)
   * return 0 without change.
   */
  public void resetScroll () {
    scrollHorizontally (0, 1);
    scrollVertically (0, 1);
    selectColumn (0);
    selectRow (0);
    minRow = 1000;
    minColumn = 1000;
    maxRow = -1;
    maxColumn = -1;
  }

  /**
   * Requires start to have run, since it sets current.
   */
  public static void showScreen (Displayable disp) {
    GridScreen.current.display.setCurrent (disp);
  }

  public static void showCanvas () {
    GridScreen.current.display.setCurrent (GridScreen.current.canvas);
  }

  public String getProperty (String name) {
    return midlet.getAppProperty (name);
  }
}
