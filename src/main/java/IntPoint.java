/** A point or vector in 24.8 fixed point. */
final class IntPoint {
	int posX;
	int posY;

	final void set(int x, int y) {
		posX = x;
		posY = y;
	}

	final void copyFrom(IntPoint p) {
		posX = p.posX;
		posY = p.posY;
	}

	final void subtract(IntPoint p) {
		// This leaves the point holding the vector from p to its old position.
		posX -= p.posX;
		posY -= p.posY;
	}

	final int distance() {
		return FixedMath.sqrt(FixedMath.multiply(posX, posX) + FixedMath.multiply(posY, posY));
	}

	/** this = from + rate * dtMs / 1000 */
	final void interpolate(IntPoint from, IntPoint rate, int dtMs) {
		// Multiplying before dividing keeps precision: a rate of 512 over 250 ms adds 128.
		posX = from.posX + rate.posX * dtMs / 1000;
		posY = from.posY + rate.posY * dtMs / 1000;
	}
}
