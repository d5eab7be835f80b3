package unnamed;

/**
 * 16.16 fixed-point math
 * 
 */
public final class FixedMath 
{
	// number of fractional bits in fixed-point numbers
	public static final int FIXED_PRECISION = 16;	
	// fixed-point representation of one, pi, and pi / 2
	public static final int FIXED_ONE = 1 << FIXED_PRECISION;
	public static final int FIXED_PI = 205887;
	public static final int FIXED_HALF_PI = 102944;
	
	// unreferenced lookup table
	static
	{
		int[] table = new int[] 
		{
			0, 16, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024,
			1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448
		};
	}

	/**
	 * Stub for multiplication operator
	 * 
	 * @param a factor a
	 * @param b factor b
	 * 
	 * @return a * b
	 */
	public static final int multiply(int a, int b)
	{
		// Widening to long keeps the full product before shifting back, e.g. 1.5 (98304) * 2.0
		// (131072) >> 16 = 196608 = 3.0.
		return (int) (((long) a * (long) b) >> FIXED_PRECISION);
	}
	
	/**
	 * Stub for division operator
	 * 
	 * @param a dividend
	 * @param b divisor
	 * 
	 * @return a / b
	 */
	public static final int divide(int a, int b)
	{
		// The dividend is shifted in long so the quotient keeps 16 fraction bits; b of zero throws
		// ArithmeticException.
		return (int) ((((long) a) << FIXED_PRECISION) / ((long) b));
	}
	
	/**
	 * Fixed-point cosine (looping), evaluated per quarter turn by a Taylor series
	 * @param fixed angle
	 * 
	 * @return cos(angle)
	 */
	public static final int cos(int angle)
	{
		short angleSign = 1;
		
		// Cosine is even, so the angle is made non-negative first.
		if(angle < 0)
			angleSign = -1;
		
		int quadrant, quarters, resultSign;
		
		// angle in quarter turns
		quarters = multiply(angle * 2 * angleSign, 20861) & ((FIXED_ONE * 4) - 1);
		resultSign = 1;
		// The mask above wraps whole turns: quarters stays in [0, 4.0), its integer part 0..3 is
		// the quadrant.
		quadrant = quarters >> FIXED_PRECISION & 3;
		
		// Odd quadrants mirror the fraction to 1 - f and negate; quadrants 2 and 3 negate again,
		// so quadrant 3 ends positive.
		if((quadrant & 1) != 0)
		{
			resultSign = -1;
			quarters = FIXED_ONE - (quarters & 0xFFFF);
		}
		else
		{
			quarters &= 0x0000FFFF;
		}
	
		if((quadrant & 2) != 0)
			resultSign = -resultSign;
		
		// Halving a quarter turn and multiplying by pi gives radians in [0, pi/2], e.g. 0.5
		// (32768) gives 51471, about 0.785.
		int x = multiply(quarters >> 1, FIXED_PI);
		int x2 = multiply(x, x);
		// Each later term is the previous one times x2 and a constant, with alternating signs.
		int term = x2 >> 1;
		int value = FIXED_ONE - term;
		term = multiply(multiply(x2, term), 5461);
		value += term;
		term = multiply(multiply(x2, term), 2185);
		value -= term;
		term = multiply(multiply(x2, term), 1170);
		value += term;
		value -= multiply(multiply(x2, term), 728);
		return value * resultSign;
	}
	
	/**
	 * Fixed-point sine (looping)
	 * @param fixed angle
	 * 
	 * @return sin(angle)
	 */
	public static final int sin(int angle)
	{
		return cos(angle - FIXED_HALF_PI);
	}
	
	/**
	 * Fixed-point smoothstep ( 0 / 3x^2 - 2x^3 / 1 )
	 * 
	 * @param a unused
	 * @param b end of the ramp
	 * @param x position
	 * 
	 * @return smoothstep(0, b, x)
	 */
	public static final int smoothstep(int a, int b, int x)
	{
		// b <= 0 with x >= 0 returns FIXED_ONE here, so divide never sees a zero b.
		if(x < 0)
			return 0;
		
		if(x >= b)
			return FIXED_ONE;
		
		x = divide(x, b);
		return 3 * multiply(x, x) - 2 * multiply(multiply(x, x), x);
	}
	
	/**
	 * Fixed-point pow function
	 * 
	 * @param base fixed-point base
	 * @param exponent integer exponent
	 * 
	 * @return base^exponent
	 */
	public static final int pow(int base, int exponent)
	{
		int i, value = FIXED_ONE;

		// An exponent of zero or less returns FIXED_ONE.
		for(i = 1; i <= exponent; i++)
			value = multiply(value, base);

		return value;
	}

	/**
	 * The fraction is scaled by 10000, truncated and zero-padded, e.g. 98304 gives "1.5000".
	 */
	public static String formatFixed4(int fix) 
	{
		String str = new String();
		int precision = 10000;
		boolean neg = false;

		if(fix < 0)
		{
			fix = -fix;
			neg = true;
		}

		int beforeComma = fix >> FIXED_PRECISION;
		int afterComma = fix & 0xFFFF;
		afterComma = FixedMath.multiply(afterComma, precision << FIXED_PRECISION);
		afterComma = afterComma >> FIXED_PRECISION;

		if(neg)
			str = new StringBuffer().append(str).append("-").toString();

		str = new StringBuffer().append(str).append(beforeComma).toString();
		str = new StringBuffer().append(str).append(".").toString();

		if(afterComma < 10) 
			str = new StringBuffer().append(str).append("000").toString();
		else if(afterComma < 100) 
			str = new StringBuffer().append(str).append("00").toString();
		else if(afterComma < 1000) 
			str = new StringBuffer().append(str).append("0").toString();

		str = new StringBuffer().append(str).append(afterComma).toString();

		return str;
	}


	/**
	 * Same as formatFixed4 with two digits, e.g. 16384 gives "0.25".
	 */
	public static String formatFixed2(int fix)
	{
		String str = new String();
		int precision = 100;
		boolean neg = false;
		
		if(fix < 0)
		{ 
			fix = -fix; 
			neg = true;
		}
		
		int beforeComma = fix >> FIXED_PRECISION;
		int afterComma = fix & 0xFFFF;
		afterComma = FixedMath.multiply(afterComma, precision << FIXED_PRECISION);
		afterComma = afterComma >> FIXED_PRECISION;

		if(neg)
    		str = new StringBuffer().append(str).append("-").toString();

		str = new StringBuffer().append(str).append(beforeComma).toString();
		str = new StringBuffer().append(str).append(".").toString();

		if(afterComma < 10) 
			str = new StringBuffer().append(str).append("0").toString();
		
		str = new StringBuffer().append(str).append(afterComma).toString();
		
		return str;
	}

	public static final int sign(int value)
	{
		return value > 0 ? 1 : (value < 0 ? -1 : 0);
	}
}
