/*
 * Lists each BillingManager product id with its catalog name and text. Because init rebuilds the
 * list in order, list index k matches productIds[k], enabled[k] and both URI arrays.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** The More Games list: selecting an enabled product opens its buy or catalog URI; Back returns to the game. */
final class StoreScreen extends List implements CommandListener
{
	private Command back = new Command("Back", Command.BACK, 1);

	StoreScreen()
	{
		super("More Games", List.IMPLICIT);
		addCommand(back);
		setCommandListener(this);
	}

	final void init()
	{
		// Cleared first, so calling init again does not duplicate the entries.
		deleteAll();
		String[] ids = BillingManager.instance.productIds;
		for (int k = 0; k < ids.length; k++) {
			append(StoreCatalog.names.get(ids[k]) + ": " + StoreCatalog.texts.get(ids[k]), null);
		}
	}

	public final void commandAction(Command c, Displayable d)
	{
		BillingManager billing = BillingManager.instance;
		// When the list is empty, this is -1, and the k >= 0 check then skips the purchase branch.
		int k = getSelectedIndex();
		if (c == back) {
			billing.settings.getDisplay().setCurrent(GameCanvasView.getInstance());
		} else if (k >= 0 && BillingManager.enabled[k]) {
			// A non-empty buy URI is used first; otherwise the catalog URI is used, and nothing
			// opens if that is null too.
			String uri = billing.buyUris[k] != null && billing.buyUris[k].length() > 0 ? billing.buyUris[k] : billing.catUris[k];
			if (uri != null) {
				billing.settings.platformRequest(uri);
			}
		}
	}
}
