package unnamed;

// Smallest form until its own issue fills it
class ControllerBase
{
	protected int state;

	public final int getState()
	{
		return state;
	}
}
