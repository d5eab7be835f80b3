/*
 * MIDlet entry point that, on its first start only, builds the MenuCanvas and makes it the current
 * display.
 */
package wrapper;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BundleMidlet extends MIDlet
{
  private MenuCanvas menu;
  private Display display;
  private boolean firstStart = false;

  public BundleMidlet() {
    this.firstStart = true;
  }

  protected void startApp() {
    // startApp can run again after a pause; the flag keeps the menu from being rebuilt.
    if (this.firstStart) {
      this.firstStart = false;
      try {
        this.menu = new MenuCanvas(this);
        this.display = Display.getDisplay(this);
        this.display.setCurrent(this.menu);
      } catch (Exception e) {
      }
    }
  }

  protected void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }
}
