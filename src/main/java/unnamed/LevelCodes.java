package unnamed;

/**
 * Six entries, so a car index above 5 throws ArrayIndexOutOfBoundsException.
 */
public interface LevelCodes
{
	/** cars.bin: car name string ids. */
	public static final short[] carNameTable = {30, 31, 32, 33, 34, 35};
}
