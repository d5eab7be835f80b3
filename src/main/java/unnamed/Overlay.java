/*
 * Shows a paged text screen. setContent reads a UTF title and body, then layout wraps the body
 * into lines and splits them into pages. paint draws the title, the current page and a page
 * counter, and handleKey turns pages or leaves overlay mode. setFonts must be called before
 * setContent or setSize, because layout reads fonts[1].
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The full-screen page AppEngine shows in overlay mode: the content of res 89 (a UTF title and a UTF body,
 * '|' breaking lines) in pages. Left/right turn the page; the right soft key or clear leaves overlay mode.
 */
final class Overlay
{
    private int width;
    private int height;
    private Object[] fonts;
    private TextBuffer title = new TextBuffer();
    private TextBuffer body = new TextBuffer();
    private TextBuffer pageText = new TextBuffer();
    /**
     * lines[0] holds the line count and lines[k] the start index of line k, so at most 254 lines
     * fit.
     */
    private short[] lines = new short[255];
    private int page;
    private int pageCount;
    private int linesPerPage;

    Overlay(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    final void setFonts(Object[] fonts)
    {
        this.fonts = fonts;
    }

    final void setContent(byte[] content)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
            AppEngine.appendText(title, in.readUTF());
            AppEngine.appendText(body, in.readUTF());
        }
        catch (IOException e)
        {
        }
        layout();
    }

    final void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
        layout();
    }

    private void layout()
    {
        ImageUtil.setFont(fonts[1]);
        ImageUtil.wrapText(body, lines, width - 8, (short) '|');
        // Four line heights are kept for the title and the counter. For example, a height of 160
        // with a line height of 12 gives (160-48)/12 = 9 lines per page, and never fewer than 1.
        linesPerPage = Math.max(1, (height - (ImageUtil.getLineHeight() << 2)) / ImageUtil.getLineHeight());
        // Rounds up, so 20 lines at 9 per page give 3 pages. wrapText always reports at least one
        // line, so pageCount is at least 1.
        pageCount = (lines[0] + linesPerPage - 1) / linesPerPage;
        page = 0;
    }

    final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        ImageUtil.setGraphics(g);
        ImageUtil.setFont(fonts[0]);
        ImageUtil.drawText(title, width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        int top = 4 + (ImageUtil.getLineHeight() << 1);
        ImageUtil.setFont(fonts[1]);
        // Lines are 1-based, so page p starts at line p*linesPerPage+1; drawLines stops at the
        // last line.
        ImageUtil.drawLines(body, lines, page * linesPerPage + 1, linesPerPage, 4, top, Graphics.TOP | Graphics.LEFT);
        pageText.setLength(0);
        AppEngine.appendText(pageText, (page + 1) + "/" + pageCount);
        ImageUtil.setFont(fonts[4]);
        ImageUtil.drawText(pageText, width >> 1, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    final void handleKey(int keyCode)
    {
        // Turning the page stops at the first and last page, so page stays in 0..pageCount-1.
        if ((keyCode == -3 || keyCode == '4') && page > 0)
        {
            page--;
        }
        else if ((keyCode == -4 || keyCode == '6') && page < pageCount - 1)
        {
            page++;
        }
        else if (keyCode == -7 || keyCode == -8)
        {
            AppEngine.getInstance().setOverlayMode(false);
        }
    }
}
