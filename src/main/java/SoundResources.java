/*
 * Loads every sound from the resource into memory at once; getSound indexes them, and release and
 * close drop references. The all flag is ignored, and a failed read is only logged.
 */
import java.io.DataInputStream;

/** sounds.bin: int count, then per sound int length and that many bytes. */
final class SoundResources {
	private static byte[][] sounds;

	static void load(String path, boolean all) {
		try {
			// The throwaway instance only provides a Class for getResourceAsStream.
			DataInputStream in = new DataInputStream(new SoundResources().getClass().getResourceAsStream(path));
			sounds = new byte[in.readInt()][];
			for (int i = 0; i < sounds.length; i++) {
				in.readFully(sounds[i] = new byte[in.readInt()]);
			}
			in.close();
		} catch (Exception e) {
			BaseCanvas.log("could not load " + path);
		}
	}

	static byte[] getSound(int i) {
		return sounds[i];
	}

	static void release(int i) {
		sounds[i] = null;
	}

	static void close() {
		sounds = null;
	}
}
