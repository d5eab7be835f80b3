import java.io.IOException;

/** ProStreet's data files (named by AssetTable, opened under ResourceLoader2("/")). */
class ProStreetData extends DataGen
{
  static void generate() throws IOException
  {
    trackData();
  }

  /**
   * trackdata_*.bin (AssetTable 267-277, one per track in tracks.bin order; tracks.bin gives scenery and laps),
   * read by RaceGame.load: s8 n, n x { s8 segments (5 m each), s8 curve (+ right), s8 hill (1/16 m per segment) }.
   * A lap climbs as much as it descends.
   */
  static void trackData() throws IOException
  {
    String[] names = {"battlemachine_grip_01", "battlemachine_grip_02", "battlemachine_grip_03",
        "react_grip_01", "react_grip_02", "react_grip_03", "superpromotion_grip_01", "superpromotion_grip_02",
        "superpromotion_grip_03", "superpromotion_grip_04", "superpromotion_grip_05"};
    int[][] tracks = {
      {20, 0, 0, 16, 1, 2, 16, 0, -2, 8, -1, 0},
      {20, 0, 0, 20, 2, 4, 20, 0, 0, 20, 2, -4, 20, 0, 0, 20, 2, 0},
      {15, 0, 2, 25, -2, 0, 15, 0, -2, 15, 3, 0, 25, 0, 0, 20, 2, 0},
      {30, 0, 0, 15, 3, 4, 20, 0, -3, 15, -2, 0, 20, 0, 0, 15, 2, 0},
      {20, 0, 0, 20, -2, 2, 20, 2, -2, 20, 0, 0, 20, -3, 0},
      {20, 0, 3, 20, 2, -3, 20, 0, 0, 20, 3, 0, 25, 0, 0, 20, -1, 0},
      {30, 0, 0, 20, 2, 2, 30, 0, 0, 20, -2, -2, 30, 0, 0, 20, 1, 0},
      {20, 0, 0, 15, 4, 0, 20, 0, 3, 20, -4, -3, 20, 0, 0, 15, 3, 0},
      {15, 0, 2, 20, 3, 0, 15, 0, -2, 20, -3, 0, 15, 0, 0, 20, 3, 0},
      {30, 0, 0, 25, -3, 3, 25, 3, -3, 30, 0, 0, 20, 2, 0},
      {25, 0, 0, 15, 4, 4, 15, -4, -4, 25, 0, 0, 20, 3, 0},
    };
    for (int t = 0; t < tracks.length; t++) {
      int[] d = tracks[t];
      Bytes b = new Bytes().b(d.length / 3);
      for (int i = 0; i < d.length; i++) {
        b.b(d[i]);
      }
      write("/trackdata_" + names[t] + ".bin", b.bytes());
    }
  }
}
