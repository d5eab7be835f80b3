/*
 * Two constant short tables; mimeIndices repeats the same six-value row twice.
 */
package unnamed;

public interface ShapeTables 
{
	public static final short[] soundAssets  = {33, 32, 31, 30, 34, 35};
	public static final short[] mimeIndices = 
	{
		3, 3, 0, 3, 3, 3,
		3, 3, 0, 3, 3, 3
	};
}
