import java.io.IOException;

/** ProStreet's data files (named by AssetTable, opened under ResourceLoader2("/")). */
class ProStreetData extends DataGen
{
  static void generate() throws IOException
  {
  }
}
