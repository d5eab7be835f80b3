/*
 * Drives the frame loop from a Timer: each tick passes the elapsed milliseconds to view.update and
 * asks for a repaint, skipping ticks while paused or while a repaint is pending.
 */
package unnamed;

import java.util.TimerTask;

final class FrameTask extends TimerTask
{
	private final GameCanvasView view;
	private long last;

	FrameTask(GameCanvasView view)
	{
		this.view = view;
		this.last = System.currentTimeMillis();
	}

	public final void run()
	{
		if (!GameCanvasView.isRunning(view)) {
			cancel();
			GameCanvasView.getMidlet(view).notifyDestroyed();
			return;
		}
		// A skipped tick leaves last unchanged, so the next update receives the whole gap.
		if (GameCanvasView.isPausedFlag(view) || GameCanvasView.isRepaintPending(view)) {
			return;
		}
		long now = System.currentTimeMillis();
		view.update((int) (now - last));
		last = now;
		GameCanvasView.setRepaintPending(view, true);
		view.repaint();
	}
}
