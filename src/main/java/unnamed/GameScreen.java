// Temporary: goes when the merged GameScene joins the build
package unnamed;

import javax.microedition.lcdui.Graphics;

final class GameScreen extends BaseWidget
{
    GameScreen(AppEngine host)
    {
        super(host);
    }

    public void start(int arg) {}

    public void handleKeys(int keys, int softKeys) {}

    public void update(int ms) {}

    public void pause() {}

    public void resume() {}

    public void dispose() {}

    public void paint(Graphics g) {}
}
