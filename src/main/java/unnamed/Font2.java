/*
 * Draws text from a single-row glyph strip. load reads each glyph's x offset and width into
 * parallel arrays, then the strip image. measure sums width plus spacing per glyph, and drawText
 * moves the start point for the anchor before copying glyphs left to right. Both stop after len
 * codes or at the first negative code.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A bitmap font of glyph codes (GameCanvasView.encodeText); a code below 0 ends a text. */
public final class Font2
{
	private Image image;
	private int height;
	private int spacing;
	private short[] glyphX;
	private byte[] glyphWidth;

	/**
	 * Reads the font description at the asset index: u8 height, u8 spacing, u8 count,
	 * count x {s16 x, u8 width}; the glyphs stand in one row in the png at index + 1.
	 */
	public static Font2 load(ResourceLoader2 loader, int index, int rows)
	{
		Font2 font = new Font2();
		try {
			DataInputStream in = new DataInputStream(loader.openStream(index));
			font.height = in.readUnsignedByte();
			font.spacing = in.readUnsignedByte();
			int count = in.readUnsignedByte();
			font.glyphX = new short[count];
			font.glyphWidth = new byte[count];
			for (int code = 0; code < count; ++code) {
				font.glyphX[code] = in.readShort();
				font.glyphWidth[code] = in.readByte();
			}
			in.close();
			InputStream png = loader.openStream(index + 1);
			font.image = Image.createImage(png);
			png.close();
		} catch (IOException e) {
			// On a read error the font is still returned, with only the fields read before the
			// failure set.
			System.err.println("Font2: cannot read " + AssetTable.fileNames[index]);
		}
		return font;
	}

	public final int getHeight()
	{
		return this.height;
	}

	public final int getSpacing()
	{
		return this.spacing;
	}

	public final int charWidth(byte code)
	{
		return code < 0 ? 0 : this.glyphWidth[code] + this.spacing;
	}

	public final int measure(byte[] codes, int off, int len)
	{
		int width = 0;
		for (int i = off; i < off + len && codes[i] >= 0; ++i) {
			width += this.glyphWidth[codes[i]] + this.spacing;
		}
		return width;
	}

	public final void drawText(Graphics g, byte[] codes, int off, int len, int x, int y, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0) {
			// Half the measured width; for example, a width of 41 shifts x by 20, so odd-width
			// text sits one pixel right.
			x -= this.measure(codes, off, len) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= this.measure(codes, off, len);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.height;
		}
		for (int i = off; i < off + len && codes[i] >= 0; ++i) {
			int width = this.glyphWidth[codes[i]];
			// A zero-width glyph draws nothing but still advances by the spacing.
			if (width > 0) {
				g.drawRegion(this.image, this.glyphX[codes[i]], 0, width, this.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += width + this.spacing;
		}
	}
}
