/**
 * Final subclass of ItemList that adds nothing, inheriting all its behavior unchanged.
 */
final public class DefaultText extends ItemList {}
