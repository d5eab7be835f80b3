/*
 * Fixed-point math with 65536 standing for 1.0: products are taken in a long and shifted right by
 * 16, and quotients shift the dividend left by 16 first. sin, acos and sqrt are built on these.
 * cos feeds a shifted input to sin, atan2 takes acos of |x| over a length from sqrt, and acos
 * calls sqrt for inputs near ±1.
 */
package unnamed;

public abstract class FixedMath2
{
  /**
   * Precomputed acos results for the five inputs just above -65536, indexed by x + 65535;
   * ACOS_NEAR_ONE covers the five just below 65536, indexed by 65535 - x.
   */
  private static final int[] ACOS_NEAR_MINUS_ONE = { 205525, 205375, 205260, 205163, 205077 };
  private static final int[] ACOS_NEAR_ONE = { 362, 512, 627, 724, 809 };
  /**
   * Direct sqrt answers for inputs below its length; the last entry is also the bisection's lower
   * bound and a scaling cut-off.
   */
  private static final int[] SQRT_TABLE = { 0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755 };
  private static final int SQRT_TABLE_SIZE = SQRT_TABLE.length;
  private static final int SQRT_TABLE_LAST = SQRT_TABLE[SQRT_TABLE_SIZE - 1];

  public static final int mulFix16(int a, int b)
  {
    return (int)((long)a * b >> 16);
  }

  public static final int mulFix15(int a, int b)
  {
    return (int)((long)a * b >> 15);
  }

  public static final int divFix16(int a, int b)
  {
    return (int)(((long)a << 16) / b);
  }

  public static final int dot3(int[] a, int[] b)
  {
    return (int)((long)a[0] * b[0] + (long)a[1] * b[1] + (long)a[2] * b[2] >> 16);
  }

  public static final int sumSquaresFix(int x, int y)
  {
    return (int)((long)x * x + (long)y * y >> 16);
  }

  public static final int  magnitude( int dx,  int dz)
  {
    return sqrt(sumSquaresFix(dx, dz));
  }

  public static final int normSquared3(int[] v)
  {
    return dot3(v, v);
  }

  public static final int normSquared4(int[] v)
  {
    return (int)((long)v[0] * v[0] + (long)v[1] * v[1] + (long)v[2] * v[2] + (long)v[3] * v[3] >> 16);
  }

  public static final int degToRad(int degrees)
  {
    return mulFix16(degrees, 1144);
  }

  public static final int wrapAngle(int angle)
  {
    // Removes at least one multiple of 411775; example: 500000 becomes 500000 - 411775 = 88225.
    if (angle > 205887) {
      angle -= Math.max(1, (angle + 205887) / 411775) * 411775;
    }
      
    else if (angle < -205887) {
      angle += Math.max(1, (-angle + 205887) / 411775) * 411775;
    }
      
    return angle;
  }

  public static final int sin(int x)
  {
    int sign = x >= 0 ? 1 : -1;
    // Works on the absolute value and restores the sign at the end; the scaled angle keeps 18
    // bits, with bits 16-17 giving the quadrant and the low 16 bits the position inside it.
    x = mulFix16(2 * (x * sign), 20861) & 0x3FFFF;
    int quadrant = x >> 16 & 0x3;
    int phase = x & 0xFFFF;
    int resultSign = sign;
    // Even quadrants mirror the phase; quadrants 2 and 3 flip the sign.
    if ((quadrant & 0x1) == 0) {
      phase = 65536 - phase;
    }
    if ((quadrant & 0x2) != 0) {
      resultSign = -resultSign;
    }
    phase = mulFix16(phase, 205887) >> 1;
    int square = mulFix16(phase, phase);
    // The sum is kept at four times the result for precision and scaled back by the final shift
    // right by 2.
    x = 4 * 65536;
    x -= 2 * square;
    // each series term is built from the previous one
    int term = mulFix16(mulFix16(square, 2 * square), 5461);
    x += term;
    term = mulFix16(mulFix16(square, term), 2185);
    x -= term;
    x += mulFix16(mulFix16(square, term), 1170);
    return resultSign * x >> 2;
  }

  private static int acos(int x)
  {
    // Out-of-range inputs are clamped: at or below -65536 gives 205887, at or above 65536 gives 0.
    if (x <= -65536)
      return 205887;
    if (x + 65535 < ACOS_NEAR_MINUS_ONE.length)
      return ACOS_NEAR_MINUS_ONE[(x + 65535)];
    if (x >= 65536)
      return 0;
    if (65535 - x < ACOS_NEAR_ONE.length)
      return ACOS_NEAR_ONE[(65535 - x)];
    long squared = (long)x * x;
    int term;
    // Near ±1 the angle comes from acos of sqrt(1 - x squared), offset from 102944; adding 32768
    // rounds the shift.
    if (x > 46661) {
      term = sqrt((int)(0x100000000L - squared + 32768L >> 16));
      return 102944 - acos(term);
    }
    if (x < -46661) {
      term = sqrt((int)(0x100000000L - squared + 32768L >> 16));
      return 102944 + acos(term);
    }
    term = (int)(squared + 32768L >> 16);
    int cube = mulFix16(x, term);
    x = -x - mulFix16(10923, cube);
    int fifth = mulFix16(cube, term);
    x -= mulFix16(4915, fifth);
    x -= mulFix16(2926, mulFix16(fifth, term));
    x += 102944;
    return x;
  }

  public static final int cos(int x)
  {
    return sin(x + 102944);
  }

  public static final int atan2(int y, int x)
  {
    if (y == 0) {
      if (x < 0) {
        return 205887;
      }
      return 0;
    }

    if (x == 0) {
      if (y < 0) {
        return -102944;
      }
      return 102944;
    }

    // If the length rounds to 0 the division is skipped and |x| goes to acos unchanged, which
    // avoids dividing by zero.
    int length = magnitude(y, x);

    int angle = x < 0 ? -x : x;

    if (length > 0) {
      angle = divFix16(angle, length);
    }

    angle = acos(angle);

    // acos gives a non-negative angle; these branches move it into the quadrant set by the signs
    // of y and x.
    if ((y < 0) && (x < 0)) {
      angle -= 205887;
    }
      
    else if ((y < 0) && (x > 0))
      angle = -angle;
    else if ((y > 0) && (x < 0)) {
      angle = 205887 - angle;
    }

    return angle;
  }

  public static final int sqrt(int value)
  {
    if (value < 0) {
      return 0;
    }

    if (value < SQRT_TABLE_SIZE) {
      return SQRT_TABLE[value];
    }

    int scaled = value;
    // Inputs outside the middle range are scaled by 4; since the root of 4v is twice the root of
    // v, the result is halved or doubled back at the end.
    if (value < SQRT_TABLE_LAST)
      scaled <<= 2;
    else if (value > 4194304)
      scaled >>= 2;
    int root;
    int high;
    if ((scaled > 65200) && (scaled < 65800)) {
      root = 65536 + scaled >> 1;
    } else {
      int maxHigh = 8388608;

      high = (scaled >> 3) + 131072;
      if (high > maxHigh) high = maxHigh;

      int low = SQRT_TABLE_LAST;

      root = high + low >> 1;
      // Bisection keeps high above the root and low at or below it.
      for (int step = 0; step < 13; step++) {
        int square = mulFix16(root, root);
        if (square > scaled)
          high = root;
        else {
          low = root;
        }
        root = high + low >> 1;
      }

    }

    if (value < SQRT_TABLE_LAST)
      root >>= 1;
    else if (value > 4194304) {
      root <<= 1;
    }
    return root;
  }

  public static final void normalize(int[] v)
  {
    // A zero vector gives inverse 0, so every component becomes 0 and the snapping below then sets
    // v[2] to 65536.
    int length = sqrt(dot3(v, v));
    int inverse = 0;

    if (length > 0) {
      inverse = divFix16(65536, length);
    }
    v[0] = mulFix16(v[0], inverse);
    v[1] = mulFix16(v[1], inverse);
    v[2] = mulFix16(v[2], inverse);

    // A vector along a single axis is snapped to exactly ±65536 on that axis.
    if ((v[0] == 0) && (v[1] == 0) && (Math.abs(v[2]) != 65536)) {
      v[2] = (v[2] < 0 ? -65536 : 65536);
    } else if ((v[0] == 0) && (v[2] == 0) && (Math.abs(v[1]) != 65536)) {
      v[1] = (v[1] < 0 ? -65536 : 65536);
    } else if ((v[1] == 0) && (v[2] == 0) && (Math.abs(v[0]) != 65536))
      v[0] = (v[0] < 0 ? -65536 : 65536);
  }

  public static final int smoothStep( int edge0,  int edge1,  int x)
  {
    if (x < edge0) return 0;
    if (x >= edge1) return 65536;
    x = divFix16(x - edge0, edge1 - edge0);
    int square = mulFix16(x, x);
    // Computes 3t² - 2t³; example: edges 0 and 65536 with x = 32768 give t = 32768, square 16384,
    // cube 8192, result 32768.
    return -2 * mulFix16(square, x) + 3 * square;
  }

  public static int  fraction( int edge0,  int edge1,  int x)
  {
    if (x < edge0) return 0;
    if (x >= edge1) return 65536;
    return divFix16(x - edge0, edge1 - edge0);
  }

  public static final int angleOf(int y, int x)
  {
    return atan2(y, x);
  }
  
  public static int lerp(int a, int b, int t)
  {
    return a + mulFix16(b - a, t);
  }
}
