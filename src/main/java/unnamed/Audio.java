package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite animation: a frame of SpriteData's table whose parts are shown one after another,
 * each for the time (ms) the table gives it.
 */
public final class Audio
{
    private int frame = -1;
    private int part;
    private int time;
    private boolean loop;
    private boolean hold;
    private boolean active;

    /** Starts animation (frame) id from its first part: loop restarts it at the end; hold keeps the last part shown. */
    public final void play(int id, boolean loop, boolean hold)
    {
        frame = id;
        part = 0;
        time = 0;
        this.loop = loop;
        this.hold = hold;
        active = true;
    }

    public final void tick(int ms)
    {
        if (!active)
        {
            return;
        }
        time += ms;
        int duration;
        while (active && (duration = SpriteData.getFrameValue(frame, part)) > 0 && time >= duration)
        {
            time -= duration;
            if (part + 1 < SpriteData.getFrameCount(frame))
            {
                part++;
            }
            else if (loop)
            {
                part = 0;
            }
            else
            {
                active = hold;
                time = 0;
                if (hold)
                {
                    return;
                }
            }
        }
    }

    public final void draw(Graphics g, int x, int y)
    {
        SpriteData.drawFrameAt(g, this, x, y);
    }

    public final int getFrame()
    {
        return frame;
    }

    public final int getPart()
    {
        return part;
    }

    public final boolean isActive()
    {
        return active;
    }

    public final void setActive(boolean active)
    {
        this.active = active;
    }
}
