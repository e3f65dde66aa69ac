/**
 * Exception thrown when a syntax error happens when parsing an expression or script.
 */
public class ParseException extends Exception {
  public ParseException(String message) {
    // The parser counts lines from 0, so the message adds 1.
    super(new StringBuffer().append(message).append(", line: ").append(Expr.line+1).toString());
  }
}
