// byte strings are ISO-8859-1: a byte char is its own UTF-16 char
final class CharMap {
	static short toWideChar(short c) {
		return c;
	}
}
