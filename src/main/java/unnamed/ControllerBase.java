/*
 * Keeps a package-visible int state, read back through the final getState accessor.
 */
package unnamed;

abstract class ControllerBase
{
    int state;

    public final int getState()
    {
        return state;
    }
}
