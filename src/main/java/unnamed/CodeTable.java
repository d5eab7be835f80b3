package unnamed;

/**
 * Fixed tables of string and track ids; each table's use is noted on it.
 */
public interface CodeTable
{
	/** events.bin: tier names, then event names (string ids). */
	public static final short[] tierAndEventNameIds = {71, 72, 73, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70};
	/** events.bin: two text ids per tier. */
	public static final short[] tierTextTable = {74, 75, 76, 77, 78, 79};
	/** events.bin: the track index of an event. */
	public static final short[] eventTrackIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
}
