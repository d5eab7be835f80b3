/*
 * Holds one public time field and nothing else.
 */
package unnamed;

final class Keyframe
{
	public int time;
}
