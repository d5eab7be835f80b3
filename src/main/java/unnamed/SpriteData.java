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

    public static final boolean loadPalette(ScalingImageLoader loader)
    {
        DataInputStream datainputstream = new DataInputStream(loader.openResource(64));
        char c = '@';
        data = new byte[ResourceTable.sizes[c]];
        try
        {
            datainputstream.read(data);
            datainputstream.close();
            return true;
        }
        catch(Throwable throwable)
        {
            return false;
        }
    }

    public static final void setColorIndex(Graphics graphics, int i)
    {
        int v = 3 * i;
        graphics.setColor(0xff & data[v + 0], 0xff & data[v + 1], 0xff & data[v + 2]);
    }

    public static final boolean loadImageTable(ScalingImageLoader loader)
    {
        try
        {
            short table[][] = new short[313][5];
            DataInputStream datainputstream = new DataInputStream(loader.openResource(79));
            for(int i = 0; i < 313; i++)
            {
                table[i][0] = datainputstream.readShort();
                table[i][1] = datainputstream.readShort();
                table[i][2] = datainputstream.readShort();
                table[i][3] = datainputstream.readShort();
                table[i][4] = datainputstream.readShort();
            }

            datainputstream.close();
            imageTable = table;
            return true;
        }
        catch(IOException ioexception)
        {
            imageTable = null;
            return false;
        }
    }

    public static final boolean loadFrameTable(ScalingImageLoader loader)
    {
        try
        {
            short frames[][] = new short[246][];
            short parts[][][][] = new short[246][][][];
            DataInputStream datainputstream = new DataInputStream(loader.openResource(0));
            for(int frame = 0; frame != 246; frame++)
            {
                byte nParts = datainputstream.readByte();
                short ids[] = new short[nParts];
                frames[frame] = ids;
                short[][][] partCmds = new short[nParts][][];
                parts[frame] = partCmds;
                for(int part = 0; part != nParts; part++)
                {
                    ids[part] = datainputstream.readShort();
                    byte nCmds = datainputstream.readByte();
                    short[][] cmds = new short[nCmds][];
                    partCmds[part] = cmds;
                    for(int cmd = 0; cmd != nCmds; cmd++)
                    {
                        byte cmdType = datainputstream.readByte();
                        // element 0 holds the command type, the rest its arguments
                        short[] theCmd = null;
                        switch(cmdType)
                        {
                            case 1: // '\001'
                            case 2: // '\002'
                            case 3: // '\003'
                            case 4: // '\004'
                            case 5: // '\005'
                            case 6: // '\006'
                                theCmd = new short[5];
                                theCmd[1] = datainputstream.readShort();
                                theCmd[2] = datainputstream.readShort();
                                theCmd[3] = datainputstream.readShort();
                                theCmd[4] = datainputstream.readShort();
                                break;

                            case 8: // '\b'
                            case 12: // '\f'
                                theCmd = new short[5];
                                theCmd[1] = datainputstream.readShort();
                                theCmd[2] = datainputstream.readShort();
                                theCmd[3] = datainputstream.readShort();
                                theCmd[4] = datainputstream.readShort();
                                break;

                            case 0: // '\0'
                            case 11: // '\013'
                                theCmd = new short[4];
                                theCmd[3] = datainputstream.readShort();
                                theCmd[1] = datainputstream.readShort();
                                theCmd[2] = datainputstream.readShort();
                                break;

                            case 10: // '\n'
                                theCmd = new short[2];
                                theCmd[1] = (short)datainputstream.readUnsignedByte();
                                break;

                            case 7: // '\007'
                                theCmd = new short[3];
                                theCmd[1] = datainputstream.readShort();
                                theCmd[2] = datainputstream.readShort();
                                break;
                        }
                        theCmd[0] = (short)cmdType;
                        cmds[cmd] = theCmd;
                    }

                }
            }

            datainputstream.close();
            frameTable = frames;
            partTable = parts;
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
        int index;
        for(index = 0; index < 133 && resId != KeyTable.keys[index]; index++);
        if(133 == index)
            return false;
        Image loaded[] = images[0];
        if(loaded[index] == null)
        {
            long holder;
            int sourceId = AppEngine.getGroupBase(holder = AppEngine.getResourceFlags(resId));
            if(sourceId != -1)
            {
                if(sourceId == resId)
                    loaded[index] = ScalingImageLoader.loadImage(resId);
                else
                {
                    // 16.16 fixed-point scale chosen from the flag bits
                    scale = 0x10000;
                    if((holder & 0x10000L) != 0L)
                        scale = 57344;
                    else
                    if((holder & 0x20000L) != 0L)
                        scale = 49152;
                    else
                    if((holder & 0x40000L) != 0L)
                        scale = 40960;
                    else
                    if((holder & 0x80000L) != 0L)
                        scale = 32768;
                    else
                    if((holder & 0x100000L) != 0L)
                        scale = 24576;
                    else
                    if((holder & 0x200000L) != 0L)
                        scale = 16384;
                    else
                    if((holder & 0x400000L) != 0L)
                        scale = 8192;
                    if(scale == 0x10000)
                        loaded[index] = ScalingImageLoader.loadImage(resId);
                    else
                        loaded[index] = loader.getScaledImage(sourceId, scale, scale);
                }
            } else
            {
                Image image = loaded[index] = ScalingImageLoader.loadImage(resId);
                if(image == null)
                    return false;
            }
        }
        return true;
    }

    public static final boolean unloadImage(int resId)
    {
        int index;
        for(index = 0; index < 133 && resId != KeyTable.keys[index]; index++);
        if(133 == index)
            return false;
        Image loaded[] = images[0];
        loaded[index] = null;
        return true;
    }

    public static final Audio newContext()
    {
        return new Audio();
    }

    public static final void drawFrame(Graphics graphics, int frame, int part, int x, int y)
    {
        if(frame < 0)
            return;
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        short table[][] = imageTable;
        Image loaded[] = images[0];
        short cmds[][] = partTable[frame][part];
        int count = cmds.length;
        for(int v = 0; v != count; v++)
        {
            short cmd[] = cmds[v];
            short type = cmd[0];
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
                        setColorIndex(graphics, cmd[1]);
                        break;
                    case 12:
                        graphics.fillTriangle(x + cmd[1], y + cmd[2], x + cmd[3], y + cmd[4], x + cmd[1], y + cmd[4]);
                        break;
                }
                continue;
            }
            int xx = x + cmd[1];
            int yy = y + cmd[2];
            short imgDesc[] = table[cmd[3]];
            Image image = loaded[0xffff & imgDesc[0]];
            if(image == null)
                continue;
            int anchor = 20;
            // type 11 draws the image mirrored horizontally
            int mirrored = type == 0 ? 0 : 2;
            int drawX = mirrored != 0 ? xx - (image.getWidth() - imgDesc[1] - imgDesc[3]) : xx - imgDesc[1];
            graphics.clipRect(xx, yy, imgDesc[3], imgDesc[4]);
            int manipulation = mirrored != 0 ? 0x2000 : 0;
            dg.drawImage(image, drawX, yy - imgDesc[2], anchor, manipulation);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawFrameParts(Graphics g, int frame, int part, int x, int y, int scaleX, int scaleY, boolean flipX)
    {
        final short PART_DRAW_LINE = 8;
        if(frame < 0)
            return;
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipWidth = g.getClipWidth();
        int originalClipHeight = g.getClipHeight();
        short[][] anims = partTable[frame][part];
        int  animCount = anims.length;
        for(int i = 0; i != animCount; i++)
        {
            short[] anim = anims[i];
            short animType = anim[0];
            if(animType == 0 || animType == 11)
                continue;
            if(animType == 2 || animType == 7)
                continue;
            if(animType == 10)
            {
                setColorIndex(g, anim[1]);
                continue;
            }
            int animX = 65535 + FixedMath2.mulFix16(getPartX(anim) << 16, scaleX) >> 16;
            int animY = 65535 + FixedMath2.mulFix16(getPartY(anim) << 16, scaleY) >> 16;
            int animWidth = 65535 + FixedMath2.mulFix16(getPartWidth(anim) << 16, scaleX) >> 16;
            int animHeight = 65535 + FixedMath2.mulFix16(getPartHeight(anim) << 16, scaleY) >> 16;
            if(flipX)
            {
                switch(animType)
                {
                    case PART_DRAW_LINE:
                    case 12:
                        animX = -animX;
                        animWidth = -animWidth;
                        break;
                    default:
                        animX = -animX - animWidth;
                        break;
                }
            }
            switch(animType)
            {
                default:
                    break;
                case 3:
                    g.drawRect(x + animX, y + animY, animWidth, animHeight);
                    break;
                case 4:
                    g.fillRect(x + animX, y + animY, animWidth, animHeight);
                    break;
                case 5:
                    g.drawArc(x + animX, y + animY, animWidth, animHeight, 0, 360);
                    break;
                case 6:
                    g.fillArc(x + animX, y + animY, animWidth, animHeight, 0, 360);
                    break;
                case PART_DRAW_LINE:
                    g.drawLine(x + animX, y + animY, x + animX + animWidth, y + animY + animHeight);
                    break;
                case 12:
                    g.fillTriangle(x + animX, y + animY, x + animX + animWidth, y + animY + animHeight, x + animX, y + animY + animHeight);
                    break;
            }
        }

        g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    public static final int getFrameCount(int frame)
    {
        short parts[] = frameTable[frame];
        return parts.length;
    }

    public static final short getFrameValue(int i, int j)
    {
        short parts[] = frameTable[i];
        return parts[j];
    }

    private static final int getPartX(short cmd[])
    {
        switch(cmd[0])
        {
        default:
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 12: // '\f'
            return cmd[1];

        case 10: // '\n'
            break;

        case 0: // '\0'
        case 11: // '\013'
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

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 12: // '\f'
            return cmd[2];

        case 10: // '\n'
            break;

        case 0: // '\0'
        case 11: // '\013'
            return cmd[2];
        }
        return 0;
    }

    private static final int getPartWidth(short cmd[])
    {
        switch(cmd[0])
        {
        default:
            return 0;
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            return cmd[3];
        case 8: // '\b'
	    return cmd[3] - cmd[1];
        case 12: // '\f'
	    return cmd[3] - cmd[1];
        case 7: // '\007'
        case 10: // '\n'
            return 0;
        case 9: // '\t'
            return 0;
        case 0: // '\0'
        case 11: // '\013'
            return imageTable[cmd[3] & 0xFFFF][3];
        }
    }

    private static final int getPartHeight(short cmd[])
    {
        switch(cmd[0])
        {
        default:
            return 0;
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            return cmd[4];
        case 8: // '\b'
	    return cmd[4] - cmd[2];
        case 12: // '\f'
	    return cmd[4] - cmd[2];
        case 7: // '\007'
        case 10: // '\n'
            return 0;
        case 9: // '\t'
            return 0;
        case 0: // '\0'
        case 11: // '\013'
            return imageTable[cmd[3] & 0xFFFF][4];
        }
    }

    public static final int getFrameWidth(int frame, int part)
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

    public static final int getFrameHeight(int frame, int part)
    {
        short cmds[][] = partTable[frame][part];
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

    public static final boolean findAnchor(int out[], int frameIndex, int partIndex, int anchorId)
    {
        short cmds[][] = partTable[frameIndex][partIndex];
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

        int tmp = out[0] = 0;
        out[1] = tmp;
        return false;
    }

    public static final Image getFirstImage(int frame, int part, int i)
    {
        short parts[][] = partTable[frame][part];
        int n = parts.length;
        for(int c = 0; c != n; c++)
        {
            short part1Type = parts[c][0];
            if(part1Type == 0 || part1Type == 11)
            {
                short imgDescrId = parts[c][3];
                short mask = imageTable[imgDescrId][0];
                return images[0][mask];
            }
        }

        return null;
    }

    public static final void drawFrameAt(Graphics graphics, Audio context, int x, int y)
    {
        drawFrame(graphics, context.getFrame(), context.getPart(), x, y);
    }

    private static byte data[];
    private static short frameTable[][];
    private static short partTable[][][][];
    private static short imageTable[][];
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
