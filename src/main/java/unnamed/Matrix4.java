/*
 * Holds a row-major 4x4 transform in 16.16 fixed point and changes it in place: translate, scale
 * and rotate each multiply the current matrix on the right by a new transform, and transform
 * applies the matrix to a homogeneous vector. Static scratch arrays and a scratch matrix are
 * shared by every instance, so calls on any instances must not overlap.
 */
package unnamed;

/**
 * 4x4 fixed-point matrix operating on 16.16 int arrays.
 * Identity: 1.0 = 65536.
 */
public final class Matrix4 {

    /**
     * Each 1.0 on the diagonal is written as 65536, so setIdentity can fill the matrix with a
     * single array copy.
     */
    private static final int[] IDENTITY = {
        65536, 0, 0, 0,
        0, 65536, 0, 0,
        0, 0, 65536, 0,
        0, 0, 0, 65536
    };

    // Scratch buffers to avoid allocations
    private static final int[] tmpVector = new int[4];
    /**
     * Holds the first three entries of one row at a time while translate works; it is shared by
     * all instances, like tmpVector.
     */
    private static final int[] tmpRow = new int[4];
    /**
     * Used only by rotate, which resets it to identity before each use, so what it held before
     * does not matter.
     */
    private static final Matrix4 scratchMatrix = new Matrix4();

    /** Row-major 4x4 matrix, 16.16 fixed-point */
    private final int[] elements;

    public Matrix4() {
        // Every index method here assumes exactly 16 entries laid out as row * 4 + column.
        elements = new int[16];
        setIdentity();
    }

    public final void setIdentity() {
        System.arraycopy(IDENTITY, 0, elements, 0, 16);
    }

    public final void translate(int x, int y, int z) {
        tmpVector[0] = x;
        tmpVector[1] = y;
        tmpVector[2] = z;
        // Column 3 of the matrix
        int[] e = elements;
        // Row 0
        System.arraycopy(e, 0, tmpRow, 0, 3);
        // Each row's column-3 entry grows by that row's first three entries combined with (x, y,
        // z), which is column 3 of this matrix times a translation matrix; row 3 is updated the
        // same way.
        e[3] += FixedMath2.dot3(tmpRow, tmpVector);
        // Row 1
        System.arraycopy(e, 4, tmpRow, 0, 3);
        e[7] += FixedMath2.dot3(tmpRow, tmpVector);
        // Row 2
        System.arraycopy(e, 8, tmpRow, 0, 3);
        e[11] += FixedMath2.dot3(tmpRow, tmpVector);
        // Row 3
        System.arraycopy(e, 12, tmpRow, 0, 3);
        e[15] += FixedMath2.dot3(tmpRow, tmpVector);
    }

    public final void scale(int x, int y, int z) {
        int[] e = elements;
        // Column 0 is scaled by x, column 1 by y and column 2 by z, which is this matrix times
        // diag(x, y, z, 1); column 3 keeps its translation.
        e[0] = FixedMath2.mulFix16(e[0], x);
        e[1] = FixedMath2.mulFix16(e[1], y);
        e[2] = FixedMath2.mulFix16(e[2], z);
        e[4] = FixedMath2.mulFix16(e[4], x);
        e[5] = FixedMath2.mulFix16(e[5], y);
        e[6] = FixedMath2.mulFix16(e[6], z);
        e[8] = FixedMath2.mulFix16(e[8], x);
        e[9] = FixedMath2.mulFix16(e[9], y);
        e[10] = FixedMath2.mulFix16(e[10], z);
        e[12] = FixedMath2.mulFix16(e[12], x);
        e[13] = FixedMath2.mulFix16(e[13], y);
        e[14] = FixedMath2.mulFix16(e[14], z);
    }

    /**
     * Rotate around arbitrary axis.
     * @param angle degrees in 16.16 fixed-point
     * @param x,y,z axis components in 16.16 fixed-point
     */
    public final void rotate(int angle, int x, int y, int z) {
        // A zero angle leaves the matrix as it is and skips the trigonometry and the
        // normalization.
        if (angle == 0) return;
        int rad = FixedMath2.degToRad(angle);
        int half = rad >> 1;
        int s = FixedMath.sin(half);
        int c = FixedMath.cos(half);
        // Quaternion from axis and half angle
        int qx = FixedMath2.mulFix16(s, x);
        int qy = FixedMath2.mulFix16(s, y);
        int qz = FixedMath2.mulFix16(s, z);
        int qw = c;
        // Quaternion to rotation matrix (scratch)
        Matrix4 rotMat = scratchMatrix;
        rotMat.setIdentity();
        int[] qv = tmpVector;
        qv[0] = qx;
        qv[1] = qy;
        qv[2] = qz;
        qv[3] = qw;
        // Normalize
        int mag = FixedMath2.sqrt(FixedMath2.normSquared4(qv));
        int invMag = FixedMath2.divFix16(65536, mag);
        qv[0] = FixedMath2.mulFix16(qx, invMag);
        qv[1] = FixedMath2.mulFix16(qy, invMag);
        qv[2] = FixedMath2.mulFix16(qz, invMag);
        qv[3] = FixedMath2.mulFix16(qw, invMag);
        // Build rotation matrix from quaternion
        int xx = FixedMath2.mulFix15(qv[0], qv[0]);
        int xy = FixedMath2.mulFix15(qv[0], qv[1]);
        int xz = FixedMath2.mulFix15(qv[0], qv[2]);
        int xw = FixedMath2.mulFix15(qv[0], qv[3]);
        int yy = FixedMath2.mulFix15(qv[1], qv[1]);
        int yz = FixedMath2.mulFix15(qv[1], qv[2]);
        int yw = FixedMath2.mulFix15(qv[1], qv[3]);
        int zz = FixedMath2.mulFix15(qv[2], qv[2]);
        int zw = FixedMath2.mulFix15(qv[2], qv[3]);
        // The diagonal follows 1 - 2(y² + z²) for a unit quaternion, so the pair products above
        // are taken to include the factor of two; row 3 and column 3 keep their identity values.
        rotMat.elements[0] = 65536 - (yy + zz);
        rotMat.elements[1] = xy - zw;
        rotMat.elements[2] = xz + yw;
        rotMat.elements[4] = xy + zw;
        rotMat.elements[5] = 65536 - (xx + zz);
        rotMat.elements[6] = yz - xw;
        rotMat.elements[8] = xz - yw;
        rotMat.elements[9] = yz + xw;
        rotMat.elements[10] = 65536 - (xx + yy);
        // this = this * rot, in place; row 3 is left unchanged
        // Quick row-major multiply with 2^16 fixed-point
        int[] me = elements;
        int[] re = rotMat.elements;
        for (int row = 0; row < 3; row++) {
            long a0 = me[row * 4];
            long a1 = me[row * 4 + 1];
            long a2 = me[row * 4 + 2];
            long a3 = me[row * 4 + 3];
            // Long arithmetic holds the sum of three 16.16 products before the shift back to
            // 16.16, where int products could overflow.
            me[row * 4] = (int)((a0 * re[0] + a1 * re[4] + a2 * re[8]) >> 16);
            me[row * 4 + 1] = (int)((a0 * re[1] + a1 * re[5] + a2 * re[9]) >> 16);
            me[row * 4 + 2] = (int)((a0 * re[2] + a1 * re[6] + a2 * re[10]) >> 16);
            // re[3], re[7] and re[11] are still 0 from setIdentity, and adding a3 << 16 carries
            // the old translation through unchanged.
            me[row * 4 + 3] = (int)((a0 * re[3] + a1 * re[7] + a2 * re[11] + (a3 << 16)) >> 16);
        }
    }

    /**
     * Transform a homogeneous vector in place.
     * @param v vector of length 4 (will be treated as 16.16)
     */
    public final void transform(int[] v) {
        int[] e = elements;
        int w = v[3];
        // w of 0 marks a direction, so the translation column adds nothing.
        if (w == 0) {
            long x = v[0], y = v[1], z = v[2];
            // e[0] * x is computed as a long because x is a long.
            v[0] = (int)((e[0] * x + e[1] * y + e[2] * z + (long)e[3] * 0) >> 16);
            v[1] = (int)((e[4] * x + e[5] * y + e[6] * z + (long)e[7] * 0) >> 16);
            v[2] = (int)((e[8] * x + e[9] * y + e[10] * z + (long)e[11] * 0) >> 16);
            v[3] = (int)((e[12] * x + e[13] * y + e[14] * z + (long)e[15] * 0) >> 16);
        } else if (w == 65536) {
            long x = v[0], y = v[1], z = v[2];
            // Shifting left by 16 equals multiplying by w = 65536; for example, the identity maps
            // (65536, 0, 0, 65536) to ((65536 * 65536) >> 16, …) = (65536, 0, 0, 65536).
            v[0] = (int)((e[0] * x + e[1] * y + e[2] * z + ((long)e[3] << 16)) >> 16);
            v[1] = (int)((e[4] * x + e[5] * y + e[6] * z + ((long)e[7] << 16)) >> 16);
            v[2] = (int)((e[8] * x + e[9] * y + e[10] * z + ((long)e[11] << 16)) >> 16);
            v[3] = (int)((e[12] * x + e[13] * y + e[14] * z + ((long)e[15] << 16)) >> 16);
        } else {
            long x = v[0], y = v[1], z = v[2];
            // For any other w, the translation column is weighted by w itself.
            v[0] = (int)((e[0] * x + e[1] * y + e[2] * z + (long)e[3] * w) >> 16);
            v[1] = (int)((e[4] * x + e[5] * y + e[6] * z + (long)e[7] * w) >> 16);
            v[2] = (int)((e[8] * x + e[9] * y + e[10] * z + (long)e[11] * w) >> 16);
            v[3] = (int)((e[12] * x + e[13] * y + e[14] * z + (long)e[15] * w) >> 16);
        }
    }
}
