/**
 * The core functions: the constructors that saved sheets are written with, load and sum.
 */
public class CoreLibrary extends Operations {
	public static final CoreLibrary INSTANCE = new CoreLibrary();

	/**
	 * One day in seconds, as a fixed-point number.
	 */
	public static long dateDivisor = Numbers.fromInteger(24 * 60 * 60);

	public static final int LOAD = 1;
	public static final int SUM = 2;

	public void registerFunctions() {
		define(new Entry[] {
				new Entry(LOAD), new Entry(SUM), new Entry(17), new Entry(18), new Entry(19),
				new Entry(34), new Entry(35), new Entry(62), new Entry(79)
			},
			new String[] {
				"load", "sum", "spreadsheet", "cell", "range", "date", "size", "error", "list"
			},
			80);
	}

	public Expr apply(ApplyNode node) throws LispException {
		switch (((Entry) node.function).code) {
		case LOAD:
			try {
				return Expr.loadFile(node.firstString()).force();
			} catch (ParseException e) {
				throw new LispException(e.getMessage());
			}
		case SUM:
			return new NumberValue(sum(node));
		default:
			return Expr.typedValue(node);
		}
	}

	/**
	 * Adds the arguments; a range argument adds every cell it covers.
	 */
	private static long sum(ApplyNode node) throws LispException {
		long result = 0;
		for (int i = 1; i < node.size(); i++) {
			Expr arg = node.argument(i);
			if (arg instanceof CellRange && (((CellRange) arg).flags & 0x10) == 0) {
				CellRange r = (CellRange) arg;
				for (int row = r.startRow; row <= r.endRow; row++) {
					for (int col = r.startCol; col <= r.endCol; col++) {
						result += Ops.number(GridScreen.current.valueAt(row, col));
					}
				}
			} else {
				result += Ops.number(arg.evaluate());
			}
		}
		return result;
	}
}
