package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class of the screens AppEngine runs: it starts them, hands them the keys and the elapsed time, pauses, resumes, disposes and paints them.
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

    /**
     * Returns true when any key in keyMask or soft key in softKeyMask is set. Then it clears every
     * soft key but only the masked keys, so other held keys still reach later handlers.
     */
    public final boolean testAndHandle(int keys, int softKeys, int keyMask, int softKeyMask)
    {
        int softKeyHits = (softKeys & softKeyMask);
        int keyHits = (keys & keyMask);

        if ((softKeyHits == 0) && (keyHits == 0))
        {
            return false;
        }
	
        host.clearSoftKeys();
        AppEngine.clearKeys(keyMask);
        return true;
    }

    protected BaseWidget(AppEngine host)
    {
        this.host = host;
    }

    public abstract void handleKeys(int keys, int softKeys);

    public abstract void update(int ms);
}
