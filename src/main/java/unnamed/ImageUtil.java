package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Undercover's bitmap fonts and text banks.
 * A font is a glyph strip image and its .rff metrics: height, line height, offset, baseline,
 * first char, char count, then per char its x (short) and width (byte) in the strip.
 * A text bank (text1.bin, text2.bin in the language folder) is a short count, then per text its id (short) and UTF string.
 */
final class ImageUtil
{
    private static final String[] languagePaths = {"nfsuc/en/"};
    private static MIDlet midlet;
    private static byte[] header;
    private static byte language;
    private static String[] texts = new String[0];
    private static Graphics graphics;
    private static Image fontImage;
    private static byte[] metrics;

    private ImageUtil() {}

    static void init(MIDlet m)
    {
        midlet = m;
    }

    static void loadHeader(byte[] data)
    {
        header = data;
    }

    static int getHeaderByte(int index)
    {
        return header[index];
    }

    static String getLanguagePath(byte lang)
    {
        return languagePaths[lang];
    }

    static Object createFont(Image image, byte[] rff)
    {
        return new Object[] {image, rff};
    }

    static void setLanguage(byte lang)
    {
        language = lang;
    }

    static void loadTexts(int bank)
    {
        try
        {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(
                "/" + languagePaths[language] + "text" + bank + ".bin"));
            int count = in.readShort();
            for (int i = 0; i < count; i++)
            {
                int id = in.readShort();
                if (id >= texts.length)
                {
                    String[] grown = new String[id + 1];
                    System.arraycopy(texts, 0, grown, 0, texts.length);
                    texts = grown;
                }
                texts[id] = in.readUTF();
            }
            in.close();
        }
        catch (IOException e)
        {
            System.err.println("text bank " + bank + ": " + e);
        }
    }

    static void setGraphics(Graphics g)
    {
        graphics = g;
    }

    static void setFont(Object font)
    {
        Object[] parts = (Object[]) font;
        fontImage = (Image) parts[0];
        metrics = (byte[]) parts[1];
    }

    static int getFontHeight()
    {
        return metrics[0];
    }

    static int getLineHeight()
    {
        return metrics[1];
    }

    static int getFontOffset()
    {
        return metrics[2];
    }

    /** Offset in the metrics of the glyph entry for c; chars the font lacks are drawn as its first (a space). */
    private static int glyph(char c)
    {
        int index = c - (metrics[4] & 0xFF);
        if (index < 0 || index >= (metrics[5] & 0xFF))
        {
            index = 0;
        }
        return 6 + 3 * index;
    }

    private static int charWidth(char c)
    {
        return metrics[glyph(c) + 2] & 0xFF;
    }

    private static int width(TextBuffer text, int start, int end)
    {
        int w = 0;
        for (int i = start; i < end; i++)
        {
            w += charWidth(text.charAt(i));
        }
        return w;
    }

    static int getTextWidth(TextBuffer text)
    {
        return width(text, 0, text.length());
    }

    static void drawText(TextBuffer text, int x, int y, int anchor)
    {
        drawChars(text, 0, text.length(), x, y, anchor);
    }

    private static void drawChars(TextBuffer text, int start, int end, int x, int y, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= width(text, start, end) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= width(text, start, end);
        }
        if ((anchor & Graphics.BASELINE) != 0)
        {
            y -= metrics[3];
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= metrics[0];
        }
        for (int i = start; i < end; i++)
        {
            int g = glyph(text.charAt(i));
            int w = metrics[g + 2] & 0xFF;
            if (w > 0)
            {
                int gx = ((metrics[g] & 0xFF) << 8) | (metrics[g + 1] & 0xFF);
                graphics.drawRegion(fontImage, gx, 0, w, metrics[0], 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += w;
        }
    }

    static Object getTextTable()
    {
        return texts;
    }

    static TextBuffer getLanguageText(Object table, int id, TextBuffer into)
    {
        String[] strings = (String[]) table;
        into.setLength(0);
        if (id < 0 || id >= strings.length || strings[id] == null)
        {
            System.err.println("missing text " + id);
            return into;
        }
        AppEngine.appendText(into, strings[id]);
        return into;
    }

    static TextBuffer getText(int id, TextBuffer into)
    {
        return getLanguageText(texts, id, into);
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at each breakChar.
     * lines[0] is the line count, lines[k] the index where line k starts; one separator char ends each line but the last.
     */
    static void wrapText(TextBuffer text, short[] lines, int width, short breakChar)
    {
        int length = text.length();
        int count = 1;
        int start = 0;
        int space = -1;
        int w = 0;
        lines[1] = 0;
        for (int i = 0; i < length && count + 1 < lines.length; i++)
        {
            char c = text.charAt(i);
            if (c == breakChar)
            {
                start = i + 1;
            }
            else
            {
                if (c == ' ')
                {
                    space = i;
                }
                w += charWidth(c);
                if (w <= width || space < start)
                {
                    continue;
                }
                start = space + 1;
                i = space;
            }
            lines[++count] = (short) start;
            w = 0;
        }
        lines[0] = (short) count;
    }

    /** Draws count lines from line first (1-based), one line height apart. */
    static void drawLines(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor)
    {
        int last = Math.min(first + count - 1, lines[0]);
        for (int k = first; k <= last; k++)
        {
            int end = k < lines[0] ? lines[k + 1] - 1 : text.length();
            drawChars(text, lines[k], end, x, y, anchor);
            y += metrics[1];
        }
    }
}
