package unnamed;

public interface ShapeTables 
{
	public static final short[] widths  = {33, 32, 31, 30, 34, 35};
	public static final short[] heights = 
	{
		3, 3, 0, 3, 3, 3,
		3, 3, 0, 3, 3, 3
	};
}
