import java.io.IOException;

/** Undercover's data files (named by ResourceTable). */
class UndercoverData extends DataGen
{
  static void generate() throws IOException
  {
  }
}
