/**
 * Keeps a fixed-size list of image names, each with a sprite that loads lazily. allocate must be
 * called first, and it clears the list. Names are registered once each, and each loadNext call
 * then loads one of them in order. getImage loads on demand and registers a name it has not seen.
 */
final class ImageLoader {
	private String[] names;
	private Sprite[] images;
	int count;
	int loadIndex;

	final void allocate(int n) {
		names = new String[n];
		images = new Sprite[n];
		count = loadIndex = 0;
	}

	private int find(String name) {
		for (int i = 0; i < count; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	final void register(String name) {
		if (find(name) < 0) {
			names[count++] = name;
		}
	}

	private static String sequenceName(String prefix, String suffix, int n, boolean twoDigits) {
		// Pads a single digit only when twoDigits is set, so prefix "card", suffix ".png" and n 7
		// give card07.png.
		return prefix + (twoDigits && n < 10 ? "0" : "") + n + suffix;
	}

	final void registerSequence(String prefix, String suffix, int n, boolean twoDigits, boolean unused) {
		for (int i = 1; i <= n; i++) {
			register(sequenceName(prefix, suffix, i, twoDigits));
		}
	}

	final void loadNext() {
		if (loadIndex < count) {
			if (images[loadIndex] == null) {
				// Skips any slot that getImage has already filled.
				images[loadIndex] = Sprite.load(names[loadIndex]);
			}
			loadIndex++;
		}
	}

	/** The image of a name, loaded on first use (names not registered are registered here). */
	final Sprite getImage(String name) {
		int i = find(name);
		if (i < 0) {
			register(name);
			// register appends the name at the end, so its slot is count - 1.
			i = count - 1;
		}
		if (images[i] == null) {
			images[i] = Sprite.load(name);
		}
		return images[i];
	}

	final Sprite lookupSequence(String prefix, String suffix, int index, boolean twoDigits, boolean unused) {
		return getImage(sequenceName(prefix, suffix, index + 1, twoDigits));
	}
}
