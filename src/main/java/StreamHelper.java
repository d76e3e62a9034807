/*
 * Reads a classpath resource into a ByteArray, and reads or writes big-endian ints and one-byte
 * booleans on byte-array streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

final class StreamHelper {
	static ByteArray readResource(String name) {
		try {
			// The leading slash makes the name absolute from the classpath root; a missing
			// resource or any exception returns null.
			InputStream in = new StreamHelper().getClass().getResourceAsStream("/" + name);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			ByteArray a = new ByteArray();
			a.data = out.toByteArray();
			a.length = a.capacity = a.data.length;
			return a;
		} catch (Exception e) {
			return null;
		}
	}

	static int readInt(ByteArrayInputStream in) {
		return in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
	}

	static void writeInt(ByteArrayOutputStream out, int v) {
		// write keeps only the low eight bits, so each shift sends one byte, high byte first.
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	static boolean readBoolean(ByteArrayInputStream in) {
		return in.read() != 0;
	}

	static void writeBoolean(ByteArrayOutputStream out, boolean v) {
		out.write(v ? 1 : 0);
	}
}
