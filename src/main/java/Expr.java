/*
 * Supplies the base lisp node, whose defaults evaluate to itself, ignore moves and shifts, convert
 * only from NIL or to text, and print through the call that toList rebuilds from size and getPart.
 * It also holds a recursive-descent parser over static state: setInput loads the text with '\0'
 * sentinels, nextChar and nextToken skip blanks and comments while counting lines, parseExpr
 * handles quotes, and parseItem reads lists, strings, numbers and symbols. Because that cursor is
 * static, parse and parseAll are synchronized and clear the input when done. Parsed lists become
 * calls through makeExpr and makeList, and typedValue turns constructor calls into typed values.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class of all lisp nodes: numbers, lists, values, texts etc.
 */
public class Expr {
  // ---- type codes, as getType() returns them:
  public static final int LAMBDA = 3;
  /**
   * parseExpr compares getType against CALL and LIST to decide whether a quoted item is accepted.
   */
  public static final int CALL = 4;
  public static final int LIST = 5;
  public static final int BOOL = 6;
  public static final int INT = 7;
  public static final int LONG = 8;
  public static final int NUMBER = 9;
  public static final int TEXT = 10;

  // ---- constants:
  public static final Expr NIL = new Expr();
  /**
   * makeExpr returns this shared instance for every empty item list, so each () parses to the same
   * object.
   */
  public static final ListValue EMPTY_LIST = new ListValue(new Expr[0]);

  // ---- parsing data:
  private static int pos;
  /**
   * Holds the text being parsed followed by two '\0' sentinels, set by setInput; it is null
   * outside parse and parseAll.
   */
  private static char[] input; // input text
  /**
   * Zero-based count of newlines passed so far; ParseException reports line+1.
   */
  public static int line;

  // ---- other methods:

  /** Evaluates this expression. The default implementation returns this node. */
  public Expr evaluate() throws LispException {
    return this;
  }

  /** The default implementation evaluates this expression. */
  public Expr force() throws LispException {
    return evaluate();
  }

  /**
   * returns this expression moved by the given offsets. The default implementation returns this node.
   */
  public Expr moved(int deltaRows, int deltaColumns) {
    return this;
  }

  /**
   * Returns the formula adjusted for inserting or removing rows or columns at row x and column y.
   * 'numRows' and 'numColumns' are the direction and number of steps the references should be shifted.
   * The default implementation returns this node.
   */
  public Expr shifted(int x, int y, int numRows, int numColumns) {
    return this;
  }

  /**
   * Base nodes return 1, which none of the named type codes uses, so convertTo's error message
   * shows 1 for them.
   */
  public int getType() {
    return 1;
  }

  // ---- class methods:

  public static final byte[] toBytes(String s) {
    // Uses the platform default charset, as fromBytes does when decoding.
    if (s == null) {
      throw new IllegalArgumentException();
    }
    return s.getBytes();
  }

  public static final String fromBytes(byte[] a, int off, int len) {
    if (a == null) {
      throw new IllegalArgumentException();
    }
    return new String(a, off, len);
  }

  public static final Hashtable newTable(int size) {
    return new Hashtable(size);
  }

  // ---- other methods:

  /**
   * Converts this expression to another one of specified type. NIL converts to the empty value of
   * the type, any expression converts to text; other conversions throw a LispException.
   */
  public Expr convertTo(int newType) throws LispException {
    // NIL becomes a new NumberValue or LongValue, the shared IntValue.ZERO, or stays NIL for any
    // other type, TEXT included; the TEXT branch below is reached only by non-NIL nodes.
    Expr result;
    if (this == NIL) {
      switch (newType) {
        case NUMBER:
          result = new NumberValue();
          break;
        case LONG:
          result = new LongValue();
          break;
        case INT:
          result = IntValue.ZERO;
          break;
        default:
          result = NIL;
      }
      return result;
    }
    else if (newType == TEXT) {
      return new QuotedText(toString());
    }
    // Example: a LongValue asked for INT falls through to here and throws "cannot convert type 8
    // to 7".
    throw new LispException(
        new StringBuffer()
        .append("cannot convert type ")
        .append(getType())
        .append(" to ")
        .append(newType)
        .toString(),
        this);
  }

  /**
   * Rebuilds this node as a call from its parts: part 0 must be a FunctionValue and parts 1 to
   * size-1 become the arguments. A size of 0, the default, gives null, which appendTo takes as a
   * sign to use its fallback forms.
   */
  public ApplyNode toList() {
    final int size = size();
    if (size == 0) {
      return null;
    }

    Expr[] args = new Expr[size-1];
    for (int i = 1; i < size; i++) {
      args[i-1] = getPart(i);
    }

    try {
        return new VarArgsCall((FunctionValue) getPart(0), args);
    }
    catch (ClassCastException e) {
      throw new IllegalArgumentException("wrong getPart(0) implementation");
    }
  }

  public Expr getPart(int i) throws IllegalArgumentException {
    throw new IllegalArgumentException("Wrong call of getPart()");
  }

  public String toString() {
    StringBuffer result = new StringBuffer();
    appendTo(result);
    return result.toString();
  }

  /**
   * Nodes that report parts print as their rebuilt call, NIL prints as nil, and any other node
   * prints its class name in angle brackets.
   */
  public void appendTo(StringBuffer b) {
    final ApplyNode list = toList();
    if (list != null) {
      list.appendTo(b);
    }
    else if (this == NIL) {
      b.append("nil");
    }
    else {
      b.append('<');
      b.append(this.getClass().getName());
      b.append('>');
    }
  }

  /**
   * Prints the expression for the display field; NIL gives an empty string.
   */
  public String toDisplayString() {
    StringBuffer result = new StringBuffer();
    appendDisplay(result);
    return result.toString();
  }

  public void appendDisplay(StringBuffer b) {
    if (this == NIL) {
      return;
    }
    appendTo(b);
  }

  /**
   * Prints the expression as a cell shows it, with DateValue's format options; NIL gives an
   * empty string.
   */
  public String toFormattedString(final int options) {
    StringBuffer result = new StringBuffer();
    appendFormatted(result, options);
    return result.toString();
  }

  /**
   * The options are ignored here; non-NIL nodes print the same text as appendTo.
   */
  public void appendFormatted(StringBuffer b, int options) {
    if (this == NIL) {
      return;
    }
    appendTo(b);
  }

  /**
   * The default implementation returns this node.
   */
  public Expr applyTo(FunctionValue function) throws LispException {
    return this;
  }

  /**
   * Builds a function call node from a function followed by its arguments.
   */
  public static ApplyNode makeList(Expr[] e) throws ClassCastException {
    if (e == null) {
      throw new IllegalArgumentException();
    }
    final int size = e.length;
    if (size == 0) {
      throw new IllegalArgumentException();
    }

    // This cast throws ClassCastException when the first item is not a function; makeExpr checks
    // with instanceof before calling.
    FunctionValue functionName = (FunctionValue) e[0];
    // The node class follows the item count: one item gives a SingleChildNode, two to four give a
    // BinaryCall, TernaryCall or QuaternaryCall.
    if (size == 1) {
      return new SingleChildNode(functionName);
    }
    if (size == 2) {
      return new BinaryCall(functionName, e[1]);
    }
    if (size == 3) {
      return new TernaryCall(functionName, e[1], e[2]);
    }
    if (size == 4) {
      return new QuaternaryCall(functionName, e[1], e[2], e[3]);
    }

    // Five or more items give a VarArgsCall; for example, six items copy e[1] to e[5] into a
    // five-element argument array.
    Expr[] e2 = new Expr[size-1];
    for (int i = 1; i < size; i++) {
      e2[i-1] = e[i];
    }
    return new VarArgsCall(functionName, e2);
  }

  /**
   * returns EMPTY_LIST for no items, a function call if the first item is a function, else a list.
   */
  public static Expr makeExpr(Expr[] e) {
    // Example: (f 1 2) with f a FunctionValue becomes a TernaryCall, while (1 2) stays a
    // ListValue.
    final int size = e.length;
    if (size == 0) {
      return EMPTY_LIST;
    }
    if (e[0] instanceof FunctionValue) {
      return makeList(e);
    }
    else {
      return new ListValue(e);
    }
  }

  /**
   * converts a call of one of the constructor functions to the typed value it describes
   */
  public static Expr typedValue(ApplyNode e) throws LispException {
    // The match is made on the identity of e.function against entries of the CoreLibrary function
    // table. Arguments are evaluated and cast, so an argument of the wrong type surfaces as
    // ClassCastException. Any other function throws IllegalArgumentException.
    final int size = e.size();
    if (e.function == CoreLibrary.INSTANCE.functions[19]) {
      return new CellRange(((IntValue) e.evaluateArg(1)).value,
                           ((IntValue) e.evaluateArg(2)).value,
                           ((IntValue) e.evaluateArg(3)).value,
                           ((IntValue) e.evaluateArg(4)).value,
                           ((IntValue) e.evaluateArg(5)).value
      );
    }
    if (e.function == CoreLibrary.INSTANCE.functions[62]) {
      // size counts the function as part 0, so a size above 2 means a second argument is present
      // to serve as the text.
      if (e.size() > 2) {
        return new ErrorValue(e.firstShort(), e.secondString());
      }
      else {
        return new ErrorValue(e.firstShort());
      }
    }
    if (e.function == CoreLibrary.INSTANCE.functions[34]) {
      return new DateValue(((LongValue) e.evaluateFirst()).value);
    }
    if (e.function == CoreLibrary.INSTANCE.functions[17]) {
      return Spreadsheet.fromList(e);
    }
    if (e.function == CoreLibrary.INSTANCE.functions[35]) {
      return new CellReference(e.shortArg(1), e.shortArg(2));
    }
    if (e.function == CoreLibrary.INSTANCE.functions[18]) {
      return Cell.of(e);
    }
    if (e.function == CoreLibrary.INSTANCE.functions[79]) {
      return new ListValue(e, 1, size);
    }

    throw new IllegalArgumentException("Wrong call of toList()");
  }

  public ListValue asList() {
    throw new IllegalArgumentException();
  }

  // ---- static methods:

  private static char nextChar() {
    for (;;) {
      final char result = input[pos];
      if (result == '\n' || result == '\r' || result == '\t' || result == ' ') {
        if (result == '\n') {
          ++line;
        }
        pos++;
      }
      else {
        pos++;
        return result;
      }
    }
  }

  /**
   * Like nextChar, but a ';' also skips the rest of the line. The skip stops before the CR, LF or
   * '\0', so nextChar still counts the newline on the next pass.
   */
  private static char nextToken() {
    for (;;) {
      char result = nextChar();
      if (result == ';') {
        for (;;) {
          result = input[pos];
          if (result == '\n' || result == '\r' || result == '\0') {
            break;
          }
          else {
            if (result == '\n') {
              ++line;
            }
            pos++;
          }
        }
      }
      else {
        return result;
      }
    }
  }

  private static boolean isSymbolStart(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c == '_');
  }

  /**
   * The two sentinels let every scanning loop stop on '\0' without a bounds check. For a text
   * ending in "\ the escape step consumes the first '\0' and the string loop then stops on the
   * second.
   */
  private static void setInput(String text) {
    final int length = text.length();
    input = new char[length+2];
    text.getChars(0, length, input, 0);
    input[length] = '\0';
    input[length+1] = '\0';

    pos = 0;
    line = 0;
  }

  public static synchronized ListValue parseAll(String text) throws ParseException {
    setInput(text);

    Vector items = new Vector(10);
    try {
      char nextToken;
      // Each top-level item is detected by peeking with nextToken; pos-- steps back onto the
      // peeked character so parseExpr reads it again.
      while ((nextToken = nextToken()) != '\0') {
        pos--;
        items.addElement(parseExpr());
      }
      return new ListValue(toArray(items));
    }
    finally {
      // The input is dropped whether parsing succeeds or fails; line keeps its last value.
      input = null;
    }
  }

  public static synchronized Expr parse(String text) throws ParseException {
    setInput(text);

    try {
      return parseExpr();
    }
    finally {
      input = null;
    }
  }

  /**
   * @param name resource name, resolved relative to this class
   */
  public static ListValue loadFile(String name) throws ParseException {
    // The resource is looked up through the Expr class, so relative names resolve against its
    // location.
    Class c = NIL.getClass();
    InputStream is = c.getResourceAsStream(name);
    if (is == null) {
      throw new ParseException("resource file <" + name + "> not found");
    }

    // The resource text must be shorter than this 15360-byte buffer.
    byte[] buf = new byte[15360];
    try {
      try {
        int r = 0;
        int offset = 0;
        // read returns -1 only at the end of the stream; each chunk is appended at offset until
        // then.
        while (r != -1) {
          if (offset == buf.length) {
            throw new ParseException("resource file <" + name + "> is too large");
          }
          r = is.read(buf, offset, buf.length-offset);
          if (r > 0) {
            offset += r;
          }
        }
        return Expr.parseAll(fromBytes(buf, 0, offset));
      }
      catch (IOException e) {
        throw new ParseException("i/o error while reading file <" + name + ">");
      }
    }
    finally {
      try {
        // Close failures are ignored so they cannot replace the parsed result or an earlier
        // exception.
        is.close();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Order is kept, and each element is cast, so a Vector holding a non-Expr throws
   * ClassCastException.
   */
  public static Expr[] toArray(Vector items) {
    final int s = items.size();
    Expr[] result = new Expr[s];
    for (int p = 0; p < s; p++) {
      result[p] = (Expr) items.elementAt(p);
    }
    return result;
  }

  private static Expr parseExpr() throws ParseException {
    // A leading quote accepts only lists: a parsed call is wrapped as a ListValue, a ListValue
    // passes through, and anything else fails. Without a quote, pos-- puts the peeked character
    // back for parseItem.
    boolean quote = nextToken() == '\'';
    if (quote) {
      Expr e = parseItem();
      int type = e.getType();
      if (type == CALL) {
        return new ListValue((ApplyNode) e);
      }
      else if (type == LIST) {
        return e;
      }
      else {
        throw new ParseException("quote is supported only for lists");
      }
    }
    else {
      pos--;
      return parseItem();
    }
  }

  private static Expr parseItem() throws ParseException {
    char nextToken = nextToken();

    if (nextToken == '(') {
      Vector items = new Vector(4);
      // Items are parsed recursively up to ')'; each peek is undone with pos-- before parseExpr
      // runs, and reaching '\0' first means the list was never closed.
      while ((nextToken = nextToken()) != ')') {
        if (nextToken == '\0') {
          String error = "missing closing ')'";
          final int size = items.size();
          if (size > 0) {
            // When at least one item was read, the message adds the printed first item to show
            // which list is open.
            error = new StringBuffer().append(error).append(" for '").append(((Expr) items.elementAt(0)).toString()).toString();
          }
          throw new ParseException(error);
        }
        pos--;
        items.addElement(parseExpr());
      }
      return Expr.makeExpr(toArray(items));
    }
    else if (nextToken == '"') { // is it the double quote character?
      StringBuffer result = new StringBuffer(20);
      char c;
      // Escapes \" \n and \t are translated, \\ yields one backslash, and any other escape keeps
      // its backslash, so \x becomes the two characters \x.
      while ((c = input[pos]) != '"') {
        if (c == '\0') {
          throw new ParseException("missing trailing \" in string constant");
        }
        pos++;

        if (c == '\n') {
          line++;
        }
        else if (c == '\\') { // handle escape-character
          c = input[pos++];
          switch (c) {
            case '\\':
              log("ku1");
              break;
            case '"':
              c = '"';
              break;
            case 'n':
              c = '\n';
              break;
            case 't':
              c = '\t';
              break;
            default:
              result.append('\\');
          }
        }

        result.append(c);
      }
      // Steps past the closing quote.
      pos++;

      return new QuotedText(result.toString());
    }
    else if (nextToken == '-' || Character.isDigit(nextToken)) { // numeric constant
      StringBuffer buf = new StringBuffer(20);
      buf.append(nextToken);

      char c;
      boolean dot = false;
      // A number starts with '-' or a digit and continues with digits and dots. Any dot gives a
      // NumberValue. Otherwise a trailing L gives a LongValue, as in 42L, and a plain integer must
      // fit in a short, so 40000 throws NumberFormatException.
      while (Character.isDigit(c = input[pos]) || c == '.') {
        if (c == '.') {
          dot = true;
        }
        buf.append(c);
        pos++;
      }
      String tokenString = buf.toString();
      Expr result;
      if (dot) {
        result = new NumberValue(tokenString);
      }
      else {
        if (c == 'L') {
          pos++;
          return new LongValue(Long.parseLong(tokenString));
        }
        result = IntValue.of(Short.parseShort(tokenString));
      }

      return result;
    }
    else if (isSymbolStart(nextToken) || nextToken == '$') {
      char c;
      StringBuffer buf = new StringBuffer(20);
      buf.append(nextToken);
      // A symbol starts with a letter, '_' or '$' and continues with letters, digits, '_', '.',
      // '-' or '$'. nil, true and false are literals; other names resolve through Symbols.global,
      // and failures become a ParseException.
      while (isSymbolStart(c = input[pos]) || c == '_' || c == '.' || c == '-' || c == '$' || Character.isDigit(c)) {
        buf.append(c);
        pos++;
      }

      String tokenString = buf.toString();

      if (tokenString.equals("nil")) {
        return Expr.NIL;
      }
      if (tokenString.equals("true")) {
        return BoolValue.TRUE;
      }
      if (tokenString.equals("false")) {
        return BoolValue.FALSE;
      }
      try {
        return Symbols.global.resolve(tokenString);
      }
      catch (LispException e) {
        throw new ParseException("Cannot initiate name <" + tokenString + ">: " + e.getMessage());
      }
    }
    else {
      throw new ParseException("Unexpected character <" + nextToken + ">");
    }
  }

  /**
   * Zero parts by default, which makes toList return null and appendTo use its fallback forms.
   */
  public int size() {
    return 0;
  }

  /**
   * Writes the message to the screen log and to the console.
   */
  public static final void log(String x) {
    GridScreen.addLogLine(x);
    System.out.println(x);
  }
}
