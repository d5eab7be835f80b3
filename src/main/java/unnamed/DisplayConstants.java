/*
 * Declares an empty interface with no constants or methods; implementing it adds nothing.
 */
package unnamed;

public interface DisplayConstants
{
}
