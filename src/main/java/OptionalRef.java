/**
 * Holds one object reference, and isNull tests whether it is set.
 */
final class OptionalRef {
	Object target;

	final boolean isNull() {
		return target == null;
	}
}
