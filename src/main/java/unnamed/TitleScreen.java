package unnamed;

import javax.microedition.lcdui.Graphics;

// Smallest form until its own issue fills it
final class TitleScreen extends LoadingScreen
{
	protected void load() {}
	public void paint(Graphics g) {}
	public void resume() {}
	public void reset() {}
	public void onKey(int i) {}
	public void onPointer(int pressedAt, int releasedAt) {}
}
