/*
 * Loads and draws frame-based vector and image sprites from packed resources. Loaders fill static
 * tables: a palette of RGB triples, an image table of source rectangles, and per-frame part
 * durations and draw commands. Images are cached in one row of 133 slots keyed by
 * KeyTable.imageIds. Drawing walks a part's command list, so the palette, image table and frame
 * table, plus the images a frame uses (via loadImage), must be loaded before drawing or measuring.
 * Each command is a short array whose element 0 is its type, and image commands index the image
 * table, which names a cache slot.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData
{

    private SpriteData() {}

    /**
     * Reads the palette resource into a byte array sized from ResourceTable.sizes, and returns
     * false if reading throws.
     */
    public static final boolean loadPalette(ScalingImageLoader loader)
    {
        DataInputStream in = new DataInputStream(loader.openResource(64));
        palette = new byte[ResourceTable.sizes[64]];
        try
        {
            in.read(palette);
            in.close();
            return true;
        }
        catch(Throwable throwable)
        {
            return false;
        }
    }

    public static final void setColorIndex(Graphics graphics, int colorIndex)
    {
        // Each colour takes three bytes in R, G, B order, so index 2 reads bytes 6, 7 and 8.
        // Masking with 0xff turns the signed bytes into 0 to 255.
        int offset = 3 * colorIndex;
        graphics.setColor(0xff & palette[offset + 0], 0xff & palette[offset + 1], 0xff & palette[offset + 2]);
    }

    public static final boolean loadImageTable(ScalingImageLoader loader)
    {
        try
        {
            // There are 313 rows of five shorts, as drawFrame uses them: element 0 is an image
            // cache slot, 1 and 2 the source x and y inside that image, and 3 and 4 the width and
            // height.
            short table[][] = new short[313][5];
            DataInputStream in = new DataInputStream(loader.openResource(79));
            for(int i = 0; i < 313; i++)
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
        catch(IOException ioexception)
        {
            // A read failure clears the table, so image commands cannot be resolved afterwards.
            imageTable = null;
            return false;
        }
    }

    public static final boolean loadFrameTable(ScalingImageLoader loader)
    {
        try
        {
            // Per frame, the stream holds a byte part count. Each part then has a short duration,
            // a byte command count and its commands, each a type byte followed by its arguments.
            // The new tables replace the old ones only after all 246 frames are read.
            short durations[][] = new short[246][];
            short commands[][][][] = new short[246][][][];
            DataInputStream in = new DataInputStream(loader.openResource(0));
            for(int frame = 0; frame != 246; frame++)
            {
                byte nParts = in.readByte();
                short frameDurations[] = new short[nParts];
                durations[frame] = frameDurations;
                short[][][] partCmds = new short[nParts][][];
                commands[frame] = partCmds;
                for(int part = 0; part != nParts; part++)
                {
                    frameDurations[part] = in.readShort();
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
                                // Clip and shape commands store x, y, width and height in slots 1
                                // to 4.
                                theCmd = new short[5];
                                theCmd[1] = in.readShort();
                                theCmd[2] = in.readShort();
                                theCmd[3] = in.readShort();
                                theCmd[4] = in.readShort();
                                break;

                            case 8:
                            case 12:
                                // Line and triangle commands store two points: x1, y1, x2, y2.
                                theCmd = new short[5];
                                theCmd[1] = in.readShort();
                                theCmd[2] = in.readShort();
                                theCmd[3] = in.readShort();
                                theCmd[4] = in.readShort();
                                break;

                            case 0:
                            case 11:
                                // Image commands read the image-table row first into slot 3, then
                                // x and y into slots 1 and 2.
                                theCmd = new short[4];
                                theCmd[3] = in.readShort();
                                theCmd[1] = in.readShort();
                                theCmd[2] = in.readShort();
                                break;

                            case 10:
                                theCmd = new short[2];
                                // Colour commands carry one palette index from 0 to 255.
                                theCmd[1] = (short)in.readUnsignedByte();
                                break;

                            case 7:
                                // Anchor commands store an x and y that findAnchor reads back.
                                theCmd = new short[3];
                                theCmd[1] = in.readShort();
                                theCmd[2] = in.readShort();
                                break;
                        }
                        // A type not listed above leaves theCmd null, so this line throws and the
                        // whole load returns false.
                        theCmd[0] = cmdType;
                        cmds[cmd] = theCmd;
                    }

                }
            }

            in.close();
            partDurations = durations;
            partCommands = commands;
            return true;
        }
        catch(Throwable throwable)
        {
            System.out.println(throwable);
            return false;
        }
    }

    public static final boolean loadImage(ScalingImageLoader loader, int resId)
    {
        int scale;
        new StringBuffer().append("Animmngr.loadImage, resID = ").append(resId).toString();
        int slot;
        // A linear search finds the cache slot of resId, so ids absent from KeyTable.imageIds
        // cannot be cached.
        for(slot = 0; slot < 133 && resId != KeyTable.imageIds[slot]; slot++);
        if(133 == slot)
            return false;
        Image loaded[] = images[0];
        // An already filled slot is left as it is and counts as success.
        if(loaded[slot] == null)
        {
            long flags;
            // If getGroupBase returns -1, the image is loaded directly and a null result fails. If
            // it returns resId itself, the image is loaded directly and success is reported even
            // when the load gave null.
            int baseId = AppEngine.getGroupBase(flags = AppEngine.getResourceFlags(resId));
            if(baseId != -1)
            {
                if(baseId == resId)
                    loaded[slot] = ScalingImageLoader.loadImage(resId);
                else
                {
                    // 16.16 fixed-point scale chosen from the flag bits
                    scale = 0x10000;
                    // The first set bit wins, checked from 0x10000 upward: 57344/65536 is 0.875,
                    // then 0.75, 0.625, 0.5, 0.375, 0.25 and 0.125. Example: flags with 0x80000
                    // set and no earlier bit give 32768, half the base image's size on both axes.
                    if((flags & 0x10000L) != 0L)
                        scale = 57344;
                    else
                    if((flags & 0x20000L) != 0L)
                        scale = 49152;
                    else
                    if((flags & 0x40000L) != 0L)
                        scale = 40960;
                    else
                    if((flags & 0x80000L) != 0L)
                        scale = 32768;
                    else
                    if((flags & 0x100000L) != 0L)
                        scale = 24576;
                    else
                    if((flags & 0x200000L) != 0L)
                        scale = 16384;
                    else
                    if((flags & 0x400000L) != 0L)
                        scale = 8192;
                    // With no scale bit set, the resource itself is loaded rather than derived
                    // from the base image.
                    if(scale == 0x10000)
                        loaded[slot] = ScalingImageLoader.loadImage(resId);
                    else
                        loaded[slot] = loader.getScaledImage(baseId, scale, scale);
                }
            } else
            {
                Image image = loaded[slot] = ScalingImageLoader.loadImage(resId);
                if(image == null)
                    return false;
            }
        }
        return true;
    }

    /**
     * Drops only the cache reference, and returns false when resId has no slot.
     */
    public static final boolean unloadImage(int resId)
    {
        int slot;
        for(slot = 0; slot < 133 && resId != KeyTable.imageIds[slot]; slot++);
        if(133 == slot)
            return false;
        Image loaded[] = images[0];
        loaded[slot] = null;
        return true;
    }

    public static final Audio newContext()
    {
        return new Audio();
    }

    /**
     * Runs one part's commands in order with the origin at x, y, and a negative frame number draws
     * nothing.
     */
    public static final void drawFrame(Graphics graphics, int frame, int part, int x, int y)
    {
        if(frame < 0)
            return;
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        // The caller's clip is saved because clip commands and image commands narrow it.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        short rects[][] = imageTable;
        Image loaded[] = images[0];
        short cmds[][] = partCommands[frame][part];
        int count = cmds.length;
        for(int i = 0; i != count; i++)
        {
            short cmd[] = cmds[i];
            short type = cmd[0];
            if(type != 0 && type != 11)
            {
                // Types 2 and 7 draw nothing here; type 7 holds anchor points.
                if(type == 2 || type == 7)
                    continue;
                switch(type)
                {
                    case 1:
                        // Narrows the clip for the commands that follow, until the next image
                        // command or the end of the part restores the caller's clip.
                        graphics.clipRect(x + cmd[1], y + cmd[2], cmd[3], cmd[4]);
                        break;
                    case 3:
                        // One is subtracted because drawRect and drawArc cover width plus one
                        // pixels, so outlines match the filled size.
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
                        setColorIndex(graphics, cmd[1]);
                        break;
                    case 12:
                        // The third corner is x1, y2, which makes a right triangle from the two
                        // stored points.
                        graphics.fillTriangle(x + cmd[1], y + cmd[2], x + cmd[3], y + cmd[4], x + cmd[1], y + cmd[4]);
                        break;
                }
                continue;
            }
            int left = x + cmd[1];
            int top = y + cmd[2];
            // cmd[3] picks the image-table row, and that row's slot is masked into an unsigned
            // cache index. An image that is not loaded is skipped.
            short rect[] = rects[cmd[3]];
            Image image = loaded[0xffff & rect[0]];
            if(image == null)
                continue;
            // 20 is Graphics.TOP | Graphics.LEFT, so drawX and top - rect[2] give the image's
            // top-left corner.
            int anchor = 20;
            // type 11 draws the image mirrored horizontally
            int mirrored = type == 0 ? 0 : 2;
            // The image is shifted so that its source rectangle lands at left, top. When mirrored,
            // that rectangle starts width - x - w from the left. Example: an image 100 wide with
            // rect x 10 and width 20 gives drawX = left - 70, so columns 70 to 89 of the flipped
            // image fall at left.
            int drawX = mirrored != 0 ? left - (image.getWidth() - rect[1] - rect[3]) : left - rect[1];
            // Clipping to the rectangle's size hides the rest of the image sheet.
            graphics.clipRect(left, top, rect[3], rect[4]);
            // 0x2000 is DirectGraphics.FLIP_HORIZONTAL.
            int manipulation = mirrored != 0 ? 0x2000 : 0;
            dg.drawImage(image, drawX, top - rect[2], anchor, manipulation);
            // Restoring the clip after each image also cancels any earlier type 1 clip.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws only the shape, line and triangle commands of a part, scaled by the 16.16 factors
     * scaleX and scaleY and optionally mirrored about x. Image, clip, anchor and type 2 commands
     * are skipped, while colour commands still set the colour.
     */
    public static final void drawFrameParts(Graphics g, int frame, int part, int x, int y, int scaleX, int scaleY, boolean flipX)
    {
        final short PART_DRAW_LINE = 8;
        if(frame < 0)
            return;
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();
        short[][] cmds = partCommands[frame][part];
        int  count = cmds.length;
        for(int i = 0; i != count; i++)
        {
            short[] cmd = cmds[i];
            short type = cmd[0];
            if(type == 0 || type == 11)
                continue;
            if(type == 2 || type == 7)
                continue;
            if(type == 10)
            {
                setColorIndex(g, cmd[1]);
                continue;
            }
            // Adding 65535 before the shift rounds any fraction up: a 16.16 result of 5.5 (360448)
            // becomes (360448 + 65535) >> 16 = 6.
            int partX = 65535 + FixedMath2.mulFix16(getPartX(cmd) << 16, scaleX) >> 16;
            int partY = 65535 + FixedMath2.mulFix16(getPartY(cmd) << 16, scaleY) >> 16;
            int partWidth = 65535 + FixedMath2.mulFix16(getPartWidth(cmd) << 16, scaleX) >> 16;
            int partHeight = 65535 + FixedMath2.mulFix16(getPartHeight(cmd) << 16, scaleY) >> 16;
            // Lines and triangles store a start point and an extent, so both are negated. Boxes
            // are mirrored whole, so x 10 with width 5 becomes -15 and spans -15 to -10.
            if(flipX)
            {
                switch(type)
                {
                    case PART_DRAW_LINE:
                    case 12:
                        partX = -partX;
                        partWidth = -partWidth;
                        break;
                    default:
                        partX = -partX - partWidth;
                        break;
                }
            }
            switch(type)
            {
                default:
                    break;
                case 3:
                    g.drawRect(x + partX, y + partY, partWidth, partHeight);
                    break;
                case 4:
                    g.fillRect(x + partX, y + partY, partWidth, partHeight);
                    break;
                case 5:
                    g.drawArc(x + partX, y + partY, partWidth, partHeight, 0, 360);
                    break;
                case 6:
                    g.fillArc(x + partX, y + partY, partWidth, partHeight, 0, 360);
                    break;
                case PART_DRAW_LINE:
                    g.drawLine(x + partX, y + partY, x + partX + partWidth, y + partY + partHeight);
                    break;
                case 12:
                    g.fillTriangle(x + partX, y + partY, x + partX + partWidth, y + partY + partHeight, x + partX, y + partY + partHeight);
                    break;
            }
        }

        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    /**
     * Gives the number of parts in a frame, from the count read by loadFrameTable.
     */
    public static final int getPartCount(int frame)
    {
        short durations[] = partDurations[frame];
        return durations.length;
    }

    public static final short getPartDuration(int frame, int part)
    {
        short durations[] = partDurations[frame];
        return durations[part];
    }

    /**
     * Gives slot 1 for every positioned type, including images, and 0 for colour and unknown
     * types.
     */
    private static final int getPartX(short cmd[])
    {
        switch(cmd[0])
        {
        default:
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 12:
            return cmd[1];

        case 10:
            break;

        case 0:
        case 11:
            return cmd[1];
        }
        return 0;
    }

    private static final int getPartY(short cmd[])
    {
        switch(cmd[0])
        {
        default:
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 12:
            return cmd[2];

        case 10:
            break;

        case 0:
        case 11:
            return cmd[2];
        }
        return 0;
    }

    /**
     * Gives the stored width for shapes, x2 - x1 for lines and triangles, the image-table width
     * for image commands, and 0 otherwise.
     */
    private static final int getPartWidth(short cmd[])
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
	    return cmd[3] - cmd[1];
        case 12:
	    return cmd[3] - cmd[1];
        case 7:
        case 10:
            return 0;
        case 9:
            return 0;
        case 0:
        case 11:
            // cmd[3] is masked so that it works as an unsigned row index.
            return imageTable[cmd[3] & 0xFFFF][3];
        }
    }

    private static final int getPartHeight(short cmd[])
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
            return cmd[4];
        case 8:
	    return cmd[4] - cmd[2];
        case 12:
	    return cmd[4] - cmd[2];
        case 7:
        case 10:
            return 0;
        case 9:
            return 0;
        case 0:
        case 11:
            return imageTable[cmd[3] & 0xFFFF][4];
        }
    }

    /**
     * Measures from the smallest left edge to the largest right edge of all non-colour commands.
     * Example: a box at x -4 with width 10 plus a line from 2 to 12 gives 12 - (-4) = 16. A part
     * with no commands measures 0.
     */
    public static final int getFrameWidth(int frame, int part)
    {
        short cmds[][] = partCommands[frame][part];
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

    /**
     * Makes the same measurement vertically, using getPartY and getPartHeight.
     */
    public static final int getFrameHeight(int frame, int part)
    {
        short cmds[][] = partCommands[frame][part];
        int count = cmds.length;
        if(count == 0)
            return 0;
        int minY = 0x7fffffff;
        int maxY = 0x80000000;
        for(int idx = 0; idx != count; idx++)
        {
            if(cmds[idx][0] == 10)
                continue;
            int top = getPartY(cmds[idx]);
            int bottom = top + getPartHeight(cmds[idx]);
            if(top < minY)
                minY = top;
            if(bottom > maxY)
                maxY = bottom;
        }

        return maxY - minY;
    }

    /**
     * anchorId counts only type 7 commands, starting from zero, so with anchors at list positions
     * 1 and 4, anchorId 1 returns the second. out needs at least two elements, and on a miss it is
     * set to 0, 0.
     */
    public static final boolean findAnchor(int out[], int frameIndex, int partIndex, int anchorId)
    {
        short cmds[][] = partCommands[frameIndex][partIndex];
        int count = 0;
        int length = cmds.length;
        for(int idx = 0; idx != length; idx++)
        {
            if(cmds[idx][0] != 7)
                continue;
            if(count == anchorId)
            {
                out[0] = cmds[idx][1];
                out[1] = cmds[idx][2];
                return true;
            }
            count++;
        }

        out[0] = 0;
        out[1] = 0;
        return false;
    }

    /**
     * Returns the cached image behind the part's first image command, which is null if that image
     * was never loaded. Returns null when the part has no image command.
     */
    public static final Image getFirstImage(int frame, int part, int i)
    {
        short cmds[][] = partCommands[frame][part];
        int count = cmds.length;
        for(int idx = 0; idx != count; idx++)
        {
            short type = cmds[idx][0];
            if(type == 0 || type == 11)
            {
                short rectIndex = cmds[idx][3];
                short slot = imageTable[rectIndex][0];
                return images[0][slot];
            }
        }

        return null;
    }

    /**
     * Draws whichever frame and part the context reports, at x, y.
     */
    public static final void drawFrameAt(Graphics graphics, Audio context, int x, int y)
    {
        drawFrame(graphics, context.getFrame(), context.getPart(), x, y);
    }

    private static byte palette[];
    private static short partDurations[][];
    private static short partCommands[][][][];
    private static short imageTable[][];
    /**
     * One row of 133 slots, matching the 133 entries that loadImage and unloadImage search.
     */
    private static Image images[][] = new Image[1][133];

    static
    {
        for(int i = 0; i < 1; i++)
        {
            for(int j = 0; j < 133; j++)
                images[i][j] = null;

        }

    }
}
