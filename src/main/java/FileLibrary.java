/*
 * Provides four script functions for files. Each function's index is the offset of its length byte
 * in NAME_TABLE: 0 read, 5 write, 11 buffer-size, 23 debug-write. apply passes a call node to
 * invoke, which switches on that index. Read loads a whole file as quoted text, write stores a
 * string, and debug-write returns the device API's result as an IntValue. The static maxFileKb,
 * shared by read and write, sets the size limit and can be changed through buffer-size.
 */
import com.siemens.mp.io.File;

public class FileLibrary extends Constants {
	public final static FileLibrary INSTANCE = new FileLibrary();
	// length-prefixed names; each function keeps the offset of its name
	public final static byte[] NAME_TABLE = {
			4,
			'r', 'e', 'a', 'd',
			5, 'w', 'r', 'i', 't', 'e',
			11, 'b', 'u', 'f', 'f', 'e', 'r', '-', 's', 'i', 'z', 'e',
			11, 'd', 'e', 'b', 'u', 'g', '-', 'w', 'r', 'i', 't', 'e' 
	};
	// maximal file size in kilobytes
  private static IntValue maxFileKb = new IntValue(15);
	/**
	 * Must run before lookups, since it sets the name table, its length and the function array.
	 */
	public void registerFunctions() {
		this.names = NAME_TABLE;
		this.namesLength = this.names.length;
		this.functions = new FileFunction[] {
			new FileFunction(this, (short) 0),
			new FileFunction(this, (short) 5),
			new FileFunction(this, (short) 11),
			new FileFunction(this, (short) 23)
		};
		this.functionCount = this.functions.length;
	}

	public Expr apply(ApplyNode node) throws LispException {
		return invoke((FileFunction) node.function, node);
	}

	public Expr invoke(FileFunction func, ApplyNode exp) throws LispException {
		Expr result = NIL;
		switch (func.index) {
		    case 0: {
			String fname = exp.firstString();
			File fconn = new File();
			int fd = -1;
			// With the default 15 KB, the buffer holds 15360 bytes.
			int maxSize = maxFileKb.value * 1024;
			byte[] buf = new byte[maxSize];
			try {
				fd = fconn.open(fname);
				int readBytes = fconn.read(fd, buf, 0, maxSize);
				fconn.close(fd);
				fd = -1;
				// An empty read is an error. A read that fills the whole buffer is treated as too
				// large, so the largest accepted file is one byte under the limit.
				if (readBytes <= 0) {
					throw new LispException("cannot read file", exp);
				} else if (readBytes >= maxSize) {
					throw new LispException("too large file", exp);
				}
				result = new QuotedText(new String(buf, 0, readBytes));
			} catch (java.io.IOException e) {
				throw new LispException("cannot open or read file", exp);
			} finally {
				// fd is set back to -1 after a normal close, so the finally block closes only when
				// an exception left the file open.
				if (fd != -1) {
					try {
						fconn.close(fd);
					} catch (java.io.IOException ignore) {
					}
				}
			}
			break;
		    }
		    case 5: {
			String fname = exp.firstString();
			String text = exp.secondString();
			File fconn = new File();
			int fd = -1;
			int maxSize = maxFileKb.value * 1024;
			byte[] buf = text.getBytes();
			// The limit is checked on the encoded bytes before the file is opened.
			if (buf.length > maxSize) {
				throw new LispException("too large content for writting", exp);
			}
			try {
				Expr.log("writting to " + fname + ": " + text);
				fd = fconn.open(fname);
				fconn.write(fd, buf, 0, buf.length);
				fconn.close(fd);
				fd = -1;
				result = NIL;
			} catch (java.io.IOException e) {
				throw new LispException("cannot open or write file", exp);
			} finally {
				if (fd != -1) {
					try {
						fconn.close(fd);
					} catch (java.io.IOException ignore) {
					}
				}
			}
			break;
		    }
		    case 11: {
			// size() counts the function slot, so a value above 1 means an argument was given.
			// That argument must evaluate to an IntValue.
			if (exp.size() > 1) {
				maxFileKb = (IntValue) exp.evaluateFirst();
			}
			result = maxFileKb;
			break; }
		    case 23: {
			String fname = exp.firstString();
			String text = exp.secondString();
			// Returns directly with the device call's integer result and skips the shared result
			// variable.
			return new IntValue(File.debugWrite(fname, text));
		    }
		}
		return result;
	}
}
