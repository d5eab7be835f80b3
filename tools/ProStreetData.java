import java.io.IOException;

/** ProStreet's data files (named by AssetTable, opened under ResourceLoader2("/")). */
class ProStreetData extends DataGen
{
  static void generate() throws IOException
  {
    trackData();
  }

  /**
   * trackdata_*.bin (AssetTable 267-277, one per track in tracks.bin order), read by RaceGame.load:
   * s8 scenery (0 mountains, 1 monument valley, 2 beach), s8 laps,
   * s8 n, n x { s8 segments (5 m each), s8 curve (+ right), s8 hill (1/16 m per segment) }.
   * Circuits (laps > 1) climb as much as they descend.
   */
  static void trackData() throws IOException
  {
    String[] names = {"battlemachine_grip_01", "battlemachine_grip_02", "battlemachine_grip_03",
        "react_grip_01", "react_grip_02", "react_grip_03", "superpromotion_grip_01", "superpromotion_grip_02",
        "superpromotion_grip_03", "superpromotion_grip_04", "superpromotion_grip_05"};
    int[][] tracks = {
      {0, 1, 40, 0, 0, 30, 1, 2, 30, 0, -2, 20, -1, 0},
      {0, 2, 40, 0, 0, 40, 2, 4, 40, 0, 0, 40, 2, -4, 40, 0, 0, 40, 2, 0},
      {0, 2, 30, 0, 2, 50, -2, 0, 30, 0, -2, 30, 3, 0, 50, 0, 0, 40, 2, 0},
      {1, 2, 60, 0, 0, 30, 3, 4, 40, 0, -3, 30, -2, 0, 40, 0, 0, 30, 2, 0},
      {1, 3, 40, 0, 0, 40, -2, 2, 40, 2, -2, 40, 0, 0, 40, -3, 0},
      {1, 2, 40, 0, 3, 40, 2, -3, 40, 0, 0, 40, 3, 0, 50, 0, 0, 40, -1, 0},
      {2, 1, 60, 0, 0, 40, 2, 2, 60, 0, 0, 40, -2, -2, 60, 0, 0, 40, 1, 0},
      {2, 2, 40, 0, 0, 30, 4, 0, 40, 0, 3, 40, -4, -3, 40, 0, 0, 30, 3, 0},
      {2, 3, 30, 0, 2, 40, 3, 0, 30, 0, -2, 40, -3, 0, 30, 0, 0, 40, 3, 0},
      {2, 2, 60, 0, 0, 50, -3, 3, 50, 3, -3, 60, 0, 0, 40, 2, 0},
      {2, 3, 50, 0, 0, 30, 4, 4, 30, -4, -4, 50, 0, 0, 40, 3, 0},
    };
    for (int t = 0; t < tracks.length; t++) {
      int[] d = tracks[t];
      Bytes b = new Bytes().b(d[0]).b(d[1]).b((d.length - 2) / 3);
      for (int i = 2; i < d.length; i++) {
        b.b(d[i]);
      }
      write("/trackdata_" + names[t] + ".bin", b.bytes());
    }
  }
}
