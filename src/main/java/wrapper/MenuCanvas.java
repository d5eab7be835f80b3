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
  private int firstIndex = 0;
  private int undercoverIndex = 1;
  private Image nfsProIcon;
  private Image undercoverIcon;
  private GameLauncher launcher = null;
  private int fontHeight = 0;
  private int spacing;
  private int icon1X;
  private int icon1Y;
  private int icon2X;
  private int icon2Y;
  private int label1X;
  private int label1Y;
  private int label2X;
  private int label2Y;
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
    catch (Exception localException)
    {
    }

    this.fontHeight = Font.getDefaultFont().getHeight();
    this.spacing = 20; 
    this.icon1X = 10;
    this.icon1Y = this.fontHeight + 10;
    this.icon2Y = (this.icon1Y + this.nfsProIcon.getHeight() + 10); 
    this.label1X = (this.icon1X + this.nfsProIcon.getWidth() + 10); 
    this.label1Y = (this.icon1Y + 
      (this.nfsProIcon.getHeight() - 
      this.fontHeight) / 2); 
    this.icon2X = 10; 
    this.label2X = (this.icon2X + this.undercoverIcon.getWidth() + 10); 
    this.label2Y = (this.icon2Y + 
      (this.undercoverIcon.getHeight() - 
      this.fontHeight) / 2);
    this.highlightWidth = (this.nfsProIcon.getWidth() + 7 * this.spacing + 
      2 + 10 + 10);
    this.highlightHeight = (this.nfsProIcon.getHeight() + 4);
  }

  public final void keyPressed(int paramInt)
  {
    if (paramInt == -1)
    {
      if (this.selectedIndex == this.firstIndex) {
        this.selectedIndex = this.undercoverIndex;
      } else {
        this.selectedIndex = this.firstIndex;
      }
    }
    else if (paramInt == -2)
    {
      if (this.selectedIndex == this.undercoverIndex) {
        this.selectedIndex = this.firstIndex;
      } else {
        this.selectedIndex = this.undercoverIndex;
      }
    }
    else if ((paramInt == -5) || (paramInt == -6))
    {
      
      if (this.selectedIndex == this.firstIndex) {
        try {
          this.launcher = new GameLauncher(this.midlet);
          this.launcher.launch();
        } catch (Exception localException1) {
        }
      } else if (this.selectedIndex == this.undercoverIndex) {
        try {
          
          new MonkeyApp(this.midlet);
          MonkeyApp.instance.start();
        } catch (Exception exp2) {
          System.out.println("EXP in starting undercover " + exp2);
        }
      }
      
    } else if (paramInt == -7)
    {
      this.midlet.notifyDestroyed();
    }

    repaint();
  }

  public final void paint(Graphics paramGraphics)
  {
    setFullScreenMode(true);

    try
    {
      int j = getWidth();
      int k = getHeight();

      if (j > k) {
        this.landscape = true;
      } else if (this.landscape) {
        this.landscape = false;

      }

    }
    catch (Exception localException)
    {
    }

    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, getWidth(), 
      getHeight());
    paramGraphics.setColor(16777215);
    paramGraphics.drawString(" NFS 2 For 1 ", getWidth() / 2, 0, 17);

    paramGraphics.setColor(16711680);
    if (this.selectedIndex == this.firstIndex)
    {
      paramGraphics.drawRect(this.icon1X - 2, this.icon1Y - 2, 
        this.highlightWidth, this.highlightHeight);
    }
    else {
      paramGraphics.drawRect(this.icon2X - 2, this.icon2Y - 2, 
        this.highlightWidth, this.highlightHeight);
    }

    paramGraphics.setColor(16777215);
    paramGraphics.drawImage(this.nfsProIcon, this.icon1X, 
      this.icon1Y, 20);
    paramGraphics.drawString("NFS ProStreet", this.label1X, this.label1Y, 
      20);
    paramGraphics.drawImage(this.undercoverIcon, this.icon2X, 
      this.icon2Y, 20);
    paramGraphics.drawString("Undercover", this.label2X, this.label2Y, 
      20);

    if (!this.landscape)
    {
      paramGraphics.drawString("SELECT", 2, getHeight() - 
        this.fontHeight - 2, 20);
      paramGraphics.drawString("EXIT", getWidth(), 
        getHeight() - this.fontHeight - 2, 24);
      return;
    }

    paramGraphics.drawString("SELECT", getWidth() - 2, 
      getHeight() - this.fontHeight - 2, 24);
    paramGraphics.drawString("EXIT", getWidth() - 2, 2, 
      24);
  }
}
