/*
 * Boots the game for a BundleMidlet host: the constructor keeps the MIDlet and replaces the static
 * moreGames BillingManager, and launch builds the GameCanvasView singleton, makes it the
 * full-screen current displayable, shows the title and starts its timer. The other methods pass
 * MIDlet services through: app properties, the Display, platform requests and the bundled catalog
 * bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

import wrapper.BundleMidlet;

/** Starts ProStreet from the bundle, as the game's own MIDlet did; BillingManager's MIDlet. */
public final class GameLauncher
{
	/** The More Games manager, read by GameCanvasView. */
	public static BillingManager moreGames;
	private BundleMidlet midlet;

	public GameLauncher(BundleMidlet midlet)
	{
		this.midlet = midlet;
		moreGames = new BillingManager(this);
	}

	public final void launch()
	{
		GameCanvasView.create(this.midlet);
		GameCanvasView view = GameCanvasView.getInstance();
		view.setFullScreenMode(true);
		getDisplay().setCurrent(view);
		view.showTitle();
		view.startTimer();
	}

	public final String getProperty(String name)
	{
		return this.midlet.getAppProperty(name);
	}

	public final Display getDisplay()
	{
		return Display.getDisplay(this.midlet);
	}

	/** The More Games catalog file. */
	public final byte[] getCatalogData()
	{
		try {
			// Returns null on any read failure, including a missing resource, since reading the
			// null stream throws inside the try.
			InputStream in = getClass().getResourceAsStream("/nfsprostreet/moregames.bin");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read()) {
				out.write(b);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public final void platformRequest(String url)
	{
		// A refused request is dropped silently; callers get no signal.
		try {
			this.midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		}
	}
}
