import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes every data file the two games read into src/main/resources: the plainest working form of
 * each, laid out as the reading code reads it. Art is blank placeholders, sounds are silent.
 *
 * Run from the repository root:
 *   javac -d target/tools tools/*.java && java -cp target/tools DataGen
 */
public class DataGen
{
  static File root = new File("src/main/resources");

  public static void main(String[] args) throws IOException
  {
    if (args.length > 0) {
      root = new File(args[0]);
    }
    ProStreetData.generate();
    UndercoverData.generate();
  }

  /** Writes a file under the resource root; name starts with "/". */
  static void write(String name, byte[] data) throws IOException
  {
    File f = new File(root, name);
    f.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(f);
    out.write(data);
    out.close();
  }

  /** A big-endian byte builder, the counterpart of DataInputStream. */
  static class Bytes extends DataOutputStream
  {
    Bytes()
    {
      super(new ByteArrayOutputStream());
    }

    byte[] bytes()
    {
      return ((ByteArrayOutputStream) out).toByteArray();
    }

    Bytes b(int v) throws IOException { writeByte(v); return this; }
    Bytes s(int v) throws IOException { writeShort(v); return this; }
    Bytes i(int v) throws IOException { writeInt(v); return this; }
    Bytes utf(String v) throws IOException { writeUTF(v); return this; }
    Bytes raw(byte[] v) throws IOException { write(v); return this; }
  }

  /** A blank placeholder image: one flat colour. */
  static byte[] flatPng(int w, int h, int rgb) throws IOException
  {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        img.setRGB(x, y, rgb);
      }
    }
    return png(img);
  }

  static byte[] png(BufferedImage img) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /** A silent placeholder sound: a MIDI file with one track that plays nothing for a moment. */
  static byte[] silentMidi() throws IOException
  {
    Bytes track = new Bytes();
    track.b(0x83).b(0x60).b(0xFF).b(0x2F).b(0); // delta 480 ticks, end of track
    byte[] t = track.bytes();
    Bytes m = new Bytes();
    m.writeBytes("MThd");
    m.i(6).s(0).s(1).s(480);
    m.writeBytes("MTrk");
    m.i(t.length).raw(t);
    return m.bytes();
  }

  /** A silent placeholder sound: a short 8 kHz 8-bit mono WAV. */
  static byte[] silentWav() throws IOException
  {
    int n = 800;
    Bytes w = new Bytes();
    w.writeBytes("RIFF");
    w.writeInt(Integer.reverseBytes(36 + n));
    w.writeBytes("WAVEfmt ");
    w.writeInt(Integer.reverseBytes(16));
    w.writeShort(Short.reverseBytes((short) 1));
    w.writeShort(Short.reverseBytes((short) 1));
    w.writeInt(Integer.reverseBytes(8000));
    w.writeInt(Integer.reverseBytes(8000));
    w.writeShort(Short.reverseBytes((short) 1));
    w.writeShort(Short.reverseBytes((short) 8));
    w.writeBytes("data");
    w.writeInt(Integer.reverseBytes(n));
    for (int k = 0; k < n; k++) {
      w.writeByte(128);
    }
    return w.bytes();
  }
}
