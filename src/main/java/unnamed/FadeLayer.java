/*
 * Dims a rectangle by drawing a translucent black tile over it in 8-pixel strips. paint builds an
 * ARGB tile whose alpha is 255 minus the low byte of level, then reuses it until level or width
 * changes. It repeats the tile down the rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Darkens a rectangle: level 0xFFFFFF leaves it as it is, 0 paints it black. */
final class FadeLayer
{
    private static final int TILE_HEIGHT = 8;
    private int x;
    private int y;
    private int width;
    private int height;
    private int level;
    private Image tile;
    private int tileLevel = -1;

    final void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    final void setLevel(int level)
    {
        this.level = level;
    }

    final void paint(Graphics g)
    {
        if (tile == null || tileLevel != level || tile.getWidth() != width)
        {
            int[] argb = new int[width * TILE_HEIGHT];
            int alpha = (255 - (level & 0xFF)) << 24;
            for (int i = 0; i < argb.length; i++)
            {
                argb[i] = alpha;
            }
            tile = Image.createRGBImage(argb, width, TILE_HEIGHT, true);
            tileLevel = level;
        }
        for (int row = y; row < y + height; row += TILE_HEIGHT)
        {
            // The last strip is cut to fit; for example, a height of 20 draws rows of 8, 8 and 4.
            g.drawRegion(tile, 0, 0, width, Math.min(TILE_HEIGHT, y + height - row), 0, x, row, Graphics.TOP | Graphics.LEFT);
        }
    }
}
