/*
 * Holds two constant short tables, text ids and type values, that implementing classes read
 * unqualified.
 */
package unnamed;

public interface ActionTable
{
    static final short upgradeTextIds[] = {
        152, 169, 153, 154, 155, 156, 157, 170, 158, 159, 160, 161, 
        162, 171, 163, 164, 165, 166, 147, 168, 148, 149, 150, 151
    };
    static final short upgradeTypeTable[] = {
        258, 254, 255, 256
    };

}
