package unnamed;

public abstract class FixedMath2
{
  private static final int[] ANGLE_EDGES = { 205525, 205375, 205260, 205163, 205077 };
  private static final int[] ATAN_STEPS = { 362, 512, 627, 724, 809 };
  private static final int[] SQRT_TABLE = { 0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755 };
  private static final int SQRT_TABLE_SIZE = SQRT_TABLE.length;
  private static final int SQRT_TABLE_LAST = SQRT_TABLE[SQRT_TABLE_SIZE - 1];

  public static final int mulFix16(int paramInt1, int paramInt2)
  {
    return (int)((long)paramInt1 * paramInt2 >> 16);
  }

  public static final int mulFix15(int paramInt1, int paramInt2)
  {
    return (int)((long)paramInt1 * paramInt2 >> 15);
  }

  public static final int divFix16(int paramInt1, int paramInt2)
  {
    return (int)(((long)paramInt1 << 16) / paramInt2);
  }

  public static final int dot3(int[] paramArrayOfInt1, int[] paramArrayOfInt2)
  {
    return (int)((long)paramArrayOfInt1[0] * paramArrayOfInt2[0] + (long)paramArrayOfInt1[1] * paramArrayOfInt2[1] + (long)paramArrayOfInt1[2] * paramArrayOfInt2[2] >> 16);
  }

  public static final int sumSquaresFix(int paramInt1, int paramInt2)
  {
    return (int)((long)paramInt1 * paramInt1 + (long)paramInt2 * paramInt2 >> 16);
  }

  public static final int  magnitude( int dx,  int dz)
  {
    return sqrt(sumSquaresFix(dx, dz));
  }

  public static final int normSquared3(int[] paramArrayOfInt)
  {
    return dot3(paramArrayOfInt, paramArrayOfInt);
  }

  public static final int normSquared4(int[] paramArrayOfInt)
  {
    return (int)((long)paramArrayOfInt[0] * paramArrayOfInt[0] + (long)paramArrayOfInt[1] * paramArrayOfInt[1] + (long)paramArrayOfInt[2] * paramArrayOfInt[2] + (long)paramArrayOfInt[3] * paramArrayOfInt[3] >> 16);
  }

  public static final int degToRad(int paramInt)
  {
    return mulFix16(paramInt, 1144);
  }

  public static final int wrapAngle(int paramInt)
  {
    if (paramInt > 205887) {
      paramInt -= Math.max(1, (paramInt + 205887) / 411775) * 411775;
    }
      
    else if (paramInt < -205887) {
      paramInt += Math.max(1, (-paramInt + 205887) / 411775) * 411775;
    }
      
    return paramInt;
  }

  public static final int sin(int paramInt)
  {
    int i = paramInt >= 0 ? 1 : -1;
    paramInt = mulFix16(2 * (paramInt * i), 20861) & 0x3FFFF;
    int j = paramInt >> 16 & 0x3;
    int k = paramInt & 0xFFFF;
    int m = i;
    if ((j & 0x1) == 0) {
      k = 65536 - k;
    }
    if ((j & 0x2) != 0) {
      m = -m;
    }
    k = mulFix16(k, 205887) >> 1;
    int n = mulFix16(k, k);
    paramInt = 4 * 65536;
    paramInt -= 2 * n;
    // each series term is built from the previous one
    int term = mulFix16(mulFix16(n, 2 * n), 5461);
    paramInt += term;
    term = mulFix16(mulFix16(n, term), 2185);
    paramInt -= term;
    paramInt += mulFix16(mulFix16(n, term), 1170);
    return m * paramInt >> 2;
  }

  private static int angleCorrection(int paramInt)
  {
    if (paramInt <= -65536)
      return 205887;
    if (paramInt + 65535 < ANGLE_EDGES.length)
      return ANGLE_EDGES[(paramInt + 65535)];
    if (paramInt >= 65536)
      return 0;
    if (65535 - paramInt < ATAN_STEPS.length)
      return ATAN_STEPS[(65535 - paramInt)];
    long l = (long)paramInt * paramInt;
    int i;
    if (paramInt > 46661) {
      i = sqrt((int)(0x100000000L - l + 32768L >> 16));
      return 102944 - angleCorrection(i);
    }
    if (paramInt < -46661) {
      i = sqrt((int)(0x100000000L - l + 32768L >> 16));
      return 102944 + angleCorrection(i);
    }
    i = (int)(l + 32768L >> 16);
    int j = mulFix16(paramInt, i);
    paramInt = -paramInt - mulFix16(10923, j);
    int k = mulFix16(j, i);
    paramInt -= mulFix16(4915, k);
    paramInt -= mulFix16(2926, mulFix16(k, i));
    paramInt += 102944;
    return paramInt;
  }

  public static final int cos(int paramInt)
  {
    return sin(paramInt + 102944);
  }

  public static final int atan2(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 0) {
      if (paramInt2 < 0) {
        return 205887;
      }
      return 0;
    }

    if (paramInt2 == 0) {
      if (paramInt1 < 0) {
        return -102944;
      }
      return 102944;
    }

    int i = magnitude(paramInt1, paramInt2);

    int j = paramInt2 < 0 ? -paramInt2 : paramInt2;

    if (i > 0) {
      j = divFix16(j, i);
    }

    j = angleCorrection(j);

    if ((paramInt1 < 0) && (paramInt2 < 0)) {
      j -= 205887;
    }
      
    else if ((paramInt1 < 0) && (paramInt2 > 0))
      j = -j;
    else if ((paramInt1 > 0) && (paramInt2 < 0)) {
      j = 205887 - j;
    }

    return j;
  }

  public static final int sqrt(int paramInt)
  {
    if (paramInt < 0) {
      return 0;
    }

    if (paramInt < SQRT_TABLE_SIZE) {
      return SQRT_TABLE[paramInt];
    }

    int i = paramInt;
    if (paramInt < SQRT_TABLE_LAST)
      i <<= 2;
    else if (paramInt > 4194304)
      i >>= 2;
    int j;
    int k;
    if ((i > 65200) && (i < 65800)) {
      j = 65536 + i >> 1;
    } else {
      int m = 8388608;

      k = (i >> 3) + 131072;
      if (k > m) k = m;

      int i1 = SQRT_TABLE_LAST;

      j = k + i1 >> 1;
      for (int i2 = 0; i2 < 13; i2++) {
        int i3 = mulFix16(j, j);
        if (i3 > i)
          k = j;
        else {
          i1 = j;
        }
        j = k + i1 >> 1;
      }

    }

    if (paramInt < SQRT_TABLE_LAST)
      j >>= 1;
    else if (paramInt > 4194304) {
      j <<= 1;
    }
    return j;
  }

  public static final void normalize(int[] paramArrayOfInt)
  {
    int i = sqrt(dot3(paramArrayOfInt, paramArrayOfInt));
    int j = 0;

    if (i > 0) {
      j = divFix16(65536, i);
    }
    paramArrayOfInt[0] = mulFix16(paramArrayOfInt[0], j);
    paramArrayOfInt[1] = mulFix16(paramArrayOfInt[1], j);
    paramArrayOfInt[2] = mulFix16(paramArrayOfInt[2], j);

    if ((paramArrayOfInt[0] == 0) && (paramArrayOfInt[1] == 0) && (Math.abs(paramArrayOfInt[2]) != 65536)) {
      paramArrayOfInt[2] = (paramArrayOfInt[2] < 0 ? -65536 : 65536);
    } else if ((paramArrayOfInt[0] == 0) && (paramArrayOfInt[2] == 0) && (Math.abs(paramArrayOfInt[1]) != 65536)) {
      paramArrayOfInt[1] = (paramArrayOfInt[1] < 0 ? -65536 : 65536);
    } else if ((paramArrayOfInt[1] == 0) && (paramArrayOfInt[2] == 0) && (Math.abs(paramArrayOfInt[0]) != 65536))
      paramArrayOfInt[0] = (paramArrayOfInt[0] < 0 ? -65536 : 65536);
  }

  public static final int smoothStep( int paramInt1,  int paramInt2,  int paramInt3)
  {
    if (paramInt3 < paramInt1) return 0;
    if (paramInt3 >= paramInt2) return 65536;
    paramInt3 = divFix16(paramInt3 - paramInt1, paramInt2 - paramInt1);
    int i = mulFix16(paramInt3, paramInt3);
    return -2 * mulFix16(i, paramInt3) + 3 * i;
  }

  public static int  fraction( int paramInt1,  int paramInt2,  int paramInt3)
  {
    if (paramInt3 < paramInt1) return 0;
    if (paramInt3 >= paramInt2) return 65536;
    return divFix16(paramInt3 - paramInt1, paramInt2 - paramInt1);
  }

  public static final int angleOf(int paramInt1, int paramInt2)
  {
    return atan2(paramInt1, paramInt2);
  }
  
  public static int lerp(int a, int b, int t)
  {
    return a + mulFix16(b - a, t);
  }
}
