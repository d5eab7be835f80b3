/*
 * Reads billing settings from the launcher's properties. When they name a known mode and at least
 * one recognised product code, it marks billing active and builds per-product buy and catalogue
 * URI arrays. The constructor wires up the catalog and store screen and publishes itself through
 * the static instance, then parses the settings once. openStore later fills the catalog and shows
 * the store screen. The static enabled array and productCount are shared by all instances and hold
 * what the latest constructed manager parsed.
 */
package unnamed;

import java.util.Vector;

public final class BillingManager
{

    public BillingManager(GameLauncher midlet)
    {
        store = null;
        catalog = null;
        settings = null;
        productIds = null;
        buyUris = null;
        catUris = null;
        active = false;
        implMode = 0;
        instance = null;
        // The static instance points at the newest manager, and it is set before the settings are
        // parsed.
        instance = this;
        settings = midlet;
        catalog = new StoreCatalog();
        store = new StoreScreen();
        loadConfig();
    }

    public final boolean isActive()
    {
        return active;
    }

    private void loadConfig()
    {
        // The mode is matched case-insensitively, but only an exact lowercase "off" is caught
        // before that. Any unrecognised value returns early, which leaves billing inactive and the
        // arrays null.
        String impl = settings.getProperty("MG_Impl");
        if(impl == null || impl.equals("off"))
            return;
        if(impl.toLowerCase().equals("static"))
            implMode = 1;
        else if(impl.toLowerCase().equals("wap"))
            implMode = 2;
        else if(impl.toLowerCase().equals("wapstatic"))
            implMode = 3;
        else
            return;
        String products = settings.getProperty("MG_PRODUCTS");
        String ids[];
        if(products == null || products.equals(""))
        {
            ids = null;
        }
        else
        {
            // Example: "TET, XYZ ,BEJ" splits into TET, XYZ and BEJ after trimming. XYZ is not in
            // productCodes and is dropped, giving {"TET","BEJ"}. A repeated code is kept each time
            // it appears.
            Vector knownCodes = new Vector();
            String code = null;
            // comma-separated list; only known product codes are kept
            for(;;)
            {
                code = products;
                if(code.indexOf(',') != -1)
                {
                    code = code.substring(0, code.indexOf(','));
                    products = products.substring(products.indexOf(',') + 1);
                }
                else
                {
                    products = null;
                }
                code = code.trim();
                for(int idx = productCodes.length - 1; idx != -1; idx--)
                    if(productCodes[idx].equals(code))
                    {
                        knownCodes.addElement(code);
                        break;
                    }

                if(products == null)
                    break;
            }
            ids = new String[knownCodes.size()];
            for(int i = 0; i < ids.length; i++)
                ids[i] = (String)knownCodes.elementAt(i);

        }
        productIds = ids;
        // An empty property, or a list with no recognised code, leaves billing inactive.
        if(productIds == null || productIds.length <= 0)
        {
            active = false;
        }
        else
        {
            productCount = productIds.length;
            active = true;
            buyUris = new String[productIds.length];
            catUris = new String[productIds.length];
            enabled = new boolean[productIds.length];
            for(int k = 0; k < productIds.length; k++)
            {
                buyUris[k] = settings.getProperty((new StringBuffer()).append("MG_BUYURI_").append(productIds[k]).toString());
                catUris[k] = settings.getProperty((new StringBuffer()).append("MG_CATURI_").append(productIds[k]).toString());
                // The two URIs are trimmed only when both are present, so a lone value keeps its
                // whitespace.
                if(buyUris[k] != null && catUris[k] != null)
                {
                    buyUris[k] = buyUris[k].trim();
                    catUris[k] = catUris[k].trim();
                }
                // A product is disabled only when both URIs are missing or empty and the raw mode
                // text is exactly lowercase "wap". Every other mode, including "WAP", leaves it
                // enabled.
                if((buyUris[k] == null || buyUris[k].length() == 0) && (catUris[k] == null || catUris[k].length() == 0) && (impl.equals("wap")))
                    enabled[k] = false;
                else
                    enabled[k] = true;
            }

        }
    }

    public final void openStore()
    {
        // The catalog is loaded before the store screen initialises, and the screen is shown last.
        catalog.load(settings.getCatalogData());
        store.init();
        settings.getDisplay().setCurrent(store);
    }

    private static final String productCodes[] = {
        "TET", "FFA", "BEJ", "BUR", "SMC", "LOG"
    };
    private StoreScreen store;
    private StoreCatalog catalog;
    public GameLauncher settings;
    public String productIds[];
    public String buyUris[];
    public String catUris[];
    public static boolean enabled[] = null;
    private boolean active;
    public byte implMode;
    public static BillingManager instance;
    public static int productCount;

}
