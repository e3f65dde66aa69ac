/**
 * Checked Lisp error whose message can carry the offending s-expression's printed form.
 */
public class LispException extends Exception {
    public LispException(String str, Expr expr) {
        super(str + ", s-exp=" + expr.toString());
    }
    public LispException(String str) {
        super(str);
    }
}
