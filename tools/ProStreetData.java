import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** ProStreet's data files (named by AssetTable, opened under ResourceLoader2("/")). */
class ProStreetData extends DataGen
{
  /** Glyph code -> character, as GameCanvasView.encodeText maps them ('|' is a forced line break). */
  static final String GLYPHS = "0123456789 !#$%&'()*+,-./:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ"
      + "\u00c0\u00c1\u00c4\u00c6\u00c7\u00c8\u00c9\u00ca\u00cc\u00cd\u00ce\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u0152"
      + "\u00a1\u00bfabcdefghijklmnopqrstuvwxyz"
      + "\u00e0\u00e1\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f6\u00f9\u00fa\u00fc\u0153|";

  /** strings_en.bin: text by string id; ids without a text are empty. */
  static final String[] TEXT = new String[300];

  /**
   * Ids must be below 300. A second call for the same id replaces the text.
   */
  static void text(int id, String s)
  {
    TEXT[id] = s;
  }

  static void texts()
  {
    // soft keys (GameCanvasView.softKeyLabel: soft codes 1..12)
    text(9, "Select");
    text(10, "Menu");
    text(11, "Back");
    text(17, "Yes");
    text(18, "No");
    text(19, "Pause");
    text(20, "Resume");
    text(21, "Buy");
    text(22, "Sell");
    text(23, "Skip");
    text(24, "Quit");
    text(25, "More");
    // cars (LevelCodes)
    text(30, "BMW M3");
    text(31, "Corvette");
    text(32, "Mustang GT");
    text(33, "Corolla GTS");
    text(34, "Skyline GT-R");
    text(35, "350Z");
    // about page (38, 39 + MIDlet-Version, 40, 41) and help page (42)
    text(38, "NFS ProStreet");
    text(39, "Version ");
    text(40, "Part of NFS 2 For 1.");
    text(41, "Thanks for playing!");
    text(42, "Win races to earn cash and open new events.|Buy cars at the dealer and upgrade them in the tuner shop.|Finish every event of an organiser to unlock the next one.");
    text(48, "LOADING");
    // tracks (DirTables.trackNameTable), also the event names (CodeTable.tierAndEventNameIds)
    text(60, "Red Rock Pass");
    text(61, "Pine Ridge");
    text(62, "Summit Loop");
    text(63, "Mesa Run");
    text(64, "Dust Bowl");
    text(65, "Butte Circuit");
    text(66, "Ocean Drive");
    text(67, "Palm Strip");
    text(68, "Harbour Ring");
    text(69, "Sunset Bay");
    text(70, "Coast Sprint");
    // organisers (CodeTable.tierAndEventNameIds) and their two texts (CodeTable.tierTextTable)
    text(71, "Battle Machine");
    text(72, "React Team");
    text(73, "Super Promotion");
    text(74, "Grip races in the mountains.");
    text(75, "3 events");
    text(76, "Grip races in the desert.");
    text(77, "3 events");
    text(78, "Grip races on the coast.");
    text(79, "5 events");
    text(97, ":");
    text(98, ":0");
    text(99, "Page");
    text(100, "/");
    text(136, "KM/H");
    // tuner shop (ActionTable.upgradeTextIds): name, tiers, description per upgrade
    text(147, "Nitrous");
    text(148, "Nitrous 1");
    text(149, "Nitrous 2");
    text(150, "Nitrous 3");
    text(151, "Nitrous 4");
    text(152, "Engine");
    text(153, "Engine 1");
    text(154, "Engine 2");
    text(155, "Engine 3");
    text(156, "Engine 4");
    text(157, "Gearbox");
    text(158, "Gearbox 1");
    text(159, "Gearbox 2");
    text(160, "Gearbox 3");
    text(161, "Gearbox 4");
    text(162, "Tyres");
    text(163, "Tyres 1");
    text(164, "Tyres 2");
    text(165, "Tyres 3");
    text(166, "Tyres 4");
    text(168, "More boost for longer.");
    text(169, "Raises the top speed.");
    text(170, "Faster acceleration.");
    text(171, "Better grip in corners.");
    // menus (TitleScreen.T_* and M_*, from 172 in this order)
    text(172, "NFS ProStreet");
    text(173, "Career");
    text(174, "Quick Race");
    text(175, "My Garage");
    text(176, "Car Dealer");
    text(177, "Tuner Shop");
    text(178, "Options");
    text(179, "Records");
    text(180, "Help");
    text(181, "About");
    text(182, "More Games");
    text(183, "Exit");
    text(184, "Cash: $");
    text(185, "Price: $");
    text(186, "Resale: $");
    text(187, "Cost: $");
    text(188, "Top speed");
    text(189, "Acceleration");
    text(190, "Handling");
    text(191, "Nitrous");
    text(192, "Locked");
    text(193, "Done");
    text(194, "Current");
    text(195, "Maxed");
    text(196, "Best time");
    text(197, "Best lap");
    text(198, "Top speed (km/h)");
    text(199, "Races");
    text(200, "Wins");
    text(201, "Podiums");
    text(202, "Earnings ($)");
    text(203, "Tiers won");
    text(204, "Favourite car");
    text(205, "Sound: Off");
    text(206, "Sound: On");
    text(207, "Vibration: Off");
    text(208, "Vibration: On");
    text(209, "Hints: Off");
    text(210, "Hints: On");
    text(211, "Difficulty: Easy");
    text(212, "Difficulty: Normal");
    text(213, "Difficulty: Hard");
    text(214, "New Career");
    text(215, "Clear Records");
    text(216, "Not enough cash!");
    text(217, "Locked! Finish every event of the previous organiser in the top three first.");
    text(218, "You need a car: buy one at the Car Dealer.");
    text(219, "You cannot sell your last car.");
    text(220, "No cars left for sale.");
    text(221, "Car bought! It is now your current car.");
    text(222, "Car sold for $");
    text(223, "Upgrade installed!");
    text(224, "Race over. Your position:");
    text(225, "Prize money won: $");
    text(226, "Organiser beaten! The next one is unlocked.");
    text(227, "Career complete! You rule ProStreet!");
    text(228, "Start a new career? Your progress is lost.");
    text(229, "Clear all track records?");
    text(230, "Finish every event of an organiser in the top three to unlock the next one.");
  }

  /** Draw commands of one anim frame, as Skin.loadAnimations reads them. */
  static class Frame
  {
    Bytes cmds = new Bytes();
    int count;

    /**
     * Command bytes: 10 sets a colour, 4 draws a rect of four shorts, 0 draws an image part, 11
     * draws a mirrored one. count tallies the commands of the frame.
     */
    Frame color(int index) throws IOException { cmds.b(10).b(index); count++; return this; }
    Frame rect(int x, int y, int w, int h) throws IOException { cmds.b(4).s(x).s(y).s(w).s(h); count++; return this; }
    /** Image part `image` (an image.dat index) with its top left at (x,y). */
    Frame image(int image, int x, int y) throws IOException { cmds.b(0).s(image).s(x).s(y); count++; return this; }
    /** The same, mirrored horizontally. */
    Frame mirrored(int image, int x, int y) throws IOException { cmds.b(11).s(image).s(x).s(y); count++; return this; }
  }

  /** animdata.dat: the frames of each anim id. */
  static final Frame[][] ANIMS = new Frame[346][];
  /** image.dat: image parts {png asset id, x, y, w, h}. */
  static final List<int[]> IMAGES = new ArrayList<>();

  static void anim(int id, Frame... frames)
  {
    ANIMS[id] = frames;
  }

  /**
   * Returns the new part's index. Equal parts are added again, not shared.
   */
  static int image(int asset, int x, int y, int w, int h)
  {
    IMAGES.add(new int[] {asset, x, y, w, h});
    return IMAGES.size() - 1;
  }

  static void anims() throws IOException
  {
    // soft key box drawn upwards from the bottom edge: left cap, middle, right cap (GameCanvasView.drawSoftKeys)
    anim(219, new Frame().color(13).rect(0, -13, 3, 13));
    // The left and right caps are the same bordered strip. The middle is 30 wide in colour 0.
    anim(220, new Frame().color(0).rect(0, -13, 30, 13));
    anim(221, new Frame().color(13).rect(0, -13, 3, 13));
    // scroll arrows down / up (drawScrollList draws on in the colour it set: no colour command) and
    // page arrows next / previous (drawTextPanel), from ui_arrows.png
    int scroll = image(261, 0, 0, 7, 4);
    anim(176, new Frame().image(scroll, -3, 0));
    // Same image as 176, raised by its 4-pixel height so that it ends at the anchor.
    anim(177, new Frame().image(scroll, -3, -4));
    int arrow = image(261, 0, 0, 6, 7);
    anim(239, new Frame().image(arrow, -3, -3));
    // Next and previous share one image and one offset.
    anim(240, new Frame().image(arrow, -3, -3));
  }

  /** color.dat: 47 RGB colours (Skin.setColor). */
  static final int[] COLORS = new int[47];

  static void colors()
  {
    for (int i = 0; i < COLORS.length; i++) {
      // HSBtoRGB sets alpha to 0xFF, so the mask keeps RGB only. The spread of hues keeps the
      // unset entries apart.
      COLORS[i] = Color.HSBtoRGB(i / 47f, 0.6f, 0.8f) & 0xFFFFFF;
    }
    COLORS[0] = 0x101018;   // panels, bottom bar
    COLORS[13] = 0x707080;  // list border
    COLORS[14] = 0x202848;  // list and panel body
    COLORS[15] = 0xFF9000;  // selection
    COLORS[30] = 0xFF9000;  // progress bar
    // Runs last, so the road colours fill 31-40 over the generated ones.
    System.arraycopy(ROAD, 0, COLORS, 31, ROAD.length);
  }

  static byte[] encode(String s)
  {
    byte[] b = new byte[s.length()];
    for (int i = 0; i < b.length; i++) {
      int code = GLYPHS.indexOf(s.charAt(i));
      // A character with no glyph stops the build instead of writing a wrong code.
      if (code < 0) {
        throw new IllegalArgumentException("no glyph for '" + s.charAt(i) + "' in: " + s);
      }
      // GLYPHS holds 128 characters, so codes run 0..127 and the byte cast never goes negative.
      b[i] = (byte) code;
    }
    return b;
  }

  static byte[] strings() throws IOException
  {
    Bytes data = new Bytes();
    Bytes table = new Bytes();
    for (String s : TEXT) {
      // An id with no text is written as an empty entry: offset at the current end, length 0.
      byte[] b = encode(s == null ? "" : s);
      // Each entry is the offset into the text data, then the length. Ids 0-8 are empty, so id 9
      // ("Select") gets offset 0 and length 6, and id 10 gets offset 6.
      table.s(data.size()).s(b.length);
      data.raw(b);
    }
    // Header: 0, the id count and the data size; then the table, then all text bytes.
    return new Bytes().s(0).s(TEXT.length).s(data.size()).raw(table.bytes()).raw(data.bytes()).bytes();
  }

  /** A Font2 description (.mxf) and its glyph strip (.png), rendered from the JDK's font. */
  static void font(int asset, String[] names, int style, int size, int rgb) throws IOException
  {
    Font font = new Font(Font.SANS_SERIF, style, size);
    Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    FontMetrics fm = probe.getFontMetrics(font);
    int height = fm.getAscent() + fm.getDescent();
    int[] widths = new int[GLYPHS.length()];
    int total = 0;
    for (int c = 0; c < widths.length; c++) {
      // '|' gets width 0, so it is never drawn and takes no room in the strip.
      widths[c] = GLYPHS.charAt(c) == '|' ? 0 : fm.charWidth(GLYPHS.charAt(c));
      total += widths[c];
    }
    BufferedImage img = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setFont(font);
    g.setColor(new Color(rgb));
    // Description: line height, 0, glyph count, then for each glyph its x in the strip and its
    // width.
    Bytes mxf = new Bytes().b(height).b(0).b(widths.length);
    int x = 0;
    for (int c = 0; c < widths.length; c++) {
      if (widths[c] > 0) {
        g.drawString(String.valueOf(GLYPHS.charAt(c)), x, fm.getAscent());
      }
      mxf.s(x).b(widths[c]);
      x += widths[c];
    }
    // The description and the strip go to asset ids asset and asset + 1, so those two must be
    // adjacent in AssetTable.
    write(names[asset], mxf.bytes());
    write(names[asset + 1], png(img));
  }

  /** Placeholder size and colour of a png by its name (cars, menus, HUD ... each a colour of its own). */
  static int[] placeholder(String name)
  {
    String[][] kinds = {
      {"car_", "48", "28", "C03030"}, {"purchase_car_", "96", "48", "C05030"}, {"menu_bg_", "44", "52", "303060"},
      {"menu_title_banner", "176", "24", "A03080"}, {"title", "176", "208", "202060"}, {"tuner_shop", "176", "100", "404040"},
      {"skyline_", "176", "40", "6080C0"}, {"grass_", "176", "8", "308030"}, {"track_packed", "64", "64", "505050"},
      {"hud_", "32", "16", "C0C000"}, {"object_", "24", "32", "208040"}, {"nitroflames", "16", "8", "3060FF"},
      {"drift_", "16", "16", "B0B0B0"}, {"shadow_", "48", "8", "202020"}, {"speedlines", "176", "16", "E0E0E0"},
      {"wheels_", "16", "8", "101010"}, {"ui_", "16", "16", "E0A000"}, {"hubselect", "176", "60", "406080"},
    };
    for (String[] k : kinds) {
      // The first matching prefix wins, so a prefix must come before any shorter one that would
      // also match.
      if (name.startsWith(k[0])) {
        return new int[] {Integer.parseInt(k[1]), Integer.parseInt(k[2]), Integer.parseInt(k[3], 16)};
      }
    }
    // A name matching no prefix gets a 16x16 grey image.
    return new int[] {16, 16, 0x808080};
  }

  /** A bottom-centred anim of a png placeholder cut to its size (7 - size) / 8: far objects are smaller. */
  static void sized(int anim, int asset, int w, int h, int size) throws IOException
  {
    // The scale is (8 - size) / 8. For 48 x 28: size 0 keeps it, size 3 gives 30 x 17 and size 7
    // gives 6 x 3.
    int sw = w * (8 - size) / 8;
    int sh = h * (8 - size) / 8;
    anim(anim, new Frame().image(image(asset, 0, 0, sw, sh), -sw / 2, -sh));
  }

  /**
   * The race (RaceGame): texts 101-102; road colours 31-40 (sky, grass, rumble, road, lane, lights); anims 241-345: cars from behind in 8 sizes (241 + model * 8 + size),
   * turning right (289 + model) and left (295 + model), chevrons left/right in 8 sizes (301, 309), roadside objects
   * of the three sceneries in 8 sizes (317 + kind * 8), skylines (341 + kind), backfire (344), nitro flame (345).
   */
  static final int[] ROAD = {0x70A0E0, 0x40A040, 0x308830, 0xE0E0E0, 0xC02020, 0x707070, 0x686868, 0xF0F0F0, 0x20E020, 0xE02020};

  static void raceData() throws IOException
  {
    // Set here, so raceData must run before strings() in generate().
    text(101, "Restart");
    text(102, "Finish");
    int[] cars = {40, 53, 80, 66, 106, 93};
    for (int c = 0; c < cars.length; c++) {
      for (int size = 0; size < 8; size++) {
        sized(241 + c * 8 + size, cars[c], 48, 28, size);
      }
      // The turning sprite is the png 9 asset ids after the rear view. It is drawn as is for right
      // and mirrored for left.
      int turn = image(cars[c] + 9, 0, 0, 48, 28);
      anim(289 + c, new Frame().image(turn, -24, -28));
      anim(295 + c, new Frame().mirrored(turn, -24, -28));
    }
    int[] objects = {181, 189, 229, 213, 197};
    for (int o = 0; o < objects.length; o++) {
      for (int size = 0; size < 8; size++) {
        // Each size of an object has its own png, at consecutive asset ids.
        sized(301 + o * 8 + size, objects[o] + size, 24, 32, size);
      }
    }
    for (int k = 0; k < 3; k++) {
      // Skyline k uses asset 28 - k, so the three sceneries count down from 28.
      anim(341 + k, new Frame().image(image(28 - k, 0, 0, 176, 40), 0, -40));
    }
    anim(344, new Frame().image(image(36, 0, 0, 16, 16), -8, -8));
    anim(345, new Frame().image(image(179, 0, 0, 16, 8), -8, 0));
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
      // The segment count is the number of triples. Every value is read as s8, so each must stay
      // within -128..127.
      Bytes b = new Bytes().b(d.length / 3);
      for (int i = 0; i < d.length; i++) {
        b.b(d[i]);
      }
      // Named directly, not through the AssetTable list.
      write("/trackdata_" + names[t] + ".bin", b.bytes());
    }
  }

  static void generate() throws IOException
  {
    String src = new String(Files.readAllBytes(Paths.get("src/main/java/unnamed/AssetTable.java")), StandardCharsets.UTF_8);
    List<String> list = new ArrayList<>();
    // Asset names are the quoted strings of AssetTable before the first "sizes". Their order gives
    // the asset ids used as names[...] below.
    Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(src.substring(0, src.indexOf("sizes")));
    while (m.find()) {
      list.add("/" + m.group(1));
    }
    String[] names = list.toArray(new String[0]);

    for (String name : names) {
      // Fonts are skipped because font() renders them. /icon.png is left out as well.
      if (name.endsWith(".png") && !name.equals("/icon.png") && !name.contains("font")) {
        int[] p = placeholder(name.substring(1));
        write(name, flatPng(p[0], p[1], p[2]));
      }
    }
    write("/nfsprostreet/nfsps_icon.png", flatPng(24, 24, 0xE06000));
    for (String name : names) {
      if (name.endsWith(".mid")) {
        write(name, silentMidi());
      }
    }
    write("/car_crash.amr", new byte[] {'#', '!', 'A', 'M', 'R', '\n', 0x7C});

    font(13, names, Font.PLAIN, 10, 0xFFFFFF);  // font 1: small white
    font(11, names, Font.PLAIN, 10, 0x000000);  // font 2: small black
    font(15, names, Font.BOLD, 11, 0xFFE070);   // font 3: titles

    texts();
    // Both fill TEXT, and raceData also fills IMAGES and ANIMS. They must run before strings() and
    // before image.dat and animdata.dat are written.
    raceData();
    write(names[6], strings());

    colors();
    Bytes color = new Bytes();
    for (int c : COLORS) {
      // Three bytes per colour, red first.
      color.b(c >> 16).b(c >> 8).b(c);
    }
    write(names[2], color.bytes());

    anims();
    Bytes images = new Bytes().s(IMAGES.size());
    for (int[] i : IMAGES) {
      images.s(i[0]).s(i[1]).s(i[2]).s(i[3]).s(i[4]);
    }
    write(names[4], images.bytes());
    Bytes animdata = new Bytes().s(ANIMS.length);
    for (Frame[] frames : ANIMS) {
      animdata.b(frames == null ? 0 : frames.length);
      for (int f = 0; frames != null && f < frames.length; f++) {
        // Per frame: a 0 short, the command count, then the commands.
        animdata.s(0).b(frames[f].count).raw(frames[f].cmds.bytes());
      }
    }
    write(names[0], animdata.bytes());

    // cars.bin: bmw, chevy, mustang, corolla, skyline, 350z (the order of the race sprite groups)
    int[][] cars = { // price, handling %, top speed km/h, first-gear acceleration km/h per s
      {38000, 80, 250, 80}, {60000, 78, 290, 90}, {30000, 70, 240, 78},
      {12000, 75, 190, 60}, {52000, 85, 270, 85}, {24000, 78, 230, 72},
    };
    double[] tops = {0.30, 0.45, 0.60, 0.74, 0.87, 1.0};
    double[] rates = {1.0, 0.85, 0.7, 0.55, 0.42, 0.3};
    Bytes carData = new Bytes().b(cars.length);
    for (int c = 0; c < cars.length; c++) {
      // Handling in 16.16 fixed point: 80% gives 80 * 65536 / 100 = 52428.
      carData.b(c).b(0).b(0).i(cars[c][0]).b(0).i(cars[c][1] * 65536 / 100).i(65536).i(65536).i(65536).b(tops.length);
      for (int g = 0; g < tops.length; g++) {
        // Per gear: acceleration, 0 and top speed, all in 16.16. Car 0's first gear tops out at
        // 250 * 0.30 = 75 km/h, written as 4915200.
        carData.i((int) (cars[c][3] * rates[g] * 65536)).i(0).i((int) (cars[c][2] * tops[g] * 65536));
      }
    }
    write(names[1], carData.bytes());

    // tunershop.bin: engine (top speed), gearbox (acceleration), tyres (handling), nitrous; indices into ActionTable.upgradeTextIds
    int[] costs = {2500, 5000, 9000, 15000};
    int[] bonuses = {68157, 70779, 73400, 76022}; // 1.04 .. 1.16
    Bytes shop = new Bytes().b(4);
    for (int k = 0; k < 4; k++) {
      // Per upgrade: name index k * 6, description index k * 6 + 1, the kind and 4 tiers. Tier t
      // uses index k * 6 + 2 + t.
      shop.b(k * 6).b(k * 6 + 1).b(k).b(4);
      for (int t = 0; t < 4; t++) {
        shop.b(k * 6 + 2 + t).i(costs[t]).i(bonuses[t]);
      }
    }
    write(names[10], shop.bytes());

    // tracks.bin: name (DirTables.trackNameTable), scenery group (DirTables.trackSceneryGroups), laps
    int[] scenery = {0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2};
    Bytes tracks = new Bytes().b(scenery.length);
    for (int t = 0; t < scenery.length; t++) {
      // Every track runs 3 laps.
      tracks.b(t).b(scenery[t]).b(3);
    }
    write(names[278], tracks.bytes());

    // events.bin: three organisers; each event: kind, name (CodeTable.tierAndEventNameIds), track, prize
    int[][] tiers = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8, 9, 10}};
    Bytes events = new Bytes().b(tiers.length);
    for (int t = 0; t < tiers.length; t++) {
      // Tier t takes name index t * 2 and text index t * 2 + 1.
      events.b(t).b(t * 2).b(t * 2 + 1).b(tiers[t].length);
      for (int track : tiers[t]) {
        // The prize grows with the track: 1500 on track 0 and 6500 on track 10.
        events.b(0).b(3 + track).b(track).s(1500 + 500 * track);
      }
    }
    write(names[3], events.bytes());

    // More Games catalog (StoreCatalog): per product code its name and a line of text
    String[][] products = {
      {"TET", "Tetris", "The falling blocks puzzle."}, {"FFA", "FIFA Football", "Football on your phone."},
      {"BEJ", "Bejeweled", "Swap gems, make rows."}, {"BUR", "Burnout", "Crash and race."},
      {"SMC", "SimCity", "Build your own city."}, {"LOG", "Lord of the Rings", "An epic adventure."},
    };
    Bytes catalog = new Bytes().b(products.length);
    for (String[] p : products) {
      catalog.utf(p[0]).utf(p[1]).utf(p[2]);
    }
    write("/nfsprostreet/moregames.bin", catalog.bytes());
  }
}
