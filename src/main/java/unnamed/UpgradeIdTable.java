package unnamed;

/** Text ids that res 142 (upgrades) names by index: the four upgrade names, two more ids per type, the level names. */
public interface UpgradeIdTable
{
    public static final short[] upgradeIds = {320, 321, 322, 323, 324, 325, 326, 327, 328};
}
