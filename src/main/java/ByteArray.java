/**
 * Holds a byte buffer; allocate makes length and capacity equal to its size.
 */
final class ByteArray {
	byte[] data;
	int length;
	int capacity;

	final void allocate(int n) {
		data = new byte[n];
		length = capacity = n;
	}
}
