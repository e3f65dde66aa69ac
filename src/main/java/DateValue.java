/*
 * Wraps a moment stored as seconds since the Java epoch. It is encoded as a call to core function
 * 34 with that count. It converts to a LongValue holding the raw seconds, or to a NumberValue by
 * dividing by CoreLibrary.dateDivisor. formatDate uses the default Calendar to render the date,
 * the time, or both.
 */
import java.util.Calendar;
import java.util.Date;

// represents a date, inside the spreadsheet
// it is represented as a number of seconds
// since Java epoch
//
public class DateValue extends Expr {
	public long serial;

	public DateValue() {

	}

	public DateValue(long serial) {
		this.serial = serial;
	}

	/**
	 * The raw seconds are passed as a LongValue, so the encoded call keeps full precision.
	 */
	public ApplyNode toList() {
		return new BinaryCall(
				CoreLibrary.INSTANCE.functions[34],
				new LongValue(this.serial)
		);
	}

	/**
	 * Bits 2 and 3 of the options pick date, time or both.
	 */
	public void appendFormatted(StringBuffer sb, int options) {
		formatDate(sb, this.serial, options);
	}

	/**
	 * Uses options 8, so the text between the two '#' marks shows the date and then the time.
	 */
	public void appendDisplay(StringBuffer sb) {
		sb.append('#');
		formatDate(sb, this.serial, 8);
		sb.append('#');
	}

	public int getType() {
		return 12;
	}

	public Expr convertTo(int newType) throws LispException {
		switch (newType) {
		case LONG:
			return new LongValue(this.serial);
		case NUMBER:
			// The seconds are first turned into a number with Numbers.fromInteger and then
			// divided, so the result is in the units defined by dateDivisor rather than in
			// seconds.
			return new NumberValue(Numbers.divide(
					Numbers.fromInteger(this.serial),
					CoreLibrary.dateDivisor
				));
		default:
			return super.convertTo(newType);
		}
	}

	public static void formatDate(
		StringBuffer buf, long millis, int options
	) {
		Calendar cal = Calendar.getInstance();
		// Date takes milliseconds, so the stored seconds are multiplied by 1000.
		cal.setTime(new Date(millis * 1000));
		int year = cal.get(Calendar.YEAR);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);

		// bits 2 and 3 of options: 0 - date only, 4 - time only, 8 - both
		int dateStyle = options & 0xc;
		// The date is written as month/day/year; the month has no leading zero and the day is
		// padded to two digits. Options values 4 and 12 skip this part.
		if (dateStyle == 0 || dateStyle == 8) {
			buf.append(Integer.toString(month));
			buf.append('/');
			if (day < 10)
				buf.append('0');
			buf.append(Integer.toString(day));
			buf.append('/');
			buf.append(Integer.toString(year));
		}

		if (dateStyle == 8)
			buf.append(' ');

		// Hours use the 24-hour field and both hours and minutes are padded to two digits, giving
		// HH:MM.
		if (dateStyle == 4 || dateStyle == 8) {
			if (h < 10)
				buf.append('0');
			buf.append(Integer.toString(h));
			buf.append(':');
			if (m < 10)
				buf.append('0');
			buf.append(Integer.toString(m));
		}
	}
}
