package unnamed;

/** Ids that res 2 (cars) names by index: texts (brand, name, description) and frames (body, detail, shadow, icon, angles, angle shadows, light, trail). */
public interface CarIdTable
{
    public static final short[] carIds = {
        300, 301, 302, 303, 304, 305,
        306, 307, 308, 309, 310, 311,
        312, 313, 314, 315, 316, 317,
        20, 21, 22, 23, 24, 25,
        26, 27, 28, 29, 30, 31,
        32, 33, 34, 35, 36, 37,
        38, 39, 40, 41, 42, 43,
        44, 45, 46, 47, 48, 49, 50, 51, 52,
        53, 54, 55, 56, 57, 58, 59, 60, 61,
        62, 63
    };
}
