/**
 * Writes ints as four big-endian bytes at a settable position. The bytes go either into the fixed
 * ByteArray sink chosen by reset or, as the constructor starts, into an internal array that grows
 * in whole 1024-byte steps. writeInt packs into the shared scratch array and passes it to write,
 * which places the bytes and advances position; a write that would pass the sink's capacity is
 * logged and dropped without moving position.
 */
final class DataWriter {
	private byte[] scratch;

	private byte[] buffer;
	private int bufferCapacity;
	private int position;

	private ByteArray sink;
	private boolean hasPending;
	private boolean usingSink;

	public DataWriter() {
		scratch = new byte[8];

		buffer = null;
		bufferCapacity = 0;
		position = 0;

		hasPending = false;
		sink = null;
		usingSink = false;
	}

	final void reset(ByteArray byteArray) {

		buffer = null;
		bufferCapacity = 0;
		position = 0;

		hasPending = false;
		sink = null;
		usingSink = false;

		sink = byteArray;
		usingSink = true;
	}

	public final void setPosition(int setPosition) {
		position = setPosition;
	}
	
	//encodes a 32
	//bit integer
	//into 4 bytes to
	//write to sink or buffer
	final void writeInt(int val) {
		
		scratch[0] = (byte) (val >> 24);

		scratch[1] = (byte) ((val >> 16) & 0xFF);

		scratch[2] = (byte) ((val >> 8) & 0xFF);

		scratch[3] = (byte) (val & 0xFF);

		write(scratch, 4);
	}



	private void write(byte[] data, int len) {
		int topOfBuffer;

		if (usingSink) {
			topOfBuffer = position + len;

			if (sink.capacity >= topOfBuffer) {
				System.arraycopy(data, 0, sink.data, position, len);
			} else {
				BaseCanvas.log("buffer overrun in FGDataWriter");
				return;
			}
		} else {
			topOfBuffer = position + len;

			if(topOfBuffer > bufferCapacity) {
				
				// Rounds past the needed end to a multiple of 1024: topOfBuffer 1500 gives 2524 /
				// 1024 = 2, so 2048 bytes, and 1024 also gives 2048.
				int newSize = topOfBuffer + 1024;
				newSize /= 1024;
				newSize <<= 10;
				
				byte[] bigger = new byte[newSize];
				
				if(buffer != null) {
					System.arraycopy(buffer, 0, bigger, 0, position);
				}
				buffer = bigger;
				bufferCapacity = newSize;
				
			}
			System.arraycopy(data, 0, buffer, position, len);
		}
		position += len;
	}
}
