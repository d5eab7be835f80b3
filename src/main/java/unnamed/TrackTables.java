package unnamed;

// Maps the ids a track file stores to zone ids (pieces) and entity types (items).
public interface TrackTables
{
	public static final short[] indices =
	{
		 0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, 15,
		16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31
	};
}
