// Stand-in for Nokia UI's com.nokia.mid.ui.DirectUtils, which MicroEmulator does not serve.
// getDirectGraphics wraps a MIDP Graphics; a mirrored image is drawn with drawRegion and TRANS_MIRROR.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics g)
  {
    return new DirectGraphics()
    {
      public void drawImage(Image image, int x, int y, int anchor, int manipulation)
      {
        if ((manipulation & FLIP_HORIZONTAL) == 0) {
          g.drawImage(image, x, y, anchor);
        } else {
          g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        }
      }
    };
  }
}
