package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for widgets that handle keys, pointer input and painting.
 */
abstract class BaseWidget implements UiConstants, GameConstants, MenuConstants, ResourceTable, SlotIds, KeyTable, TextConstants, SoundConstants, LayoutConstants
{
    protected final AppEngine host;

    public abstract void start(int arg);

    protected int mode;

    public abstract void pause();
    public abstract void resume();
    public abstract void dispose();
    public abstract void paint(Graphics graphics);

    public final boolean testAndHandle(int flagsA, int flagsB, int maskA, int maskB)
    {
        int andA = (flagsB & maskB);
        int andB = (flagsA & maskA);

        if ((andA == 0) && (andB == 0))
        {
            return false;
        }
	
        host.clearSoftKeys();
        AppEngine.clearKeys(maskA);
        return true;
    }

    protected BaseWidget(AppEngine host)
    {
        this.host = host;
    }

    public abstract void handleKeys(int keys, int softKeys);

    public abstract void update(int ms);
}
