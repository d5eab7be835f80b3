package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the ResourceTable and optionally scales them
 * by rewriting the PNG chunks. The source pixel data is expected as a
 * single uncompressed (stored) zlib block of 8-bit samples; the scaled
 * result is written the same way using nearest-neighbor sampling.
 */
public final class ScalingImageLoader implements GameConstants, DisplayConstants, ResourceTable, LayoutConstants, MenuConstants, TextConstants, InputConstants, ConfigConstants, StateConstants {

    /** CRC32 lookup table for PNG chunk checksums */
    private int[] crcTable;

    /** Raw PNG data cache */
    private byte[] cachedData;
    /**
     * Id of the resource held in cachedData, where -1 means nothing has been read yet.
     */
    private int cachedId;

    public ScalingImageLoader() {
        cachedId = -1;
        initCrcTable();
    }

    /** Load an image from the resource table by index */
    public static Image loadImage(int index) {
        try {
            String path = ResourceTable.fileNames[index];
            return Image.createImage(path);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Open an input stream for a resource */
    public final InputStream openResource(int index) {
        String path = ResourceTable.fileNames[index];
        return getClass().getResourceAsStream(path);
    }

    /** Read a resource as a byte array */
    public final byte[] readResource(int index) {
        // The stream must supply exactly sizes[index] bytes. A shorter one makes readFully throw,
        // and null is returned.
        byte[] data = new byte[ResourceTable.sizes[index]];
        try {
            InputStream in = openResource(index);
            if (in == null) return null;
            new DataInputStream(in).readFully(data);
            in.close();
        } catch (Exception e) {
            return null;
        }
        return data;
    }

    /** Read a big-endian 32-bit int from a byte array */
    private static int readBigEndianInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 |
               (data[offset + 1] & 0xFF) << 16 |
               (data[offset + 2] & 0xFF) << 8 |
               (data[offset + 3] & 0xFF);
    }

    /** Write a big-endian 32-bit int to a byte array */
    private static void writeBigEndianInt(int value, byte[] buf, int offset) {
        buf[offset] = (byte)(value >>> 24);
        buf[offset + 1] = (byte)(value >> 16);
        buf[offset + 2] = (byte)(value >> 8);
        buf[offset + 3] = (byte)value;
    }

    /** Write a little-endian 16-bit short to a byte array */
    private static void writeLittleEndianShort(short value, byte[] buf, int offset) {
        buf[offset] = (byte)value;
        buf[offset + 1] = (byte)(value >> 8);
    }

    /** Initialize the CRC32 polynomial table */
    private void initCrcTable() {
        crcTable = new int[256];
        // Bits are processed low first, as PNG's CRC-32 requires.
        for (int i = 0; i <= 255; i++) {
            int crc = i;
            for (int bit = 8; bit > 0; bit--) {
                if ((crc & 1) == 1) {
                    crc = (crc >>> 1) ^ 0xEDB88320;
                } else {
                    crc >>>= 1;
                }
            }
            crcTable[i] = crc;
        }
    }

    /** Compute CRC32 over a range of a byte array */
    private int computeCrc(byte[] data, int offset, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; i++) {
            // The & 0xFF mask drops the sign extension of negative bytes before indexing.
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        return crc ^ 0xFFFFFFFF;
    }

    /**
     * Load a PNG, scale it by the given factors, and return the resulting Image.
     *
     * @param resourceId  resource index
     * @param widthScale  horizontal scale factor in 16.16 fixed-point
     * @param heightScale vertical scale factor in 16.16 fixed-point
     * @return scaled Image, or null on failure
     */
    public final Image getScaledImage(int resourceId, int widthScale, int heightScale) {
        // Only the last resource is kept. cachedId is set before reading, so a failed read stays
        // cached as null and later calls for the same id return null without retrying.
        if (resourceId != cachedId) {
            cachedId = resourceId;
            cachedData = readResource(resourceId);
        }
        if (cachedData == null) return null;

        byte[] src = cachedData;
        int pos = 0;

        // Verify PNG magic bytes
        if ((src[pos++] & 0xFF) == 0x89
                && (src[pos++] & 0xFF) == 0x50
                && (src[pos++] & 0xFF) == 0x4E
                && (src[pos++] & 0xFF) == 0x47
                && (src[pos++] & 0xFF) == 0x0D
                && (src[pos++] & 0xFF) == 0x0A
                && (src[pos++] & 0xFF) == 0x1A
                && (src[pos++] & 0xFF) == 0x0A) {

            // Scan chunks up to IEND
            int ihdrOffset = 0, ihdrLen = 0;
            int plteOffset = 0, plteLen = 0;
            int trnsOffset = 0, trnsLen = 0;
            int idatOffset = 0;
            int iendOffset = 0, iendLen = 0;

            // An offset of 0 means "not seen", since the signature occupies offset 0. Each chunk
            // spans its length plus 12 bytes. With several IDAT chunks, idatOffset ends on the
            // last.
            while (pos < src.length && iendOffset == 0) {
                int chunkLen = readBigEndianInt(src, pos);
                int chunkType = readBigEndianInt(src, pos + 4);

                if (chunkType == 0x49484452) { // IHDR
                    ihdrOffset = pos; ihdrLen = chunkLen;
                } else if (chunkType == 0x504C5445) { // PLTE
                    plteOffset = pos; plteLen = chunkLen;
                } else if (chunkType == 0x74524E53) { // tRNS
                    trnsOffset = pos; trnsLen = chunkLen;
                } else if (chunkType == 0x49444154) { // IDAT
                    idatOffset = pos;
                } else if (chunkType == 0x49454E44) { // IEND
                    iendOffset = pos; iendLen = chunkLen;
                }
                pos += chunkLen + 12;
            }

            // Read original dimensions
            int origWidth = readBigEndianInt(src, ihdrOffset + 8);
            int origHeight = readBigEndianInt(src, ihdrOffset + 8 + 4);

            // Compute scaled dimensions, rounded to the nearest pixel
            int scaledW = FixedMath2.mulFix16(origWidth << 16, widthScale) + 32768 >> 16;
            int scaledH = FixedMath2.mulFix16(origHeight << 16, heightScale) + 32768 >> 16;

            // Clamped so a tiny scale still yields a valid image of at least one pixel.
            if (scaledW <= 0) scaledW = 1;
            if (scaledH <= 0) scaledH = 1;

            // IDAT data: zlib header (2) + stored block header (5),
            // one filter byte per row plus the pixels, adler32 (4)
            int idatSize = 7 + (scaledW * scaledH + scaledH) + 4;

            // IHDR, PLTE, IDAT and IEND, plus tRNS if present
            int chunkCount = 4;
            int totalSize = ihdrLen + plteLen + idatSize + iendLen;
            if (trnsLen > 0) {
                chunkCount++;
                totalSize += trnsLen;
            }
            totalSize += 8; // signature
            // Account for 12-byte chunk headers (len + type + crc each 4 bytes)
            byte[] dst = new byte[totalSize + chunkCount * 12];

            // Signature, IHDR length and type, and IHDR data
            System.arraycopy(src, 0, dst, 0, ihdrLen + 8 + 8);
            int dstPos = ihdrLen + 8 + 8;

            // Write our new scaled dimensions into IHDR
            writeBigEndianInt(scaledW, dst, 16);
            writeBigEndianInt(scaledH, dst, 20);

            // Recalculate IHDR CRC
            int ihdrCrc = computeCrc(dst, 12, ihdrLen + 4);
            writeBigEndianInt(ihdrCrc, dst, dstPos);
            dstPos += 4;

            // Copy PLTE chunk
            System.arraycopy(src, plteOffset, dst, dstPos, plteLen + 12);
            dstPos += plteLen + 12;

            // Copy tRNS chunk if present
            if (trnsLen > 0) {
                System.arraycopy(src, trnsOffset, dst, dstPos, trnsLen + 12);
                dstPos += trnsLen + 12;
            }

            // Write IDAT chunk header
            writeBigEndianInt(idatSize, dst, dstPos);
            dstPos += 4;
            writeBigEndianInt(0x49444154, dst, dstPos);
            dstPos += 4;
            int idatDataStart = dstPos;

            // zlib header and first stored block header byte, taken from the source
            int srcIdx = idatOffset + 8;
            int outIdx = idatDataStart;
            System.arraycopy(src, srcIdx, dst, outIdx, 3);
            outIdx += 3;

            int blockSize = scaledW * scaledH + scaledH;
            // LEN then NLEN, its ones' complement, both little-endian. blockSize must not exceed
            // 65535, or the short cast truncates it.
            writeLittleEndianShort((short) blockSize, dst, outIdx); outIdx += 2;
            writeLittleEndianShort((short) ~blockSize, dst, outIdx); outIdx += 2;
            // Skip the source's zlib and stored block headers
            srcIdx += 7;

            // Scale using nearest neighbor with integer stepping; row filter bytes stay 0
            int yLimit = origHeight << 1;
            int xLimit = origWidth << 1;
            int srcStride = origWidth + 1;
            int dstStride = scaledW + 1;
            int yStep = scaledH << 1;
            int xStep = scaledW << 1;
            int yAccum = origHeight;
            int srcRow = 0, outY = 0;
            boolean yDone = false;

            while (!yDone) {
                yAccum += yStep;
                while (yAccum > yLimit) {
                    yAccum -= yLimit;
                    int outX = 0;
                    int srcCol = 0;
                    int xAccum = origWidth;
                    boolean xDone = false;
                    while (!xDone) {
                        xAccum += xStep;
                        while (xAccum > xLimit) {
                            xAccum -= xLimit;
                            // The +1 skips the filter byte. Raw bytes are copied, so source rows
                            // must use filter 0. Destination filter bytes are 0 from array
                            // allocation.
                            dst[outIdx + outX + outY * dstStride + 1] =
                                src[srcIdx + srcCol + srcRow * srcStride + 1];
                            outX++;
                            if (outX >= scaledW) { xDone = true; break; }
                        }
                        srcCol++;
                    }
                    outY++;
                    if (outY >= scaledH) { yDone = true; break; }
                }
                srcRow++;
            }

            // Compute adler32 checksum for the block data
            int checksum = 1;
            int sum = 0;
            int remaining = blockSize;
            int scanIdx = idatDataStart + 7; // skip zlib and stored block headers

            while (remaining-- > 0) {
                checksum = (checksum + (dst[scanIdx++] & 0xFF)) % 65521;
                sum = (sum + checksum) % 65521;
            }
            int adler32 = sum << 16 | checksum;
            // outIdx still points just past the stored block header, so the checksum lands right
            // after the block data.
            writeBigEndianInt(adler32, dst, outIdx + blockSize);

            // IDAT CRC over type and data
            int idatCrc = computeCrc(dst, idatDataStart - 4, idatSize + 4);
            dstPos = idatDataStart + idatSize;
            writeBigEndianInt(idatCrc, dst, dstPos);
            dstPos += 4;

            // Copy IEND chunk
            System.arraycopy(src, iendOffset, dst, dstPos, iendLen + 12);

            // Build the Image
            return Image.createImage(dst, 0, dst.length);
        }

        return null;
    }
}
