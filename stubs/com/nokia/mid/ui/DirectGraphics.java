// Stand-in for Nokia UI's com.nokia.mid.ui.DirectGraphics, which MicroEmulator does not serve.
// Only what SpriteData and Skin call: drawImage with manipulation 0 or FLIP_HORIZONTAL.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
  int FLIP_HORIZONTAL = 0x2000;

  void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
