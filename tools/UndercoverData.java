import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Undercover's data files, and src/main/java/unnamed/ResourceTable.java, which names them and gives their sizes.
 * Add a text with one line in texts(): text(id, "..."). Add a ResourceTable file with res(id, name, bytes).
 */
class UndercoverData extends DataGen
{
  static final String DIR = "/nfsuc/";
  /** ImageUtil's language folder for language 0 (fonts and text banks). */
  static final String LANG = "/nfsuc/en/";
  /**
   * Ids run from 0 to 182; res() with a larger id throws ArrayIndexOutOfBoundsException.
   */
  static final String[] names = new String[183];
  static final int[] sizes = new int[183];
  static final Map<Integer, String> texts = new TreeMap<Integer, String>();

  /** Same as AppEngine's CarIdTable, UpgradeIdTable, ExtraIdTable, LookupTables.nameTextIds and KeyTable.imageIds. */
  static final int[] CAR_IDS = {
      300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317,
      20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
      44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
  static final int[] UPGRADE_IDS = {320, 321, 322, 323, 324, 325, 326, 327, 328};
  static final int[] EXTRA_IDS = {330, 331, 332, 333};
  static final int[] STAGE_IDS = {2, 3, 1, 4, 135, 11, 12, 13, 14, 137, 5, 6, 7, 8, 9, 10, 136, 15, 16, 17, 18, 19, 20, 138, 0, 2};
  static final int[] IMAGE_IDS = {
      1, 134, 11, 154, 13, 12, 22, 3, 10, 9, 8, 7, 6, 5, 4, 65, 21, 20, 19, 18, 17, 16, 15, 14, 66, 31, 33, 32, 23, 30, 29, 28, 27, 26,
      25, 24, 42, 44, 43, 34, 41, 40, 39, 38, 37, 36, 35, 52, 51, 50, 49, 48, 47, 46, 45, 61, 63, 62, 53, 60, 59, 58, 57, 56, 55, 54,
      140, 76, 80, 90, 132, 78, 81, 85, 133, 86, 88, 87, 99, 107, 98, 106, 97, 105, 96, 104, 95, 103, 94, 102, 93, 101, 92, 100,
      115, 114, 113, 112, 111, 110, 109, 108, 123, 122, 121, 120, 119, 118, 117, 116, 131, 130, 129, 128, 127, 126, 125, 124,
      83, 84, 144, 143, 153, 146, 147, 148, 145, 149, 77, 82, 150, 152, 151};
  /** Same as SoundTable.resourceIds. */
  static final int[] SOUND_IDS = {176, 177, 178, 179, 180};
  /** Bases of the image groups AppEngine.resourceFlags scales in code: id base+k is the base at (8-k)/8. */
  static final int[] SCALED_BASES = {3, 14, 23, 34, 45, 53, 92, 100, 108, 116, 124};

  static void texts()
  {
    text(0, "English");
    text(1, "NFS Undercover");
    text(2, "Tutorial"); // the name of race type 7 (AppEngine.getEventTypeTextId) and of its event
    text(3, "Harbor Run");
    text(4, "Dockside Dash");
    text(5, "Back");
    text(6, "Resume");
    text(7, "Restart");
    text(8, "Restart");
    text(9, "Restart the race from the start?");
    text(10, "Quit");
    text(11, "Quit the race and go back to the menu?");
    text(12, "Bridge Loop");
    text(13, "Port Showdown");
    text(14, "Quit");
    text(15, "Canyon Climb");
    text(16, "Ridge Sprint");
    text(17, "Summit Chase");
    text(18, "Mountain Duel");
    text(19, "Coast Cruise");
    text(20, "Beach Blitz");
    text(22, "Options");
    text(23, "Paused");
    text(24, "About");
    text(25, "Help");
    text(30, "Need for Speed Undercover|Version %|Win events, earn cash and upgrade your car.");
    text(31, "Left and right steer, up fires the nitrous, down brakes, 5 in a bend starts a drift.|A soft key pauses the race.");
    text(35, "Tutorial");
    text(39, "Loading");
    text(61, "Sound");
    text(62, "Tutorial");
    text(63, "Vibration");
    text(66, "On");
    text(67, "Off");
    text(69, "Lap Time ");
    text(71, "Final Lap");
    text(72, "Event");
    text(73, "Best Lap");
    text(74, "Best Time");
    text(75, "Best Drift");
    text(76, "Best Score");
    text(77, "Best Total");
    text(78, "Best Time");
    text(79, "--");
    text(83, "Page");
    text(84, "/");
    text(85, "Finished");
    text(86, "You lost the race. Try again?");
    text(87, "Lap");
    text(88, "Pos");
    text(89, "Target");
    text(90, "Bounty");
    text(92, "km/h");
    text(130, "Results");
    text(135, "Palm Harbor");
    text(136, "Gold Coast");
    text(137, "Sunset Hills");
    text(138, "Downtown");
    text(139, "Completed!");
    text(140, "Failed");
    text(141, "Checkpoint");
    text(142, "reached!");
    text(151, "Checkpoints");
    text(153, "Reward");
    text(154, "Position");
    text(155, "Time");
    text(156, "Laps");
    text(158, "Bounty");
    text(159, "Cars Hit");
    text(160, "Top Speed");
    text(161, "Average Speed");
    text(162, "Speedtrap 1");
    text(163, "Speedtrap 2");
    text(164, "Speedtrap 3");
    text(165, "Speedtrap 4");
    text(166, "Speedtrap 5");
    text(167, "Drift Points");
    text(169, "Circuit");
    text(170, "Sprint");
    text(171, "Checkpoint");
    text(172, "Speedtrap");
    text(173, "Highway Battle");
    text(174, "Cop Takedown");
    text(176, "Outrun");
    text(177, "You Win!");
    text(178, "You Lose");
    text(182, "Well done! Last of all, the nitrous.");
    text(184, "Tutorial: your car speeds up by itself. Press down to brake.");
    text(185, "Press left and right to steer.");
    text(186, "Stay on the road and pass the traffic.");
    text(188, "In a bend, press 5 to drift.");
    text(189, "Drifting! Hold the turn for more points.");
    text(190, "Let the car behind you pass, then stay right behind it to slipstream.");
    text(191, "Press up to fire the nitrous.");
    text(193, "A new crew runs these streets. Beat them and the city will know your name.");
    text(239, "racers left");
    text(240, "$%");
    text(241, ",");
    text(248, "km/h");
    text(251, "Speed");
    String[] brands = {"Rapid", "Vector", "Falcon", "Nova", "Titan", "Apex"};
    String[] models = {"GT", "S2", "RX-8", "Turbo", "V12", "M3"};
    String[] descs = {"Light and easy to drive.", "Quick off the line.", "Grips well in corners.",
        "Strong engine, heavy body.", "Very fast on the straights.", "The best all-rounder."};
    for (int c = 0; c < 6; c++) {
      text(300 + c, brands[c]);
      text(306 + c, models[c]);
      text(312 + c, descs[c]);
    }
    text(320, "Top Speed");
    text(321, "Gearbox");
    text(322, "Engine");
    text(323, "Nitrous");
    text(324, "Upgrade");
    text(325, "Level");
    text(326, "Stage 1");
    text(327, "Stage 2");
    text(328, "Stage 3");
    text(400, "Undercover");
    text(401, "Career");
    text(402, "Quick Race");
    text(403, "Car Dealer");
    text(404, "My Cars");
    text(405, "Upgrades");
    text(406, "Options");
    text(407, "Records");
    text(408, "Help");
    text(409, "About");
    text(410, "Extras");
    text(411, "Exit");
    text(412, "Sound");
    text(413, "Vibration");
    text(414, "Tutorial");
    text(415, "New Career");
    text(416, "Money");
    text(417, "Price");
    text(418, "Owned");
    text(419, "Power");
    text(420, "Top Speed");
    text(421, "Gears");
    text(422, "Reward");
    text(423, "Laps");
    text(424, "Best Lap");
    text(428, "Locked");
    text(429, "Open");
    text(430, "Done");
    text(431, "Stock");
    text(432, "Next");
    text(433, "Max");
    text(434, "Not enough money.");
    text(435, "This stage is locked. Win the final event of the stage before it.");
    text(436, "Win the other events of this stage first.");
    text(437, "Buy a car at the Car Dealer first.");
    text(438, "The car is yours. It is now your selected car.");
    text(439, "This part is fully upgraded.");
    text(440, "Start a new career? Your cars, money and progress are lost.");
    text(441, "Stage won! The next stage is open.");
    text(442, "You won the last stage: the career is complete!");
    text(443, "All events won: the stage final is open.");
    text(444, "Win events to earn money. A won event pays a quarter when raced again. Win a stage's events to open its final, and the final to open the next stage.");
    text(445, "Up and down choose, 5 or the left soft key selects, the right soft key goes back.|Buy cars at the Car Dealer, pick one in My Cars and improve it in Upgrades.|Quick Race gives you a random car on a random event.");
    text(446, "All events are unlocked.");
    text(447, "Money added.");
    text(448, "Status");
    text(449, "Level");
    text(450, "Car");
    text(451, "Type");
    // These ids come after the 400s here, but the TreeMap sorts by id, so source order never
    // changes the banks.
    text(330, "Cash Bonus");
    text(331, "Nitro Refill");
    text(332, "Time Bonus");
    text(333, "Heat Bonus");
  }

  static void text(int id, String s)
  {
    // Map.put returns the earlier text, so an id given twice stops the run instead of replacing
    // it. Because texts is static, a second call of texts() in one run would also throw.
    if (texts.put(id, s) != null) {
      throw new IllegalStateException("text " + id + " given twice");
    }
  }

  /** Writes the file of ResourceTable entry id. */
  static void res(int id, String name, byte[] data) throws IOException
  {
    names[id] = name;
    sizes[id] = data.length;
    write(name, data);
  }

  static void generate() throws IOException
  {
    write("/hdr", new byte[] {0});
    write("/nfsuc_icon.png", flatPng(24, 24, 0xFF8000));
    // This must run before the banks, which read the texts map.
    texts();
    textBank(1);
    textBank(2);
    Font small = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    Font title = new Font(Font.SANS_SERIF, Font.BOLD, 12);
    font("font_small", small, new String[] {"font_small_orange", "font_small_white"}, new int[] {0xFF9900, 0xFFFFFF});
    font("font_title", title, new String[] {"font_title_white", "font_title_orange"}, new int[] {0xFFFFFF, 0xFF9900});
    font("font_numbers", new Font(Font.MONOSPACED, Font.BOLD, 14), new String[] {"font_numbers"}, new int[] {0xFFFFFF});
    font("font_tacho", new Font(Font.MONOSPACED, Font.BOLD, 18), new String[] {"font_tacho"}, new int[] {0xFFCC00});

    res(0, DIR + "frames.bin", frames());
    res(2, DIR + "cars.bin", cars());
    res(64, DIR + "palette.bin", palette());
    res(67, DIR + "stages.bin", stages());
    res(79, DIR + "imagetable.bin", imageTable());
    res(89, DIR + "overlay.bin", new Bytes().utf("Need for Speed Undercover")
        .utf("Race the city's best drivers and outrun the police.|Win events to earn cash.|"
            + "Buy new cars and upgrade them in the garage.|Left and right turn the page.")
        .bytes());
    res(91, DIR + "extras.bin", extras());
    res(139, DIR + "pieces.bin", pieces());
    res(142, DIR + "upgrades.bin", upgrades());
    res(182, DIR + "tracks.bin", tracks());
    race();
    for (int i = 0; i < SOUND_IDS.length; i++) {
      res(SOUND_IDS[i], DIR + "music" + i + ".mid", silentMidi());
    }
    images();
    // This runs last because it reads the names and sizes set by every res() call before it.
    resourceTable();
  }

  static void textBank(int bank) throws IOException
  {
    Bytes b = new Bytes();
    int n = 0;
    Bytes entries = new Bytes();
    for (Map.Entry<Integer, String> e : texts.entrySet()) {
      // Bank 1 holds ids below 300 and bank 2 the rest. The TreeMap gives ascending id order in
      // both.
      if ((e.getKey() < 300) == (bank == 1)) {
        entries.s(e.getKey()).utf(e.getValue());
        n++;
      }
    }
    // The count comes first, so the entries are gathered in a separate Bytes and appended after
    // it.
    write(LANG + "text" + bank + ".bin", b.s(n).raw(entries.bytes()).bytes());
  }

  /** A glyph strip of chars 32..126 per colour, and its metrics in ImageUtil's .rff layout. */
  static void font(String rff, Font f, String[] pngs, int[] colours) throws IOException
  {
    Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    FontMetrics m = probe.getFontMetrics(f);
    int h = m.getAscent() + m.getDescent();
    // The header holds line height h, h + 1, 0, the ascent, first char 32 and count 95 (chars 32
    // to 126). After it, each char has its left edge in the strip and its width.
    Bytes metrics = new Bytes().b(h).b(h + 1).b(0).b(m.getAscent()).b(32).b(95);
    int width = 0;
    for (char c = 32; c < 127; c++) {
      // The offset is taken before width grows, so it is the glyph's left edge. The strip's width
      // ends as the sum of all 95 widths.
      metrics.s(width).b(m.charWidth(c));
      width += m.charWidth(c);
    }
    write(LANG + rff + ".rff", metrics.bytes());
    for (int i = 0; i < pngs.length; i++) {
      // Each colour gets its own strip drawn with the same metrics, so all colours share one .rff.
      BufferedImage img = new BufferedImage(width, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = img.createGraphics();
      // With antialiasing off, each glyph pixel is either the given colour or transparent.
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(f);
      g.setColor(new Color(colours[i]));
      int x = 0;
      for (char c = 32; c < 127; c++) {
        // Drawing at the ascent puts the glyph tops at row 0.
        g.drawString(String.valueOf(c), x, m.getAscent());
        x += m.charWidth(c);
      }
      write(LANG + pngs[i] + ".png", png(img));
    }
  }

  static int index(int[] table, int value)
  {
    for (int i = 0; i < table.length; i++) {
      if (table[i] == value) {
        return i;
      }
    }
    // index() returns the first match, and an id missing from its table stops the run.
    throw new IllegalArgumentException(value + " is not in its id table");
  }

  static int fx(double v)
  {
    // This is 16.16 fixed point, rounded to nearest: fx(1.2) = 78643 and fx(-0.25) = -16384.
    return (int) Math.round(v * 65536);
  }

  /** res 2, as AppEngine.loadCars reads it: six cars, ids as indices into CarIdTable. */
  static byte[] cars() throws IOException
  {
    Bytes b = new Bytes().b(6);
    int[] prices = {15000, 22000, 30000, 40000, 52000, 65000};
    for (int c = 0; c < 6; c++) {
      // The text ids are those of texts(): brand 300+c, model 306+c and description 312+c.
      b.b(index(CAR_IDS, 300 + c)).b(index(CAR_IDS, 306 + c)).b(index(CAR_IDS, 312 + c));
      b.i(0).i(0);
      for (int k = 0; k < 4; k++) {
        // k = 0 to 3 gives ids 20 to 43, six per kind. Car 5's icon is 43.
        b.b(index(CAR_IDS, 20 + 6 * k + c)); // body, detail, shadow, icon frames
      }
      for (int k = 0; k < 18; k++) {
        // The 18 angle frames, ids 44 to 61, are the same for every car.
        b.b(index(CAR_IDS, 44 + k)); // 9 angle frames, 9 angle shadow frames
      }
      b.b(index(CAR_IDS, 62)).b(index(CAR_IDS, 63));
      // After the price comes fx(1 + 0.1c), so car 2 gets 1.2 (78643). The flags 1 | 8 make 9.
      b.i(prices[c]).i(fx(1 + 0.1 * c)).i(1 | 8);
      b.i(fx(-0.25)).i(fx(-0.5)).i(fx(0.25)).i(fx(0.5)); // lateral and along the road, in track units
      // power, grip, brake, weight as the race reads them: steering builds up at grip * 0.7 a second to its limit,
      // brake / speed ratio (a quarter: full steering in a third of a second), and eases off at weight a second
      b.i(fx(1 + 0.1 * c)).i(fx(1 + 0.05 * c)).i(fx(0.25 + 0.0125 * c)).i(fx(1.2 - 0.02 * c));
      // Cars 0 to 2 have five gears, and cars 3 to 5 have six.
      int gears = 5 + c / 3;
      b.b(gears);
      for (int g = 0; g < gears; g++) {
        // The ratio falls by 0.5 per gear from 3.5, and the speed adds 30 + 4c per gear to 60. Car
        // 5's sixth gear has ratio 1.0 and speed 310.
        b.i(fx(3.5 - 0.5 * g)).i(fx(60 + g * (30 + 4 * c)));
      }
    }
    return b.bytes();
  }

  /** res 67: four stages of four events each, the last of type 6; stage 0 adds the tutorial (type 7) on track 4. */
  static byte[] stages() throws IOException
  {
    int[] stageNames = {135, 136, 137, 138};
    int[][] eventNames = {{3, 4, 12, 13, 2}, {15, 16, 17, 18}, {19, 20, 3, 4}, {12, 13, 15, 16}};
    int[][] types = EVENT_TYPES;
    Bytes b = new Bytes().b(4);
    for (int s = 0; s < 4; s++) {
      // Stage 0 has five events, the fifth being the tutorial.
      b.b(index(STAGE_IDS, stageNames[s])).i(s).b(s == 0 ? 5 : 4);
      for (int e = 0; e < (s == 0 ? 5 : 4); e++) {
        // Events 0 to 3 alternate between 2 and 3 laps.
        b.b(e < 4 ? types[s][e] : 7).b(index(STAGE_IDS, eventNames[s][e])).b(e < 4 ? 2 + e % 2 : 0); // the tutorial counts no laps
        // The reward is 1000 per stage number plus 500 per event, so stage 2 event 3 pays 4500.
        // The short s * 5 + e is the track, so stage 0's tutorial runs track 4 and the career uses
        // tracks 0 to 18.
        b.i(e < 4 ? 1000 * (s + 1) + 500 * e : 0).s(0).s(s * 5 + e); // the tutorial pays nothing: it runs outside the career
        b.i(10000).i(60 + 30 * s).i(fx(1)); // score target (one object of type 11), time limit (s), traffic spacing factor
        b.b(3).b(s);
        b.b(1).b(0).b(1).b(0).b(0); // one pair group: slot 0, one pair (0, 0)
        b.b(3).b(0).b(1).b(2);      // opponents: LookupTables.opponentCars indices
      }
    }
    return b.bytes();
  }

  /** res 142: four upgrade types of three levels. */
  static byte[] upgrades() throws IOException
  {
    Bytes b = new Bytes().b(4);
    for (int type = 0; type < 4; type++) {
      // The type's name comes first, then the shared "Upgrade" and "Level" labels, all as
      // UPGRADE_IDS indices, then the level count.
      b.b(index(UPGRADE_IDS, 320 + type)).b(index(UPGRADE_IDS, 324)).b(index(UPGRADE_IDS, 325)).b(3);
      for (int level = 0; level < 3; level++) {
        // Prices double per level (2000, 4000, 8000), and the factor runs 1.1, 1.2, 1.3.
        b.b(index(UPGRADE_IDS, 326 + level)).i(2000 << level).i(fx(1.1 + 0.1 * level));
      }
    }
    return b.bytes();
  }

  /** res 91: four extras (text, type, count, value). */
  static byte[] extras() throws IOException
  {
    Bytes b = new Bytes().b(4);
    for (int x = 0; x < 4; x++) {
      // The count runs from 5 to 8 and the value from 250 to 1000.
      b.s(index(EXTRA_IDS, 330 + x)).b(x).s(5 + x).i(250 * (x + 1));
    }
    return b.bytes();
  }

  /**
   * res 139: track pieces (bounds x1, z1, x2, z2, then points x, y, z, curve): 0 a straight of 10, 1 and 2 a left
   * and a right quarter circle of radius 10. A piece holds its start points, not its end (the next piece's start).
   */
  static byte[] pieces() throws IOException
  {
    Bytes b = new Bytes().b(3);
    b.i(fx(-3)).i(0).i(fx(3)).i(fx(10)).b(2);
    b.i(0).i(0).i(0).b(0).i(0).i(0).i(fx(5)).b(0);
    for (int side = -1; side <= 1; side += 2) {
      // Side -1 is piece 1 (left) and side 1 is piece 2 (right). The bounds reach 13 units toward
      // the curve's side. The points sit at 0, 30 and 60 degrees with curve value 2 * side; the
      // 90-degree end is the next piece's start.
      b.i(side < 0 ? fx(-13) : fx(-3)).i(0).i(side < 0 ? fx(3) : fx(13)).i(fx(13)).b(3);
      for (int k = 0; k < 3; k++) {
        double a = Math.toRadians(30 * k);
        b.i(fx(side * 10 * (1 - Math.cos(a)))).i(0).i(fx(10 * Math.sin(a))).b(2 * side);
      }
    }
    return b.bytes();
  }

  /** res 182: 21 tracks (environment type, SlotIds index, flags, parameter). */
  static byte[] tracks() throws IOException
  {
    Bytes b = new Bytes().b(21);
    for (int t = 0; t < 21; t++) {
      // The environment type is t / 5 capped at 3, so tracks 15 to 20 share type 3.
      b.b(Math.min(t / 5, 3)).s(t).b(pointToPoint(t) ? 2 : 1).i(0);
    }
    return b.bytes();
  }

  /** res 64: 256 RGB colours; the engine's UI colours at the indices it uses. */
  static byte[] palette() throws IOException
  {
    int[] rgb = new int[256];
    for (int i = 1; i < 256; i++) {
      // Since 37 is odd, i * 37 % 256 gives each index a different hue. Brightness cycles through
      // 0.5, 0.7 and 0.9.
      rgb[i] = Color.HSBtoRGB((i * 37 % 256) / 256f, 0.7f, 0.5f + (i % 3) * 0.2f) & 0xFFFFFF;
    }
    rgb[0] = 0x000000;
    // The fixed UI colours come after the generated ones so they override them. Entries 81, 96,
    // 100 and 113 are all 0xFF9900.
    rgb[81] = 0xFF9900;
    rgb[96] = 0xFF9900;
    rgb[98] = 0x202020;
    rgb[100] = 0xFF9900;
    rgb[108] = 0x804000;
    rgb[113] = 0xFF9900;
    rgb[114] = 0x603000;
    rgb[115] = 0x181818;
    rgb[117] = 0x242424;
    Bytes b = new Bytes();
    for (int c : rgb) {
      b.b(c >> 16).b(c >> 8).b(c);
    }
    return b.bytes();
  }

  static byte[] cmd(int type, int... args) throws IOException
  {
    Bytes b = new Bytes().b(type);
    for (int a : args) {
      // Command 10 takes palette indices (0 to 255). The other commands take coordinates, which
      // can be negative, through s.
      if (type == 10) {
        b.b(a);
      } else {
        b.s(a);
      }
    }
    return b.bytes();
  }

  /** One part of a frame: shown for ms, drawing its commands. */
  static byte[] part(int ms, byte[]... cmds) throws IOException
  {
    Bytes b = new Bytes().s(ms).b(cmds.length);
    for (byte[] c : cmds) {
      b.raw(c);
    }
    return b.bytes();
  }

  static byte[] frame(byte[]... parts) throws IOException
  {
    Bytes b = new Bytes().b(parts.length);
    for (byte[] p : parts) {
      b.raw(p);
    }
    return b.bytes();
  }

  /**
   * res 0: 246 frames. The engine's UI frames are drawn; every other frame is a placeholder square
   * of its own colour in 8 parts of 100 ms (depth buckets, animation steps).
   */
  static byte[] frames() throws IOException
  {
    byte[][] f = new byte[246][];
    for (int i = 0; i < f.length; i++) {
      // Colour 128 + i % 128 stays within 128 to 255. One part array serves all 8 parts, and the
      // square is centred on the origin.
      byte[] p = part(100, cmd(10, 128 + i % 128), cmd(4, -6, -6, 12, 12));
      f[i] = frame(p, p, p, p, p, p, p, p);
    }
    for (int i = 200; i < 208; i++) {
      // Frames 200 to 207 replace their placeholders with a single part.
      f[i] = frame(part(100, cmd(10, 128 + i % 128), cmd(4, 0, 0, 40, 48))); // story panel portraits
    }
    byte[][] bar = new byte[10][];
    for (int i = 0; i < 10; i++) {
      // Each step lasts 0 ms; the widths run from 3 to 30 in steps of 3, in colour 100.
      bar[i] = part(0, cmd(10, 100), cmd(4, 0, 0, 3 * (i + 1), 3)); // boost bar, by tenths
    }
    f[208] = frame(bar);
    int orange = 81;
    f[190] = frame(part(100, cmd(10, orange), cmd(4, -4, -12, 8, 8)),
        part(100, cmd(10, orange), cmd(2, -4, -12, 8, 8), cmd(12, -4, -12, 4, -4)),
        part(100, cmd(10, orange), cmd(6, -4, -12, 8, 8)),
        part(100, cmd(10, orange), cmd(8, -4, -12, 4, -4), cmd(8, -4, -4, 4, -12)),
        part(100, cmd(10, orange), cmd(3, -4, -12, 8, 8)));
    f[191] = frame(part(100, cmd(10, 98), cmd(4, 0, -16, 44, 16), cmd(10, 96), cmd(3, 0, -16, 44, 16)));
    f[192] = frame(part(100, cmd(10, 98), cmd(4, -44, -16, 44, 16), cmd(10, 96), cmd(3, -44, -16, 44, 16)));
    f[230] = frame(part(100, cmd(10, 98), cmd(4, -60, -22, 120, 44), cmd(10, 96), cmd(3, -60, -22, 120, 44),
        cmd(7, 0, -16), cmd(7, -50, 6), cmd(7, 50, 14)));
    f[231] = frame(part(100, cmd(10, orange), cmd(4, 0, 0, 5, 9)));
    f[240] = frame(part(100, cmd(10, orange), cmd(4, 1, 2, 5, 5)));
    f[243] = frame(part(100, cmd(10, orange), cmd(2, 0, 0, 6, 10), cmd(12, 6, 0, 0, 5), cmd(12, 6, 10, 0, 5)));
    f[244] = frame(part(100, cmd(10, orange), cmd(2, 0, 0, 6, 10), cmd(12, 0, 0, 6, 5), cmd(12, 0, 10, 6, 5)));
    // The frames are joined with no count or offsets, so a reader finds frame i only by walking
    // the ones before it.
    Bytes b = new Bytes();
    for (byte[] fr : f) {
      b.raw(fr);
    }
    return b.bytes();
  }

  /** Placeholder size of a KeyTable image id ({width, height}), as loaded (scaled ids at their scale). */
  static int[] imageSize(int id)
  {
    for (int base : SCALED_BASES) {
      if (id >= base && id < base + 8) {
        int[] size = base < 92 ? new int[] {48, 28} : new int[] {40, 56};
        // The scale is 16.16 fixed point, from 65536 (1.0) at k = 0 down to 8192 (one eighth) at k
        // = 7. Each side is scaled, then rounded to nearest by adding 32768 before the last shift.
        // Example: base 3 at k = 3 gives 40960 (0.625), so 48 x 28 becomes 30 x 18, with 17.5
        // rounding up.
        int scale = (8 - (id - base)) * 8192;
        // Math.max keeps each side at least one pixel. At k = 7 the 48 x 28 group comes out 6 x 4.
        return new int[] {Math.max(1, (int) (((long) (size[0] << 16) * scale >> 16) + 32768 >> 16)),
            Math.max(1, (int) (((long) (size[1] << 16) * scale >> 16) + 32768 >> 16))};
      }
    }
    // The stage images, 135 to 138 and 141, are not in IMAGE_IDS; images() appends them.
    if (id >= 135 && id <= 138 || id == 141) {
      return new int[] {176, 72};
    }
    switch (id) {
      case 11: case 12: case 13: case 31: case 32: case 33: case 42: case 43: case 44: case 61: case 62: case 63: case 65:
        return new int[] {16, 8};
      case 83: case 84: case 85: case 133: case 150: case 151: case 152: case 153:
        return new int[] {64, 32};
      case 82: case 143: case 144: case 145: case 86: case 87: case 88:
        return new int[] {24, 24};
      case 146: case 147: case 148: case 149:
        return new int[] {32, 32};
      default:
        return new int[] {32, 16};
    }
  }

  static boolean derived(int id)
  {
    for (int base : SCALED_BASES) {
      // The comparison is strictly greater. The base itself gets a file, while base+1 to base+7
      // are scaled from it in code, so images() writes nothing for them and their ResourceTable
      // names stay null.
      if (id > base && id < base + 8) {
        return true;
      }
    }
    return false;
  }

  /** The images: flat placeholders, the scaled groups' bases as indexed PNGs with one stored IDAT block. */
  static void images() throws IOException
  {
    int[] ids = new int[IMAGE_IDS.length + 5];
    System.arraycopy(IMAGE_IDS, 0, ids, 0, IMAGE_IDS.length);
    // These are the five stage images of imageSize, which IMAGE_IDS does not list.
    System.arraycopy(new int[] {135, 136, 137, 138, 141}, 0, ids, IMAGE_IDS.length, 5);
    for (int id : ids) {
      if (derived(id)) {
        continue;
      }
      int[] size = imageSize(id);
      int colour = Color.HSBtoRGB((id * 53 % 180) / 180f, 0.6f, 0.8f) & 0xFFFFFF;
      boolean scaled = false;
      for (int base : SCALED_BASES) {
        scaled |= base == id;
      }
      res(id, DIR + "img" + id + ".png", scaled ? indexedPng(size[0], size[1], colour) : flatPng(size[0], size[1], colour));
    }
  }

  /** res 79: 313 entries {KeyTable slot, x, y, w, h}; entry i is the whole image of slot i % 133. */
  static byte[] imageTable() throws IOException
  {
    Bytes b = new Bytes();
    for (int i = 0; i < 313; i++) {
      // The 313 entries wrap around the 133 slots, so entry 140 is slot 7. The value stored is the
      // IMAGE_IDS index, not the id.
      int slot = i % IMAGE_IDS.length;
      int[] size = imageSize(IMAGE_IDS[slot]);
      b.s(slot).s(0).s(0).s(size[0]).s(size[1]);
    }
    return b.bytes();
  }

  /** An 8-bit indexed PNG of one colour: PLTE, one IDAT of one stored deflate block, filter 0 on each row. */
  static byte[] indexedPng(int w, int h, int rgb) throws IOException
  {
    Bytes raw = new Bytes();
    for (int y = 0; y < h; y++) {
      // Each row is filter byte 0 followed by w zeros; index 0 is the single PLTE colour.
      raw.b(0).raw(new byte[w]);
    }
    byte[] data = raw.bytes();
    int a = 1, s = 0;
    for (byte d : data) {
      // Adler-32 over the unfiltered rows: a starts at 1 and s sums the running a, both modulo
      // 65521.
      a = (a + (d & 0xFF)) % 65521;
      s = (s + a) % 65521;
    }
    // This is a zlib stream of one final stored block: header 0x78 0x01, block byte 1, the length
    // and its ones' complement with the low byte first, the rows, then the Adler-32 sum. A stored
    // block holds at most 65535 bytes, and the largest base here, 40 x 56, needs 56 * 41 = 2296.
    Bytes idat = new Bytes().b(0x78).b(0x01).b(1).b(data.length & 0xFF).b(data.length >> 8)
        .b(~data.length & 0xFF).b((~data.length >> 8) & 0xFF).raw(data).i(s << 16 | a);
    Bytes png = new Bytes().raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
    // The fields are bit depth 8, colour type 3 (indexed), then compression, filter and interlace
    // all 0.
    chunk(png, "IHDR", new Bytes().i(w).i(h).b(8).b(3).b(0).b(0).b(0).bytes());
    chunk(png, "PLTE", new Bytes().b(rgb >> 16).b(rgb >> 8).b(rgb).bytes());
    chunk(png, "IDAT", idat.bytes());
    chunk(png, "IEND", new byte[0]);
    return png.bytes();
  }

  static void chunk(Bytes png, String type, byte[] data) throws IOException
  {
    CRC32 crc = new CRC32();
    // As PNG requires, the CRC covers the type and the data but not the length.
    crc.update(type.getBytes("ISO-8859-1"));
    crc.update(data);
    png.i(data.length).raw(type.getBytes("ISO-8859-1")).raw(data).i((int) crc.getValue());
  }

  /** src/main/java/unnamed/ResourceTable.java: the names and sizes of the files res() wrote. */
  static void resourceTable() throws IOException
  {
    StringBuilder nameList = new StringBuilder();
    StringBuilder sizeList = new StringBuilder();
    for (int i = 0; i < names.length; i++) {
      // Each line holds four names or twelve sizes. The trailing comma is legal in a Java array
      // initializer. Ids without a file are written as null with size 0.
      nameList.append(i % 4 == 0 ? "\n        " : " ").append(names[i] == null ? "null" : "\"" + names[i] + "\"").append(',');
      sizeList.append(i % 12 == 0 ? "\n        " : " ").append(sizes[i]).append(',');
    }
    String src = "// Written by tools/UndercoverData.java (DataGen): edit the generator, not this file.\n"
        + "package unnamed;\n\n"
        + "/** Undercover's resource files by id (null: no file), and their sizes in bytes. */\n"
        + "public interface ResourceTable\n{\n"
        + "    public static final String[] fileNames = {" + nameList + "\n    };\n\n"
        + "    public static final int[] sizes = {" + sizeList + "\n    };\n}\n";
    File f = new File(root, "../java/unnamed/ResourceTable.java");
    FileOutputStream out = new FileOutputStream(f);
    out.write(src.getBytes("UTF-8"));
    out.close();
  }

  /** Event types of the career's events; event e of stage s races track s * 5 + e. */
  static final int[][] EVENT_TYPES = {{0, 1, 3, 6}, {2, 4, 5, 6}, {0, 3, 4, 6}, {1, 2, 5, 6}};
  /** Same as SlotIds.trackResourceTable: the resource of track t. */
  static final int[] TRACK_IDS = {159, 155, 156, 157, 158, 160, 161, 162, 163, 164, 165, 172, 173, 174, 175, 166, 167, 168, 169,
      170, 171};

  static int trackType(int t)
  {
    // A track s * 5 + e with e < 4 takes its career event's type. The tutorial slots 4, 9, 14 and
    // 19, and track 20, get type 0. Example: t = 7 gives EVENT_TYPES[1][2] = 5.
    return t % 5 < 4 && t / 5 < 4 ? EVENT_TYPES[t / 5][t % 5] : 0;
  }

  /** Sprints, collect and score events run from a START to a FINISH; the others are circuits. */
  static boolean pointToPoint(int t)
  {
    int type = trackType(t);
    return type == 1 || type == 3 || type == 4;
  }

  /** res 181 (road rows) and the 21 track files. */
  static void race() throws IOException
  {
    Bytes rows = new Bytes().b(4);
    for (int table = 0; table < 4; table++) {
      for (int i = 0; i < 64; i++) {
        // Even tables hold widths from 140 down to 14, and odd tables their halves, from 70 down
        // to 7.
        rows.s((table & 1) == 0 ? 140 - 2 * i : 70 - i); // stripe widths, and their halves
      }
    }
    res(181, DIR + "road.bin", rows.bytes());
    for (int t = 0; t < TRACK_IDS.length; t++) {
      res(TRACK_IDS[t], DIR + "track" + t + ".bin", track(t));
    }
  }

  /**
   * A track file: pieces {x, z, heading (degrees), ref, piece, height, decor}, then entities {x, z, type}.
   * The layout is four times two straights and a right curve: a loop of 143 units.
   */
  static byte[] track(int t) throws IOException
  {
    // Piece 0 is a straight of 10 and piece 2 a right quarter circle of radius 10. The loop is 8 *
    // 10 + 4 * 15.7, about 143 units, and it ends back at (0, 0) with heading -360.
    int[] layout = {0, 0, 2, 0, 0, 2, 0, 0, 2, 0, 0, 2};
    Bytes b = new Bytes().b(layout.length);
    double x = 0, z = 0;
    int heading = 0;
    double[][] mids = new double[layout.length][];
    for (int i = 0; i < layout.length; i++) {
      b.i(fx(x)).i(fx(z)).s(heading).b(0).s(layout[i]).i(0).s(0);
      double a = Math.toRadians(heading);
      double lx = layout[i] == 0 ? 0 : layout[i] == 2 ? 10 : -10;
      double lz = 10;
      // This is the middle of the piece taken as a straight (5 units along the heading), followed
      // by the cos and sin of the heading, the unit vector across the road that entity() scales by
      // lateral. Only the middles of straights are read below.
      mids[i] = new double[] {x - 5 * Math.sin(a), z + 5 * Math.cos(a), Math.cos(a), Math.sin(a)};
      // This is the next piece's start: the piece's end offset (lx across, lz along) rotated by
      // the heading. A right curve at heading 0 moves by (10, 10).
      x += lx * Math.cos(a) - lz * Math.sin(a);
      z += lx * Math.sin(a) + lz * Math.cos(a);
      // Right curves subtract 90, so the headings run 0, -90, -180 and -270.
      heading += layout[i] == 0 ? 0 : layout[i] == 2 ? -90 : 90;
    }
    Bytes items = new Bytes();
    int n = 0;
    int type = trackType(t);
    if (pointToPoint(t)) {
      // The start (21) sits in the middle of the first straight, and the finish (22) at piece 10,
      // the last straight before the closing curve.
      n += entity(items, mids[0], 0, 21) + entity(items, mids[10], 0, 22);
    }
    // This runs only for types 3 and 4. i = 1, 4 and 7 are all straights in layout, on sides -0.5,
    // 0.5 and -0.5. Type 3 places entity type 4; type 4 places 11, 10 and 11.
    for (int i = 1; i < 10 && (type == 3 || type == 4); i += 3) {
      n += entity(items, mids[i], i % 2 == 0 ? 0.5 : -0.5, type == 3 ? 4 : 10 + i % 2);
    }
    // The count comes before the entities, so they are gathered first.
    return b.s(n).raw(items.bytes()).bytes();
  }

  /** An entity at the middle of a straight, lateral units to its side. */
  static int entity(Bytes b, double[] mid, double lateral, int type) throws IOException
  {
    b.i(fx(mid[0] + lateral * mid[2])).i(fx(mid[1] + lateral * mid[3])).s(type);
    return 1;
  }
}
