package wrapper;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BundleMidlet extends MIDlet
{
  private MenuCanvas menu;
  private Display display;
  private boolean started = false;

  public BundleMidlet() {
    this.started = true;
  }

  protected void startApp() {
    if (this.started) {
      this.started = false;
      try {
        this.menu = new MenuCanvas(this);
        this.display = Display.getDisplay(this);
        this.display.setCurrent(this.menu);
      } catch (Exception localException) {
      }
    }
  }

  protected void pauseApp() {
  }

  public void destroyApp(boolean paramBoolean) {
  }
}
