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
    private boolean active;

    /** Starts animation (frame) id from its first part, unless restart is false and it runs already; loop repeats it, else it stops at its end. */
    public final void play(int id, boolean restart, boolean loop)
    {
        this.loop = loop;
        // Without restart, asking for the animation already running keeps its part and time.
        // Calling play every frame therefore does not pin it to part 0. The loop setting still
        // changes.
        if (!restart && frame == id && active)
        {
            return;
        }
        frame = id;
        part = 0;
        time = 0;
        active = true;
    }

    /** false lets a looping animation run to its end and stop. */
    public final void setLooping(boolean loop)
    {
        this.loop = loop;
    }

    public final void tick(int ms)
    {
        if (!active)
        {
            return;
        }
        time += ms;
        int duration;
        // A part whose duration is 0 or less holds until play or setActive. Leftover time carries
        // over, so one long tick can step through several parts, for example 250 ms over parts of
        // 100 ms each.
        while (active && (duration = SpriteData.getPartDuration(frame, part)) > 0 && time >= duration)
        {
            time -= duration;
            if (part + 1 < SpriteData.getPartCount(frame))
            {
                part++;
            }
            else if (loop)
            {
                part = 0;
            }
            else
            {
                active = false;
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
