/**
 * A name that stands for a value or operator. call resolves it to an Operator and applies it to
 * the call node, turning ArrayIndexOutOfBounds, IllegalArgument and ClassCast failures inside the
 * operator into LispExceptions. A resolution that is not an Operator gives "Not a functor", and a
 * null resolution on evaluate gives "unmapped name?". It prints as its name, or as name(a,b) for
 * calls, and refuses assignment.
 */
public abstract class FunctionValue extends Expr {

	public abstract Expr resolve();

	public Expr assign(Expr newValue) throws LispException {
		throw new LispException("name of this type cannot be set");
	}

	public Expr call(ApplyNode exp) throws LispException {
		try {
			Operator op = (Operator) resolve();
			try {
				return op.apply(exp);
			} catch (ArrayIndexOutOfBoundsException ex) {
				ex.printStackTrace();
				throw new LispException("Wrong number of arguments", exp);
			} catch (IllegalArgumentException ex) {
				throw new LispException("Wrong arguments for a MIDP functions", exp);
			} catch (ClassCastException ex) {
				throw new LispException("Type mismatch", exp);
			}
		} catch (ClassCastException ex) {
			throw new LispException("Not a functor", exp);
		}
	}

	public Expr evaluate() throws LispException {
		try {
			return resolve().evaluate();
		} catch (NullPointerException ex) {
			throw new LispException("unmapped name?", this);
		}
	}

	public abstract String getName();

	public void appendTo(StringBuffer sb) {
		sb.append(getName());
	}

	public void appendCall(StringBuffer sb, ApplyNode call) {
		int n = call.size();
		sb.append(getName());
		sb.append('(');
		for (int i = 1; i < n; i++) {
			if (i != 1) {
				sb.append(',');
			}
			call.argument(i).appendDisplay(sb);
		}
		sb.append(')');
	}

	public Expr applyTo(FunctionValue what) throws LispException {
		return (what == this) ? evaluate() : this;
	}

	public int getType() {
		return 2;
	}
}
