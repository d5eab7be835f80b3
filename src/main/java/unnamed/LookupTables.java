/*
 * Constant short tables read by position; each number is an identifier looked up elsewhere, so
 * reordering entries changes which item a position selects.
 */
package unnamed;

public interface LookupTables
{
	/**
	 * Holds 26 entries; the first and last are both 2.
	 */
	public static final short[] nameTextIds = 
	{
		  2,
		  3,
		  1,
		  4,
		135,
		 11,
		 12,
		 13,
		 14,
		137,
		  5,
		  6,
		  7,
		  8,
		  9,
		 10,
		136,
		 15,
		 16,
		 17,
		 18,
		 19,
		 20,
		138,
		  0,
		  2
	};
	
	public static final short[] portraitFrameIds =
	{
		203,
		204,
		200,
		201,
		202,
		151
	};
	
	public static final short[] storyTextIds =
	{
		193,
		194,
		192,
		195,
		196,
		197,
		198,
		199,
		200,
		202,
		203,
		204,
		205,
		206,
		207,
		208,
		209,
		210,
		211,
		212,
		213,
		214,
		215,
		217,
		218,
		180,
		183,
	};
	
	public static final short[] opponentCars = {1, 0, 2, 3, };
}
