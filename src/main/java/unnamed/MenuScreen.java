// Smallest form until its own issue fills it
package unnamed;

import javax.microedition.lcdui.Graphics;

final class MenuScreen extends BaseWidget
{
    MenuScreen(AppEngine host)
    {
        super(host);
    }

    public void start(int arg) {}

    public void handleKeys(int keys, int softKeys) {}

    public void update(int ms) {}

    public void pause() {}

    public void resume() {}

    public void dispose() {}

    public void paint(Graphics g)
    {
        SpriteData.setColorIndex(g, 0);
        g.fillRect(0, 0, host.getWidth(), host.getHeight());
        host.drawText(g, 1, 3, host.getHalfWidth(), host.getHalfHeight(), Graphics.TOP | Graphics.HCENTER);
    }
}
