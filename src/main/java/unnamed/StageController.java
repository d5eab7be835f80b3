/*
 * Simulates one vehicle's speed and gear from per-tick inputs. advance applies acceleration,
 * stronger and with a higher cap while boosted, then braking or coasting, then shifts
 * automatically: up after speed has held at the gear's top speed for a while, down at once below
 * the gear's minimum; finally, when not boosted, it bleeds off speed above the top speed. setGear
 * scales the per-gear minimum speeds, top speeds and rates by powerFactor, so setGearCount,
 * setTopSpeeds, setMinSpeeds and rates must be set before it runs. Gear changes made by advance
 * are reported to the RaceGame listener only when getState() returns 1.
 */
package unnamed;

public final class StageController extends ControllerBase
{

    public boolean autoShift = false;
    public boolean accelerating = false;
    public boolean braking = false;
    public boolean coasting = false;
    /**
     * Speed lost per unit of ticks; 10485760 / 65536 is 160.
     */
    private int brakeRate = 10485760;
    private int coastRate = 9830400;
    private boolean boosted;
    /**
     * 196608 is 3.0 in 16.16; boost can only be switched on while this is above zero.
     */
    private int boostTime = 196608;
    /**
     * Time after a gear change over which acceleration is eased in; 39322 is about 0.6.
     */
    private int shiftRamp = 39322;
    private int timeInGear;
    public int index = -1;
    public int level;
    public int unit;
    private int minSpeed;
    private int maxSpeed;
    private int speedScale;
    private int marker;

    public boolean spinning = false;
    public int step = 0;
    public int phase = 1;
    public int scale = 65536;
    public int offset = 0;
    public int baseValue = 0;
    public int speed = 0;
    public int rate;
    public int drift = 0;
    public int bias = 0;
    public int ceiling = 131072;
    public int mode = -1;
    /**
     * The value 999 makes upshifts immediate and stops holdTime from counting.
     */
    public int spinLevel = 0;
    public byte gear;
    public byte gearCount = 1;
    /**
     * Multiplier setGear applies to the gear's minimum speed, top speed and rate; 65536 leaves
     * them unchanged.
     */
    public int powerFactor = 65536;
    public int factorB = 65536;
    public int factorC = 65536;
    /**
     * Time spent at or above the top speed waiting to upshift; the shift happens once it reaches
     * 0x4000 (0.25).
     */
    private int holdTime;
    private byte gearLimit;
    public boolean enabled;
    private RaceGame listener;
    /**
     * Per-gear acceleration read by setGear, assigned directly before the first setGear.
     */
    public int[] rates;
    private int[] minSpeeds;
    public int[] topSpeeds;
    public int sum;

	public StageController()
	{
	}

	public StageController(RaceGame listener)
	{
        this();
        this.listener = listener;
	}

	public final boolean advance(int ticks)
	{
        // ticks is a fixed-point time step. Returns true when a shift step ran, including an
        // upshift whose hold completed, otherwise false.
        int acceleration = 0;
        int limit = 0;
        if (boosted)
        {
            // Boost multiplies the rate by 3.5 (229376) and raises the cap to about 1.4 times the
            // top speed (91750).
            acceleration = FixedMath2.mulFix16(rate, 229376);
            limit = FixedMath2.mulFix16(maxSpeed, 91750);
        } else
        if (accelerating)
        {
            acceleration = rate;
            limit = maxSpeed;
        }
        if (acceleration > 0 && speed < limit)
        {
            // Just after a gear change, acceleration is scaled by FixedMath.smoothstep over
            // 0..shiftRamp; gear 0 is exempt.
            if (gear > 0 && timeInGear < shiftRamp)
            {
                acceleration = FixedMath2.mulFix16(acceleration, FixedMath.smoothstep(0, shiftRamp, timeInGear));
            }
            speed += FixedMath2.mulFix16(acceleration, ticks);
            if (speed > limit)
            {
                speed = limit;
            }
        }
        // Braking takes precedence over coasting; both clamp at zero and can apply in the same
        // tick as acceleration.
        if (braking)
        {
            speed -= FixedMath2.mulFix16(brakeRate, ticks);
            if (speed < 0)
            {
                speed = 0;
            }
        } else
        if (coasting)
        {
            speed -= FixedMath2.mulFix16(coastRate, ticks);
            if (speed < 0)
            {
                speed = 0;
            }
        }
        boolean shifted = false;
        if (autoShift && speed >= maxSpeed && gear < gearLimit)
        {
            // Without spinLevel 999, holdTime must first reach 0x4000: with ticks of 0x1000, four
            // qualifying ticks accumulate it and the fifth shifts.
            if (spinLevel == 999 || holdTime >= 0x4000)
            {
                if (gear < gearCount - 1)
                {
                    setGear((byte)(gear + 1));
                    if (getState() == 1)
                    {
                        listener.onGearUp();
                    }
                }
                holdTime = 0;
                shifted = true;
            } else
            if (spinLevel != 999)
            {
                holdTime += ticks;
            }
        } else
        if (autoShift && speed < minSpeed && gear > 0)
        {
            // Downshift happens in the same tick speed drops below the gear's minimum.
            if (gear > 0)
            {
                setGear((byte)(gear - 1));
                if (getState() == 1)
                {
                    listener.onGearDown();
                }
            }
            if (spinLevel != 999)
            {
                holdTime = 0;
            }
            shifted = true;
        } else
        if (spinLevel == 999 || holdTime == 0)
        {
            timeInGear += ticks;
        } else
        {
            holdTime = 0;
        }
        // Speed left above the top speed after a boost ends or a downshift falls by 120 (7864320)
        // per unit of ticks, and is not clamped at the top speed.
        if (!boosted && speed > maxSpeed && !boosted)
        {
            speed -= FixedMath2.mulFix16(7864320, ticks);
        }
        return shifted;
	}

	/**
	 * gearLimit is reset to the last gear, gearCount - 1.
	 */
	public final void setGearCount(byte gearCount)
	{
        this.gearCount = gearCount;
        gearLimit = (byte)(this.gearCount - 1);
	}

	/**
	 * Copies the array; minSpeed takes the current gear's raw entry until setGear rescales it by
	 * powerFactor.
	 */
	public final void setMinSpeeds(int minSpeeds[])
	{
        this.minSpeeds = new int[minSpeeds.length];
        for (int i = 0; i < this.minSpeeds.length; i++)
        {
            this.minSpeeds[i] = minSpeeds[i];
        }

        minSpeed = this.minSpeeds[gear];
	}

	/**
	 * speedScale becomes 65536 divided by the last gear's top speed, so with that speed at 200.0 a
	 * speed of 100.0 gives a ratio of 32768; setGearCount must come first because the last gear is
	 * taken from gearCount.
	 */
	public final void setTopSpeeds(int topSpeeds[])
	{
        this.topSpeeds = new int[topSpeeds.length];
        for (int i = 0; i < this.topSpeeds.length; i++)
        {
            this.topSpeeds[i] = topSpeeds[i];
        }

        maxSpeed = this.topSpeeds[gear];
        speedScale = FixedMath.divide(65536, getTopGearSpeed());
	}

	public final int getSpeedRatio()
	{
        return FixedMath2.mulFix16(speed, speedScale);
	}

	public final int toSpeedRatio(int speed)
	{
        return FixedMath2.mulFix16(speed, speedScale);
	}

	public final boolean isBoosted()
	{
        return boosted;
	}

	public final void setBoost(boolean on)
	{
        // Switching off, or asking for boost with no boostTime left, refills boostTime and clears
        // boosted.
        if (on && boostTime > 0)
        {
            boosted = true;
            return;
        } else
        {
            boostTime = 196608;
            boosted = false;
            return;
        }
	}

	/**
	 * Raw table entry, without powerFactor, unlike getMaxSpeed.
	 */
	public final int getTopSpeed(int gear)
	{
        return topSpeeds[gear];
	}

	public final int getMaxSpeed()
	{
        return maxSpeed;
	}

    public final void setGear(byte gear)
    {
        // Zeroing timeInGear restarts the shiftRamp easing in advance.
        this.gear = gear;
        minSpeed = FixedMath2.mulFix16(minSpeeds[this.gear], powerFactor);
        maxSpeed = FixedMath2.mulFix16(topSpeeds[this.gear], powerFactor);
        rate = FixedMath2.mulFix16(rates[this.gear], powerFactor);
        timeInGear = 0;
    }

	public final byte getGear()
	{
        return gear;
	}

	public final void resetGearLimit()
	{
        setGearLimit((byte)(gearCount - 1));
	}

	/**
	 * Lowering the limit below the current gear shifts down to it at once; raising it leaves the
	 * gear for auto-shift to climb.
	 */
	public final void setGearLimit(byte gear)
	{
        gearLimit = gear;
        if (gearLimit < this.gear)
        {
            setGear(gearLimit);
        }
	}

	public final byte getGearLimit()
	{
        return gearLimit;
	}

	public final boolean isLimitAtTopGear()
	{
        if (gearLimit == gearCount - 1)
        {
            return true;
        } else
        {
            return false;
        }
	 }

	public final int getMarker()
	{
        return marker;
	}

	public final void setMarker(int marker)
	{
        this.marker = marker;
	}

	/**
	 * Raw top-speed entry of the last gear, without powerFactor.
	 */
	public final int getTopGearSpeed()
	{
        return topSpeeds[gearCount - 1];
	}

}
