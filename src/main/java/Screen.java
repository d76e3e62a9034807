/**
 * Base for screens: every lifecycle, paint, update and key hook does nothing by default, so
 * subclasses override only the ones they need.
 */
public abstract class Screen {


	public void onEnter(){}
	public void onShow(){}
	public void onPaint(Painter g){}
	public void onUpdate(){}
	public void onHide(){}
	public void onKeyDown(int keyCode){}
	public void onKeyUp(int keyCode){}
	public void onExit(){}
}
