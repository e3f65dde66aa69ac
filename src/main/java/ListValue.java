/*
 * Holds a fixed array of expressions. It can be built from an array, from a slice of a call's
 * arguments, from a whole call including its function in slot 0, or from a Hashtable's values.
 * toTable evaluates each item and uses the result as both key and value. force forces the items in
 * order. applyTo rebuilds the list only when some item changed.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class ListValue extends Expr {
	public final Expr[] items;

	public ListValue(Expr[] items) {
		this.items = items;
	}

	/**
	 * Copies arguments i up to n-1. For example, i=1 and n=3 gives the first two arguments.
	 */
	public ListValue(ApplyNode call, int i, int n) {
		this(new Expr[n - i]);
		for (int j = i; j < n; j++)
			this.items[j - i] = call.argument(j);
	}

	public ListValue(ApplyNode call) {
		this(call.arguments());
	}

	/**
	 * Items follow the Hashtable's enumeration order, and the keys are dropped.
	 */
	public ListValue(Hashtable table) {
		this.items = new Expr[table.size()];
		int i = 0;
		for (Enumeration e = table.elements(); e.hasMoreElements();) {
			this.items[i++] = (Expr) e.nextElement();
		}
	}

	/**
	 * Equal evaluated items collapse into one entry.
	 */
	public Hashtable toTable() throws LispException {
		Hashtable table = newTable(items.length);
		for (int i = 0; i < items.length; i++) {
			Expr val = items[i].evaluate();
			table.put(val, val);
		}
		return table;
	}

	/**
	 * Yields the last item's forced value, or NIL when the list is empty.
	 */
	public Expr force() throws LispException {
		Expr result = NIL;
		for (int i = 0; i < items.length; i++)
			result = items[i].force();
		return result;
	}

	public void appendTo(StringBuffer sb) {
		sb.append('\'');
		sb.append('(');
		for (int i = 0; i < items.length; i++) {
			if (i != 0)
				sb.append(' ');
			items[i].appendTo(sb);
		}
		sb.append(')');
	}

	public Expr applyTo(FunctionValue what) throws LispException {
		boolean differ = false;
		Expr[] newItems = new Expr[items.length];
		for (int i = 0; i < items.length; i++) {
			newItems[i] = items[i].applyTo(what);
			if (newItems[i] != items[i])
				differ = true;
		}
		return differ ? new ListValue(newItems) : this;
	}

	public final short shortAt(int index) throws LispException {
		Expr value = items[index].evaluate();
		return value == Expr.NIL ? 0 : ((IntValue) value).value;
	}

	/**
	 * Expects a LongValue and narrows it to int. NIL reads as 0.
	 */
	public final int intAt(int index) throws LispException {
		Expr value = items[index].evaluate();
		return value == Expr.NIL ? 0 : (int) ((LongValue) value).value;
	}

	public final String stringAt(int index) throws LispException {
		Expr value = items[index].evaluate();
		return value == Expr.NIL
				? null
				: (value.getType() == TEXT ? ((TextNode) value).text() : value.toString());
	}

	public int getType() {
		return LIST;
	}

	public ListValue asList() {
		return this;
	}

	/**
	 * Encoded as a call to core function 79 with the items as arguments. Both display and
	 * formatted output use this call form.
	 */
	public ApplyNode toList() {
		return new VarArgsCall(CoreLibrary.INSTANCE.functions[79], items);
	}

	public void appendDisplay(StringBuffer sb) {
		toList().appendDisplay(sb);
	}

	public void appendFormatted(StringBuffer sb, int options) {
		this.appendDisplay(sb);
	}
}
