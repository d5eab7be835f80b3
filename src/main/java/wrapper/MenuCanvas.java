/*
 * Two-entry launcher menu on a full-screen canvas. The constructor loads both icons and
 * precomputes positions from the default font height and the icon sizes. keyPressed moves the
 * selection, launches the chosen game or exits, then repaints. paint draws the title, a red frame
 * around the selected entry, the icons, the labels and the soft-key captions. selectedIndex links
 * keyPressed to paint, and landscape is recomputed on each paint.
 */
package wrapper;

import com.ea.nfsmw2.MonkeyApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameLauncher;

final class MenuCanvas extends Canvas
{
  
  private BundleMidlet midlet;
  private int selectedIndex = 0;
  /**
   * selectedIndex holds one of these two values and starts at the first.
   */
  private int nfsProIndex = 0;
  private int undercoverIndex = 1;
  private Image nfsProIcon;
  private Image undercoverIcon;
  private GameLauncher launcher = null;
  private int fontHeight = 0;
  private int spacing;
  private int nfsProIconX;
  private int nfsProIconY;
  private int undercoverIconX;
  private int undercoverIconY;
  private int nfsProLabelX;
  private int nfsProLabelY;
  private int undercoverLabelX;
  private int undercoverLabelY;
  private int highlightWidth;
  private int highlightHeight;
  private boolean landscape = false;

  public MenuCanvas(BundleMidlet midlet) {
    this.midlet = midlet;
    // before the first paint: MicroEmulator keeps the title strip of a canvas first shown in normal mode
    setFullScreenMode(true);

    try
    {
      this.nfsProIcon = 
        Image.createImage("/nfsprostreet/nfsps_icon.png");
      this.undercoverIcon = 
        Image.createImage("/nfsuc_icon.png");
    }
    catch (Exception e)
    {
    }

    this.fontHeight = Font.getDefaultFont().getHeight();
    this.spacing = 20; 
    this.nfsProIconX = 10;
    // Icons sit 10 pixels from the left and below the title row, and the second icon sits 10
    // pixels under the first.
    this.nfsProIconY = this.fontHeight + 10;
    this.undercoverIconY = (this.nfsProIconY + this.nfsProIcon.getHeight() + 10); 
    // Labels sit 10 pixels right of their icon and are centred vertically on it.
    this.nfsProLabelX = (this.nfsProIconX + this.nfsProIcon.getWidth() + 10); 
    this.nfsProLabelY = (this.nfsProIconY + 
      (this.nfsProIcon.getHeight() - 
      this.fontHeight) / 2); 
    this.undercoverIconX = 10; 
    this.undercoverLabelX = (this.undercoverIconX + this.undercoverIcon.getWidth() + 10); 
    this.undercoverLabelY = (this.undercoverIconY + 
      (this.undercoverIcon.getHeight() - 
      this.fontHeight) / 2);
    // The frame is drawn 2 pixels up and left of an icon and is sized from the first icon only;
    // example: a 40-pixel icon gives a width of 40 + 140 + 22 = 202.
    this.highlightWidth = (this.nfsProIcon.getWidth() + 7 * this.spacing + 
      2 + 10 + 10);
    this.highlightHeight = (this.nfsProIcon.getHeight() + 4);
  }

  public final void keyPressed(int keyCode)
  {
    // Key codes -1 and -2 both just toggle between the two entries, since there are only two.
    if (keyCode == -1)
    {
      if (this.selectedIndex == this.nfsProIndex) {
        this.selectedIndex = this.undercoverIndex;
      } else {
        this.selectedIndex = this.nfsProIndex;
      }
    }
    else if (keyCode == -2)
    {
      if (this.selectedIndex == this.undercoverIndex) {
        this.selectedIndex = this.nfsProIndex;
      } else {
        this.selectedIndex = this.undercoverIndex;
      }
    }
    else if ((keyCode == -5) || (keyCode == -6))
    {
      
      // -5 or -6 launches the selected game; any exception from the launch is caught here.
      if (this.selectedIndex == this.nfsProIndex) {
        try {
          this.launcher = new GameLauncher(this.midlet);
          this.launcher.launch();
        } catch (Exception e) {
        }
      } else if (this.selectedIndex == this.undercoverIndex) {
        try {
          
          new MonkeyApp(this.midlet);
          // start is called through the static MonkeyApp.instance, not on the object just
          // constructed.
          MonkeyApp.instance.start();
        } catch (Exception e) {
          System.out.println("EXP in starting undercover " + e);
        }
      }
      
    } else if (keyCode == -7)
    {
      this.midlet.notifyDestroyed();
    }

    repaint();
  }

  public final void paint(Graphics g)
  {
    setFullScreenMode(true);

    try
    {
      int width = getWidth();
      int height = getHeight();

      // Landscape means wider than tall; it only changes where the soft-key captions go.
      if (width > height) {
        this.landscape = true;
      } else if (this.landscape) {
        this.landscape = false;

      }

    }
    catch (Exception e)
    {
    }

    g.setColor(0);
    g.fillRect(0, 0, getWidth(), 
      getHeight());
    g.setColor(16777215);
    // Anchor 17 is TOP|HCENTER, so the title is centred on the top edge; colours are 0xRRGGBB
    // values.
    g.drawString(" NFS 2 For 1 ", getWidth() / 2, 0, 17);

    g.setColor(16711680);
    if (this.selectedIndex == this.nfsProIndex)
    {
      g.drawRect(this.nfsProIconX - 2, this.nfsProIconY - 2, 
        this.highlightWidth, this.highlightHeight);
    }
    else {
      g.drawRect(this.undercoverIconX - 2, this.undercoverIconY - 2, 
        this.highlightWidth, this.highlightHeight);
    }

    g.setColor(16777215);
    g.drawImage(this.nfsProIcon, this.nfsProIconX, 
      this.nfsProIconY, 20);
    g.drawString("NFS ProStreet", this.nfsProLabelX, this.nfsProLabelY, 
      20);
    g.drawImage(this.undercoverIcon, this.undercoverIconX, 
      this.undercoverIconY, 20);
    g.drawString("Undercover", this.undercoverLabelX, this.undercoverLabelY, 
      20);

    // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT: portrait puts SELECT bottom-left and EXIT
    // bottom-right, while landscape puts SELECT bottom-right and EXIT top-right.
    if (!this.landscape)
    {
      g.drawString("SELECT", 2, getHeight() - 
        this.fontHeight - 2, 20);
      g.drawString("EXIT", getWidth(), 
        getHeight() - this.fontHeight - 2, 24);
      return;
    }

    g.drawString("SELECT", getWidth() - 2, 
      getHeight() - this.fontHeight - 2, 24);
    g.drawString("EXIT", getWidth() - 2, 2, 
      24);
  }
}
