/*
 * Draws sprites as lists of draw commands replayed at a given position, using a colour palette and
 * sub-rectangles of loaded PNG sheets. loadColors, loadImages and loadAnimations fill the palette,
 * the image-part table and the per-frame command lists. loadSprite decodes a sheet into the images
 * slot for its asset index. drawSprite translates each command by x and y. Image commands clip to
 * their part and draw through Nokia DirectGraphics, optionally mirrored. A part whose sheet has
 * not been loaded is skipped, and getFrameWidth measures a frame from the same commands without
 * drawing.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Skin
{

    public Skin() {}

    /** color.dat: RGB triplets. */
    public final boolean loadColors(ResourceLoader2 loader)
    {
        DataInputStream in = new DataInputStream(loader.openStream(2));
        colors = new byte[AssetTable.sizes[2]];
        try
        {
            in.readFully(colors);
            in.close();
            return true;
        }
        catch(Throwable throwable)
        {
            return false;
        }
    }

    public final void setColor(Graphics graphics, int index)
    {
        // Palette entries are 3 bytes each, and the & 0xff reads them as unsigned 0–255 values.
        int offset = 3 * index;
        graphics.setColor(0xff & colors[offset + 0], 0xff & colors[offset + 1], 0xff & colors[offset + 2]);
    }

    /** image.dat: a count, then per image part the png asset id and its x, y, w, h. */
    public final boolean loadImages(ResourceLoader2 loader)
    {
        try
        {
            DataInputStream in = new DataInputStream(loader.openStream(4));
            // Each row holds the sheet's asset index, then the part's x, y, width and height
            // within that sheet.
            short table[][] = new short[in.readShort()][5];
            for(int i = 0; i < table.length; i++)
            {
                table[i][0] = in.readShort();
                table[i][1] = in.readShort();
                table[i][2] = in.readShort();
                table[i][3] = in.readShort();
                table[i][4] = in.readShort();
            }

            in.close();
            imageTable = table;
            return true;
        }
        catch(Exception exception)
        {
            imageTable = null;
            return false;
        }
    }

    /** animdata.dat: a count, then per anim its frames, each a list of draw commands. */
    public final boolean loadAnimations(ResourceLoader2 loader)
    {
        try
        {
            DataInputStream in = new DataInputStream(loader.openStream(0));
            int count = in.readShort();
            short parts[][][][] = new short[count][][][];
            // The outer index is the frame id used by drawSprite and getFrameWidth, and each frame
            // holds a list of parts.
            for(int frame = 0; frame != count; frame++)
            {
                byte nParts = in.readByte();
                short[][][] partCmds = new short[nParts][][];
                parts[frame] = partCmds;
                for(int part = 0; part != nParts; part++)
                {
                    // A per-part short is read and discarded.
                    in.readShort();
                    byte nCmds = in.readByte();
                    short[][] cmds = new short[nCmds][];
                    partCmds[part] = cmds;
                    for(int cmd = 0; cmd != nCmds; cmd++)
                    {
                        byte cmdType = in.readByte();
                        // element 0 holds the command type, the rest its arguments
                        short[] theCmd = null;
                        switch(cmdType)
                        {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                            case 12:
                                // Rectangle, arc, line and triangle commands carry four shorts,
                                // and types 2 and 7 are also stored.
                                theCmd = new short[5];
                                theCmd[1] = in.readShort();
                                theCmd[2] = in.readShort();
                                theCmd[3] = in.readShort();
                                theCmd[4] = in.readShort();
                                break;

                            case 0:
                            case 11:
                                // Image commands store the image-part index first, in slot 3, then
                                // x and y in slots 1 and 2.
                                theCmd = new short[4];
                                theCmd[3] = in.readShort();
                                theCmd[1] = in.readShort();
                                theCmd[2] = in.readShort();
                                break;

                            case 10:
                                theCmd = new short[2];
                                theCmd[1] = (short)in.readUnsignedByte();
                                break;

                            case 7:
                                theCmd = new short[3];
                                theCmd[1] = in.readShort();
                                theCmd[2] = in.readShort();
                                break;
                        }
                        // An unrecognised type leaves theCmd null, so this line throws and the
                        // whole load returns false.
                        theCmd[0] = cmdType;
                        cmds[cmd] = theCmd;
                    }

                }
            }

            in.close();
            partTable = parts;
            return true;
        }
        catch(Throwable throwable)
        {
            System.err.println(throwable);
            return false;
        }
    }

    public final boolean loadSprite(ResourceLoader2 loader, int resId)
    {
        // Each sheet is decoded at most once until unload clears its slot.
        if(images[resId] == null)
        {
            InputStream in = loader.openStream(resId);
            if(in == null)
            {
                System.err.println("Skin: missing " + AssetTable.fileNames[resId]);
                // A missing file is logged but reported as success, and drawSprite then skips its
                // parts.
                return true;
            }
            try
            {
                images[resId] = Image.createImage(in);
                in.close();
            }
            catch(Throwable throwable)
            {
                return false;
            }
        }
        return true;
    }

    public final void unload(int resId)
    {
        images[resId] = null;
    }

    public final void drawSpriteAt(Graphics graphics, int frame, int x, int y)
    {
        drawSprite(graphics, frame, 0, x, y);
    }

    public final void drawSprite(Graphics graphics, int frame, int part, int x, int y)
    {
        // A negative frame draws nothing.
        if(frame < 0)
            return;
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        short table[][] = imageTable;
        short cmds[][] = partTable[frame][part];
        int count = cmds.length;
        for(int index = 0; index != count; index++)
        {
            short cmd[] = cmds[index];
            short type = cmd[0];
            // Types 2 and 7 draw nothing. Type 1 narrows the clip for the following commands until
            // the next image command or the end restores it.
            if(type != 0 && type != 11)
            {
                if(type == 2 || type == 7)
                    continue;
                switch(type)
                {
                    case 1:
                        graphics.clipRect(x + cmd[1], y + cmd[2], cmd[3], cmd[4]);
                        break;
                    case 3:
                        graphics.drawRect(x + cmd[1], y + cmd[2], cmd[3] - 1, cmd[4] - 1);
                        break;
                    case 4:
                        graphics.fillRect(x + cmd[1], y + cmd[2], cmd[3], cmd[4]);
                        break;
                    case 5:
                        graphics.drawArc(x + cmd[1], y + cmd[2], cmd[3] - 1, cmd[4] - 1, 0, 360);
                        break;
                    case 6:
                        graphics.fillArc(x + cmd[1], y + cmd[2], cmd[3], cmd[4], 0, 360);
                        break;
                    case 8:
                        graphics.drawLine(x + cmd[1], y + cmd[2], x + cmd[3], y + cmd[4]);
                        break;
                    case 10:
                        setColor(graphics, cmd[1]);
                        break;
                    case 12:
                        // Right-angled triangle with its corner at (x1, y2).
                        graphics.fillTriangle(x + cmd[1], y + cmd[2], x + cmd[3], y + cmd[4], x + cmd[1], y + cmd[4]);
                        break;
                }
                continue;
            }
            int partX = x + cmd[1];
            int partY = y + cmd[2];
            short imagePart[] = table[cmd[3]];
            Image image = images[imagePart[0]];
            if(image == null)
                continue;
            // type 11 draws the image mirrored horizontally
            int mirrored = type == 0 ? 0 : 2;
            // Shifts the sheet so the part lands at partX. When flipped, the part's left edge sits
            // at sheet width − x − w. For example, sheet width 100, part x 10 and w 20 give partX
            // − 70.
            int drawX = mirrored != 0 ? partX - (image.getWidth() - imagePart[1] - imagePart[3]) : partX - imagePart[1];
            graphics.clipRect(partX, partY, imagePart[3], imagePart[4]);
            int manipulation = mirrored != 0 ? 0x2000 : 0;
            // Anchor 20 is TOP|LEFT, and 0x2000 is DirectGraphics.FLIP_HORIZONTAL.
            dg.drawImage(image, drawX, partY - imagePart[2], 20, manipulation);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private final int getPartX(short cmd[])
    {
        switch(cmd[0])
        {
        // Colour commands have no position.
        case 10:
            return 0;
        default:
            return cmd[1];
        }
    }

    private final int getPartWidth(short cmd[])
    {
        switch(cmd[0])
        {
        default:
            return 0;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            return cmd[3];
        case 8:
        case 12:
            return cmd[3] - cmd[1];
        case 0:
        case 11:
            // The part index is masked so it reads as unsigned.
            return imageTable[cmd[3] & 0xFFFF][3];
        }
    }

    /**
     * Width is the span from the leftmost command edge to the rightmost, ignoring colour commands.
     * For example, a rectangle at x −5 with width 10 plus an image part at x 3 with width 12 gives
     * 15 − (−5) = 20.
     */
    public final int getFrameWidth(int frame, int part)
    {
        short cmds[][] = partTable[frame][part];
        int count = cmds.length;
        if(count == 0)
            return 0;
        int minX = 0x7fffffff;
        int maxX = 0x80000000;
        for(int idx = 0; idx != count; idx++)
        {
            if(cmds[idx][0] == 10)
                continue;
            int left = getPartX(cmds[idx]);
            int right = left + getPartWidth(cmds[idx]);
            if(left < minX)
                minX = left;
            if(right > maxX)
                maxX = right;
        }

        return maxX - minX;
    }

    private byte colors[];
    private short partTable[][][][];
    private short imageTable[][];
    /**
     * One slot per asset file, indexed the same way as ResourceLoader2.openStream.
     */
    private Image images[] = new Image[AssetTable.fileNames.length];
}
