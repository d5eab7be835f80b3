package unnamed;

/** Undercover's sounds: ResourceTable ids, mime indices (3 = audio/midi, as in AudioPlayer) and play ids (>= 0 = present). */
public interface SoundTable
{
    public static final short[] resourceIds = {176, 177, 178, 179, 180, -1, -1, -1, -1, -1};
    public static final byte[] mimeIndices = {3, 3, 3, 3, 3, -1, -1, -1, -1, -1};
    public static final short[] soundIds = resourceIds;
}
