/**
 * Wraps the resource text for an id in a new MutableString.
 */
final class ButtonFactory {
	static MutableString createButton(int id) {
		MutableString s = new MutableString();
		s.setBuffer(Resources.getText(id, null));
		return s;
	}
}
