package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for widgets that handle keys, pointer input and painting.
 */
abstract class BaseWidget implements UiConstants, GameConstants, MenuConstants, ResourceTable, SlotIds, KeyTable, TextConstants, SoundConstants, LayoutConstants
{
    protected final AppEngine host;

    public abstract void handleKey(int key);

    protected int mode;

    public abstract void update();
    public abstract void show();
    public abstract void hide();
    public abstract void paint(Graphics graphics);

    public final boolean testAndHandle(int flagsA, int flagsB, int maskA, int maskB)
    {
        int andA = (flagsB & maskB);
        int andB = (flagsA & maskA);

        if ((andA == 0) && (andB == 0))
        {
            return false;
        }
	
        host.resetKeys();
        AppEngine.clearKeys(maskA);
        return true;
    }

    protected BaseWidget(AppEngine host)
    {
        this.host = host;
    }

    public abstract void pointerPressed(int i, int j);

    public abstract void keyReleased(int key);
}
