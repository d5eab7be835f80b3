package unnamed;

import java.util.TimerTask;

/** The engine's timer task: ticks AppEngine by the elapsed time (none on a run that finds no time passed) and asks for a repaint when none is pending. */
final class TickTask extends TimerTask
{
    private final AppEngine engine;
    private long last = System.currentTimeMillis();

    TickTask(AppEngine engine)
    {
        this.engine = engine;
    }

    public final void run()
    {
        long now = System.currentTimeMillis();
        // The same millisecond or a clock that moves backwards gives no tick, but last still
        // advances.
        int elapsed = (int) (now - last);
        last = now;
        if (elapsed > 0 && AppEngine.isReady(engine) && !AppEngine.isResumeNeeded(engine))
        {
            engine.tick(elapsed);
            if (!AppEngine.isRepaintPending())
            {
                // Set before repainting so later runs skip repainting until the flag is cleared.
                // serviceRepaints waits for the paint.
                AppEngine.markRepaintPending(true);
                engine.repaint();
                engine.serviceRepaints();
            }
        }
    }
}
