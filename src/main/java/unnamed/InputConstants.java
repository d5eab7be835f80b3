/*
 * Declares no constants or methods; implementers inherit nothing from it.
 */
package unnamed;

public interface InputConstants
{
}
