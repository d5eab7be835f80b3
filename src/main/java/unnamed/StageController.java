package unnamed;

public final class StageController extends ControllerBase
{

    public boolean autoShift = false;
    public boolean linear = false;
    public boolean draining = false;
    public boolean decaying = false;
    private int maxDrain = 10485760;
    private int maxDecay = 9830400;
    private boolean boosted;
    private int boostTime = 196608;
    private int boostLimit = 39322;
    private int elapsed;
    public int index = -1;
    public int level;
    public int unit;
    private int minLevel;
    private int maxLevel;
    private int scaleLevel;
    private int marker;

    public boolean spinning = false;
    public int step = 0;
    public int phase = 1;
    public int scale = 65536;
    public int offset = 0;
    public int baseValue = 0;
    public int credit = 0;
    public int rate;
    public int drift = 0;
    public int bias = 0;
    public int ceiling = 131072;
    public int mode = -1;
    public int spinLevel = 0;
    public byte stage;
    public byte stageCount = 1;
    public int factorA = 65536;
    public int factorB = 65536;
    public int factorC = 65536;
    private int holdTime;
    private byte targetStage;
    public boolean enabled;
    private RaceGame listener;
    public int[] rates;
    private int[] floors;
    public int[] ceilings;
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
        int max = 0;
        int full = 0;
        if (boosted)
        {
            max = FixedMath2.mulFix16(rate, 229376);
            full = FixedMath2.mulFix16(maxLevel, 91750);
        } else
        if (linear)
        {
            max = rate;
            full = maxLevel;
        }
        if (max > 0 && credit < full)
        {
            if (stage > 0 && elapsed < boostLimit)
            {
                max = FixedMath2.mulFix16(max, FixedMath.smoothstep(0, boostLimit, elapsed));
            }
            credit += FixedMath2.mulFix16(max, ticks);
            if (credit > full)
            {
                credit = full;
            }
        }
        if (draining)
        {
            credit -= FixedMath2.mulFix16(maxDrain, ticks);
            if (credit < 0)
            {
                credit = 0;
            }
        } else
        if (decaying)
        {
            credit -= FixedMath2.mulFix16(maxDecay, ticks);
            if (credit < 0)
            {
                credit = 0;
            }
        }
        boolean shifted = false;
        if (autoShift && credit >= maxLevel && stage < targetStage)
        {
            if (spinLevel == 999 || holdTime >= 0x4000)
            {
                if (stage < stageCount - 1)
                {
                    setStage((byte)(stage + 1));
                    if (getState() == 1)
                    {
                        listener.accelerate();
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
        if (autoShift && credit < minLevel && stage > 0)
        {
            if (stage > 0)
            {
                setStage((byte)(stage - 1));
                if (getState() == 1)
                {
                    listener.accelerateBoost();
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
            elapsed += ticks;
        } else
        {
            holdTime = 0;
        }
        if (!boosted && credit > maxLevel && !boosted)
        {
            credit -= FixedMath2.mulFix16(7864320, ticks);
        }
        return shifted;
	}

	public final void setStageCount(byte stageCount)
	{
        this.stageCount = stageCount;
        targetStage = (byte)(this.stageCount - 1);
	}

	public final void setFloors(int floors[])
	{
        this.floors = new int[floors.length];
        for (int i = 0; i < this.floors.length; i++)
        {
            this.floors[i] = floors[i];
        }

        minLevel = this.floors[stage];
	}

	public final void setCeilings(int ceilings[])
	{
        this.ceilings = new int[ceilings.length];
        for (int i = 0; i < this.ceilings.length; i++)
        {
            this.ceilings[i] = ceilings[i];
        }

        maxLevel = this.ceilings[stage];
        scaleLevel = FixedMath.divide(65536, getCeilingOfTopStage());
	}

	public final int getLevel()
	{
        return FixedMath2.mulFix16(credit, scaleLevel);
	}

	public final int scaleLevel(int level)
	{
        return FixedMath2.mulFix16(level, scaleLevel);
	}

	public final boolean isBoosted()
	{
        return boosted;
	}

	public final void setBoost(boolean on)
	{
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

	public final int getCeiling(int stage)
	{
        return ceilings[stage];
	}

	public final int getMaxLevel()
	{
        return maxLevel;
	}

    public final void setStage(byte stage)
    {
        this.stage = stage;
        minLevel = FixedMath2.mulFix16(floors[this.stage], factorA);
        maxLevel = FixedMath2.mulFix16(ceilings[this.stage], factorA);
        rate = FixedMath2.mulFix16(rates[this.stage], factorA);
        elapsed = 0;
    }

	public final byte getStage()
	{
        return stage;
	}

	public final void resetTarget()
	{
        setTargetStage((byte)(stageCount - 1));
	}

	public final void setTargetStage(byte stage)
	{
        targetStage = stage;
        if (targetStage < this.stage)
        {
            setStage(targetStage);
        }
	}

	public final byte getTargetStage()
	{
        return targetStage;
	}

	public final boolean isAtTop()
	{
        if (targetStage == stageCount - 1)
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

	public final int getCeilingOfTopStage()
	{
        return ceilings[stageCount - 1];
	}

}
