// pass-and-play setup result: per seat the car slot (chosen) and the character side (picked), -1 = unset
public final class MarkerOrder {
	int total;
	int[] chosen = new int[4];
	int[] picked = new int[4];

	/**
	 * Every seat starts unset (-1).
	 */
	MarkerOrder() {
		for (int i = 0; i < 4; i++)
			chosen[i] = picked[i] = -1;
	}
}
