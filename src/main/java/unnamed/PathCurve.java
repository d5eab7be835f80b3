/*
 * Builds a smooth 3D path through appended control points and answers questions by distance along
 * it. addPoint records each point with segment lengths and running distances; close must then run
 * once to set a tangent per point and, for a loop, the closing segment, and evaluate reads those
 * arrays to interpolate a position and tangent at any distance. Up to 20 slots each hold a
 * distance along the path plus a cached position, tangent and segment index, recomputed lazily
 * after setOffset or shiftOffset marks them dirty. projectPoint searches the span between two
 * point ids for the distance nearest an x-z position and reports a signed sideways offset. All
 * instances share six static three-element scratch arrays.
 */
package unnamed;

public final class PathCurve
{

    /**
     * x, y and z of each point interleaved, three ints per point, with room for 500 points.
     */
    private int points[];
    /**
     * Unit tangent per point, filled by close.
     */
    private int tangents[];
    /**
     * Each tangent scaled by the length of the segment leaving that point; evaluate uses it as the
     * start tangent.
     */
    private int scaledTangents[];
    /**
     * segLengths[i] is the distance from point i to point i+1, or to point 0 for a loop's closing
     * segment; invSegLengths holds 65536 divided by it so evaluate turns a distance into a
     * 0..65536 fraction with one multiply.
     */
    private int segLengths[];
    private int invSegLengths[];
    /**
     * Distance along the path from the first point to each point.
     */
    private int cumulative[];
    private byte curves[];
    private byte pointFlags[];
    /**
     * Per-point id used by getCumulativeById and projectPoint; compared as signed bytes.
     */
    private byte ids[];
    private int totalLength;
    private int count;
    /**
     * Per-slot state: distance along the path, cached segment, position and tangent, and bit 1 of
     * dirtyFlags meaning the cache is stale.
     */
    private int slotSegments[] = new int[20];
    private int slotOffsets[] = new int[20];
    private int slotPoints[][] = new int[20][3];
    private int slotTangents[][] = new int[20][3];
    private int frameC[][] = new int[20][3];
    private byte dirtyFlags[] = new byte[20];
    /**
     * Only increased, by addSlot.
     */
    private int nextSlot;
    /**
     * Shared by every instance: evaluate overwrites A to D and addPoint and close use A to C, so
     * results kept across evaluate calls go in E and F.
     */
    private static int scratchA[];
    private static int scratchB[];
    private static int scratchC[];
    private static int scratchD[];
    private static int scratchE[];
    private static int scratchF[];

    public PathCurve()
    {
        reset();
    }

	/**
	 * Drops all points by allocating fresh, zeroed arrays; totalLength is reset by the next
	 * addPoint and slots are left as they are.
	 */
	public final void reset()
	{
        points = new int[500 * 3];
        tangents = new int[500 * 3];
        scaledTangents = new int[500 * 3];
        segLengths = new int[500];
        invSegLengths = new int[500];
        cumulative = new int[500];
        curves = new byte[500];
        pointFlags = new byte[500];
        ids = new byte[500];
        count = 0;
	}

	/**
	 * Example along one axis: points at 0, 10 and 15 give segLengths 10 and 5, cumulative 0, 10
	 * and 15, and totalLength 15; the new point's own segment length is set by the next addPoint
	 * or, for a loop's last point, by close.
	 */
	public final void addPoint(int x, int y, int z, int curve, int flags, int id)
	{
        int ptData[] = points;
        int lengths[] = segLengths;
        int invLengths[] = invSegLengths;
        if (count == 0)
        {
            totalLength = 0;
        } else
        {
            int idx = count - 1;
            int idxBase = idx * 3;
            int diff[];
            (diff = scratchA)[0] = ptData[idxBase] - x;
            diff[1] = ptData[idxBase + 1] - y;
            diff[2] = ptData[idxBase + 2] - z;
            int len = FixedMath2.sqrt(FixedMath2.normSquared3(diff));
            lengths[idx] = len;
            invLengths[idx] = FixedMath2.divFix16(65536, len);
            totalLength += len;
        }
        int idx = count;
        int base = idx * 3;
        ptData[base] = x;
        ptData[base + 1] = y;
        ptData[base + 2] = z;
        curves[idx] = (byte)curve;
        pointFlags[idx] = (byte)flags;
        ids[idx] = (byte)id;
        cumulative[idx] = totalLength;
        count++;
	}

	/**
	 * Must run after the last addPoint and before evaluate or any slot query. Each tangent is the
	 * normalized difference between the unit direction to the next point and the unit direction to
	 * the previous one, which bisects the turn; on an open path the first point ignores its
	 * previous neighbour and the last ignores its next.
	 */
	public final void close(boolean closed)
	{
        int ptData[] = points;
        int tanData[] = tangents;
        int scaledData[] = scaledTangents;
        int fwd[] = scratchA;
        int back[] = scratchB;
        int tan[] = scratchC;
        int i = 1;
        do
        {
            int nextIdx = (i + 1) % count;
            int prevIdx = (i - 1 + count) % count;
            int base = i * 3;
            int nextBase = nextIdx * 3;
            int prevBase = prevIdx * 3;
            if (!closed && i == count - 1)
            {
                fwd[0] = 0;
                fwd[1] = 0;
                fwd[2] = 0;
            } else
            {
                fwd[0] = ptData[nextBase] - ptData[base];
                fwd[1] = ptData[nextBase + 1] - ptData[base + 1];
                fwd[2] = ptData[nextBase + 2] - ptData[base + 2];
                FixedMath2.normalize(fwd);
            }
            if (!closed && i == 0)
            {
                back[0] = 0;
                back[1] = 0;
                back[2] = 0;
            } else
            {
                back[0] = ptData[prevBase] - ptData[base];
                back[1] = ptData[prevBase + 1] - ptData[base + 1];
                back[2] = ptData[prevBase + 2] - ptData[base + 2];
                FixedMath2.normalize(back);
            }
            tan[0] = fwd[0] - back[0];
            tan[1] = fwd[1] - back[1];
            tan[2] = fwd[2] - back[2];
            FixedMath2.normalize(tan);
            System.arraycopy(tan, 0, tanData, base, 3);

        } while ((i = (i + 1) % count) != 1);
        int idx;
        int idxBase;
        int len;
        // A loop gains the last-to-first segment; cumulative is untouched because it only measures
        // up to each point.
        if (closed)
        {
            idx = count - 1;
            idxBase = idx * 3;
            fwd[0] = ptData[0] - ptData[idxBase];
            fwd[1] = ptData[1] - ptData[idxBase + 1];
            fwd[2] = ptData[2] - ptData[idxBase + 2];
            len = FixedMath2.sqrt(FixedMath2.normSquared3(fwd));
            segLengths[idx] = len;
            invSegLengths[idx] = FixedMath2.divFix16(65536, len);
            totalLength += len;
        }
        // Scaling by the outgoing segment length matches the tangent to a parameter running 0..1
        // over that segment; on an open path the last point's length is still zero, so its scaled
        // tangent is zero.
        for (i = 0; i < count; i++)
        {
            int base = i * 3;
            int segLength = segLengths[i];
            scaledData[base] = FixedMath2.mulFix16(tanData[base], segLength);
            scaledData[base + 1] = FixedMath2.mulFix16(tanData[base + 1], segLength);
            scaledData[base + 2] = FixedMath2.mulFix16(tanData[base + 2], segLength);
        }

	}

	public final int getTotalLength()
	{
        return totalLength;
	}

	public final int getCount()
	{
        return count;
	}

	public final int getCumulative(int index)
	{
        return cumulative[index];
	}

	/**
	 * Returns the first match, or 0 when no id matches, which looks the same as the first point's
	 * distance.
	 */
	public final int getCumulativeById(int id)
	{
        for (int i = 0; i < count; i++)
        {
            if (ids[i] == id)
            {
                return cumulative[i];
            }
        }
        return 0;
	}

	public final int getCurve(int index)
	{
        return curves[index];
	}

	public final int getFlags(int index)
	{
        return pointFlags[index];
	}

	public final int getId(int index)
	{
        return ids[index];
	}

	/**
	 * New slots start at distance 0 and marked dirty, so the first query computes their position.
	 */
	public final int addSlot()
	{
        int slot = nextSlot++;
        slotSegments[slot] = 0;
        slotOffsets[slot] = 0;
        slotPoints[slot][0] = 0;
        slotPoints[slot][1] = 0;
        slotPoints[slot][2] = 0;
        slotTangents[slot][0] = 0;
        slotTangents[slot][1] = 0;
        slotTangents[slot][2] = 0;
        frameC[slot][0] = 0;
        frameC[slot][1] = 0;
        frameC[slot][2] = 0;
        dirtyFlags[slot] = 1;
        return slot;
	}

	public final int getSlotSegment(int slot)
	{
        resolveSlot(slot);
        return slotSegments[slot];
	}

	/**
	 * Folds by at most one lap: with totalLength 1000, 1200 becomes 200 and -50 becomes 950, while
	 * exactly 1000 stays 1000.
	 */
	public final int wrapOffset(int offset)
	{
        if (offset > totalLength)
        {
            offset -= totalLength;
        }
        if (offset < 0)
        {
            offset += totalLength;
        }
        return offset;
	}

	public final int getOffset(int slot)
	{
        return slotOffsets[slot];
	}

	/**
	 * Returns the slot's own cached array, which later resolves overwrite; it is the derivative
	 * per segment fraction, so its length tracks the segment length rather than being one.
	 */
	public final int[] getTangent(int slot)
	{
        resolveSlot(slot);
        return slotTangents[slot];
	}

	/**
	 * Signed shortest distance from A to B around a loop: with totalLength 1000, A at 900 and B at
	 * 100, the raw -800 is below -500 and becomes +200. -totalLength >> 1 parses as (-totalLength)
	 * >> 1.
	 */
	public final int offsetBetween(int slotA, int slotB)
	{
        int offA = slotOffsets[slotA];
        int offB = slotOffsets[slotB];
        int diff;
        if ((diff = offB - offA) > totalLength >> 1)
        {
            diff -= totalLength;
        } else
        if (diff < -totalLength >> 1)
        {
            diff += totalLength;
        }
        return diff;
	}

	public final void shiftOffset(int slot, int delta)
	{
        setOffset(slot, slotOffsets[slot] + delta);
	}

	private void resolveSlot(int slot)
	{
        // Recomputes only when bit 1 is set and clears only that bit.
        if ((dirtyFlags[slot] & 1) != 0)
        {
            slotSegments[slot] = evaluate(slotOffsets[slot], slotPoints[slot], slotTangents[slot], null);
            dirtyFlags[slot] &= 0xfffffffe;
        }
	}

	/**
	 * The slot is marked dirty only when the wrapped distance changes, so repeating the same
	 * offset keeps the cache.
	 */
	public final void setOffset(int slot, int offset)
	{
        int wrapped = wrapOffset(offset);
        if (slotOffsets[slot] != wrapped)
        {
            slotOffsets[slot] = wrapped;
            dirtyFlags[slot] |= 1;
        }
	}

	/**
	 * result[1] receives the distance along the path and result[0] the x-z distance to the path
	 * there, negated on one side. The span runs from the point with the given id to the point with
	 * the next id, wrapping after the last point's id.
	 */
	public final void projectPoint(int result[], int px, int pz, int id)
	{
        int nextId = id + 1;
        int maxId = ids[count - 1] + 1;
        if (nextId >= maxId)
        {
            nextId -= maxId;
        }
        int lo = getCumulativeById(id);
        int hi;
        // Zero means the next id is absent or sits at distance 0, so the span runs on to the end
        // of the path.
        if ((hi = getCumulativeById(nextId)) == 0)
        {
            hi = totalLength;
        }
        int posLo[]; int posHi[];
        posLo = scratchE;
        posHi = scratchF;
        // Each pass evaluates both ends and moves the farther one to the midpoint, halving the
        // span until it is at most 65 wide; this relies on distance falling steadily toward the
        // nearest point within the span.
        do
        {
            evaluate(lo, posLo, null, null);
            evaluate(hi, posHi, null, null);
            int sqDistLo = FixedMath2.sumSquaresFix(posLo[0] - px, posLo[2] - pz);
            int sqDistHi = FixedMath2.sumSquaresFix(posHi[0] - px, posHi[2] - pz);
            int mid = hi + lo >> 1;
            if (sqDistLo < sqDistHi)
            {
                hi = mid;
            } else
            {
                lo = mid;
            }
        } while (java.lang.Math.abs(lo - hi) > 65);
        int finalDist = hi + lo >> 1;
        result[1] = finalDist;
        // posHi is reused here to receive the tangent.
        evaluate(finalDist, posLo, posHi, null);
        int dx = posLo[0] - px;
        int dz = posLo[2] - pz;
        int dist = FixedMath2.magnitude(dx, dz);
        // Cross product of the offset with the tangent's x and z; its sign picks the side.
        if (FixedMath2.mulFix16(dx, posHi[2]) - FixedMath2.mulFix16(dz, posHi[0]) < 0)
        {
            dist = -dist;
        }
        result[0] = dist;
	}

	public final int findSegment(int offset)
	{
        // Walks from segment 0, wrapping the index, until the offset falls inside; an offset
        // exactly at a segment's end stays in that segment. With lengths 10 and 5, offset 12
        // passes segment 0 (10 < 12) and stops at segment 1 (15 >= 12).
        int segLen[] = segLengths;
        int acc = 0;
        int idx = 0;
        while (acc + segLen[idx] < offset) 
        {
            acc += segLen[idx];
            if (++idx == count)
            {
                idx = 0;
            }
        }
        return idx;
	}

	// Cubic Hermite interpolation between a point and the next one along the path.
	private int evaluate(int offset, int outPt[], int outTan[], int outAcc[])
	{
        int seg;
        // The segment runs from point seg to the next, wrapping to point 0 after the last; t is
        // the 0..65536 fraction of the way along it.
        int nextSeg = (seg = findSegment(offset)) + 1 >= count ? 0 : seg + 1;
        int idx = seg * 3;
        int nxt = nextSeg * 3;
        int t = FixedMath2.mulFix16(offset - cumulative[seg], invSegLengths[seg]);
        int ptData[] = points;
        int tanData[] = tangents;
        int endTangent[] = scratchA;
        int startPoint[] = scratchB;
        int endPoint[] = scratchC;
        int startTangent[] = scratchD;
        int len = segLengths[seg];
        // The next point's tangent is scaled here by this segment's length, because its entry in
        // scaledTangents uses the following segment's length.
        endTangent[0] = FixedMath2.mulFix16(tanData[nxt], len);
        endTangent[1] = FixedMath2.mulFix16(tanData[nxt + 1], len);
        endTangent[2] = FixedMath2.mulFix16(tanData[nxt + 2], len);
        System.arraycopy(ptData, nxt, endPoint, 0, 3);
        System.arraycopy(ptData, idx, startPoint, 0, 3);
        System.arraycopy(scaledTangents, idx, startTangent, 0, 3);
        if (outPt != null)
        {
            int out[] = outPt;
            int amount = t;
            int m1[] = endTangent;
            int p1[] = endPoint;
            int m0[] = startTangent;
            int p0[] = startPoint;
            int x1 = p0[0];
            int y1 = p0[1];
            int z1 = p0[2];
            int x2 = p1[0];
            int y2 = p1[1];
            int z2 = p1[2];
            int mx1 = m0[0];
            int my1 = m0[1];
            int mz1 = m0[2];
            int mx2 = m1[0];
            int my2 = m1[1];
            int mz2 = m1[2];
            // Coefficients a = 2p0 - 2p1 + m0 + m1, b = -3p0 + 3p1 - 2m0 - m1, c = m0, d = p0,
            // giving position a*t^3 + b*t^2 + c*t + d.
            int ax = x1 * 2 + x2 * -2 + mx1 + mx2;
            int ay = y1 * 2 + y2 * -2 + my1 + my2;
            int az = z1 * 2 + z2 * -2 + mz1 + mz2;
            int bx = x1 * -3 + x2 * 3 + mx1 * -2 - mx2;
            int by = y1 * -3 + y2 * 3 + my1 * -2 - my2;
            int bz = z1 * -3 + z2 * 3 + mz1 * -2 - mz2;
            int cx = mx1;
            int cy = my1;
            int cz = mz1;
            int dx = x1;
            int dy = y1;
            int dz = z1;
            // tt and ttt are t squared and cubed in the same fixed point; products are formed in
            // long and shifted right 16 so a coordinate times a power of t does not overflow int.
            long tt = FixedMath2.mulFix16(amount, amount);
            long ttt = FixedMath2.mulFix16(amount, (int)tt);
            long t0 = amount;
            out[0] = (int)(ax * ttt + bx * tt + cx * t0 >> 16) + dx;
            out[1] = (int)(ay * ttt + by * tt + cy * t0 >> 16) + dy;
            out[2] = (int)(az * ttt + bz * tt + cz * t0 >> 16) + dz;
        }
        if (outTan != null)
        {
            int out[] = outTan;
            int amount = t;
            int m1[] = endTangent;
            int p1[] = endPoint;
            int m0[] = startTangent;
            int p0[] = startPoint;
            int x1 = p0[0];
            int y1 = p0[1];
            int z1 = p0[2];
            int x2 = p1[0];
            int y2 = p1[1];
            int z2 = p1[2];
            int mx1 = m0[0];
            int my1 = m0[1];
            int mz1 = m0[2];
            int mx2 = m1[0];
            int my2 = m1[1];
            int mz2 = m1[2];
            // Derivative 3a*t^2 + 2b*t + c, with c = m0 added after the shift.
            int ax = x1 * 6 + x2 * -6 + mx1 * 3 + mx2 * 3;
            int ay = y1 * 6 + y2 * -6 + my1 * 3 + my2 * 3;
            int az = z1 * 6 + z2 * -6 + mz1 * 3 + mz2 * 3;
            int bx = x1 * -6 + x2 * 6 + mx1 * -4 + mx2 * -2;
            int by = y1 * -6 + y2 * 6 + my1 * -4 + my2 * -2;
            int bz = z1 * -6 + z2 * 6 + mz1 * -4 + mz2 * -2;
            long tt = FixedMath2.mulFix16(amount, amount);
            long t0 = amount;
            out[0] = (int)(ax * tt + bx * t0 >> 16) + mx1;
            out[1] = (int)(ay * tt + by * t0 >> 16) + my1;
            out[2] = (int)(az * tt + bz * t0 >> 16) + mz1;
        }
        // The segment index is returned so resolveSlot can cache it.
        return seg;
	}

	static 
	{
        scratchA = new int[3];
        scratchB = new int[3];
        scratchC = new int[3];
        scratchD = new int[3];
        scratchE = new int[3];
        scratchF = new int[3];
	}
}
