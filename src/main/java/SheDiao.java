/*
 * MIDlet entry point: the platform calls startApp to show the game canvas and start its thread,
 * and destroyApp to clear the screen and report this MIDlet as destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SheDiao extends MIDlet  {
	Display display;
	ArrowGameCanvas canvas;
	public SheDiao(){
		display=Display.getDisplay(this);
		canvas=new ArrowGameCanvas(this);
	}

	protected void startApp() throws MIDletStateChangeException {
		display.setCurrent(canvas);//把canvas设为当前显示对象
		canvas.startThread();//启动线程
	}

	protected void pauseApp() {
		
	}

	protected void destroyApp(boolean unconditional) {
		display.setCurrent(null);//释放资源
		notifyDestroyed();
	}

}
