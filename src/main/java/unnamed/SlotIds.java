/*
 * Holds one fixed table of 21 short resource ids, indexed by position.
 */
package unnamed;

public interface SlotIds
{

    public static final short trackResourceTable[] = {
        159, 155, 156, 157, 158, 160, 161, 162, 163, 164, 
        165, 172, 173, 174, 175, 166, 167, 168, 169, 170, 
        171
    };
}
