package unnamed;

/**
 * Fixed id tables for track names and scenery groups.
 */
public interface DirTables
{
	/** tracks.bin: track name string ids. */
	public static final short[] trackNameTable = {60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70};
	/** tracks.bin: the scenery sprite group of a track (mountains, monument valley, beach). */
	public static final short[] trackSceneryGroups = {64, 128, 256};
}
