// PLACEHOLDER until branch ps lands
package unnamed;

public final class GameLauncher
{
    public GameLauncher(wrapper.BundleMidlet m) {}

    public void launch() {}
}
