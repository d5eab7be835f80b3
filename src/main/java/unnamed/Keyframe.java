package unnamed;

// Smallest form until its own issue fills it
final class Keyframe
{
	public int value;
}
