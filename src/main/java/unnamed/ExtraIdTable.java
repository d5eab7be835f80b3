package unnamed;

/** Text ids that res 91 (extras) names by index. */
public interface ExtraIdTable
{
    public static final short[] extraIds = {330, 331, 332, 333};
}
