/*
 * Computes screen regions from the canvas size held in Screen and stores them in static fields.
 * Each region is kept as x, y, width and height slots. Many regions are also packed into a long,
 * with x in bits 48–63, y in 32–47, width in 16–31 and height in 0–15. The static initializer
 * fills everything from Screen's current values, and setScreenSize stores a new size and reruns
 * the whole computation. Regions build on each other: the full screen, then a band under a
 * 38-pixel header that is split into a map area and a lower panel, then arrows and text boxes
 * inside those.
 */
package unnamed;

final class Layout {

  private static int layoutSlot01;

  private static int layoutSlot02;

  private static int layoutSlot03;

  private static int layoutSlot04;

  private static int layoutSlot05;

  private static int layoutSlot06;

  private static int layoutSlot07;

  private static int layoutSlot08;

  private static int layoutSlot09;

  private static int layoutSlot10;

  private static int layoutSlot11;

  private static int layoutSlot12;

  private static int layoutSlot13;

  private static int layoutSlot14;

  private static int layoutSlot15;

  private static int layoutSlot16;

  private static int layoutSlot17;

  private static int layoutSlot18;

  private static int layoutSlot19;

  private static int layoutSlot20;

  private static int layoutSlot21;

  private static int layoutSlot22;

  static int fullWidth;

  static int fullHeight;

  static long fullScreenRect;

  private static int layoutSlot26;

  private static int layoutSlot27;

  private static int layoutSlot28;

  private static int layoutSlot29;

  private static int layoutSlot30;

  private static int layoutSlot31;

  private static int layoutSlot32;

  private static int layoutSlot33;

  static long lowerUpArrowRect;

  private static int layoutSlot35;

  private static int layoutSlot36;

  private static int layoutSlot37;

  private static int layoutSlot38;

  private static int layoutSlot39;

  private static int layoutSlot40;

  private static int layoutSlot41;

  private static int layoutSlot42;

  static long layoutRect03;

  private static int layoutSlot44;

  private static int layoutSlot45;

  private static int layoutSlot46;

  private static int layoutSlot47;

  static long lowerDownArrowRect;

  private static int mapAreaX;

  static int mapAreaY;

  static int mapAreaWidth;

  static int mapAreaHeight;

  static long mapAreaRect;

  private static int layoutSlot54;

  private static int layoutSlot55;

  private static int layoutSlot56;

  static int layoutSlot57;

  private static int layoutSlot58;

  private static int layoutSlot59;

  private static int layoutSlot60;

  private static int layoutSlot61;

  static long layoutRect06;

  static int layoutSlot63;

  static int layoutSlot64;

  private static int layoutSlot65;

  static int layoutSlot66;

  static long layoutRect07;

  private static int layoutSlot68;

  private static int layoutSlot69;

  private static int layoutSlot70;

  private static int layoutSlot71;

  static long layoutRect08;

  static int labelRowX;

  static int labelRowY;

  static int labelRowWidth;

  static int labelRowHeight;

  static long labelRowRect;

  static int layoutSlot78;

  private static int layoutSlot79;

  private static int layoutSlot80;

  private static int layoutSlot81;

  private static int layoutSlot82;

  static int layoutSlot83;

  private static int layoutSlot84;

  static int bottomBarHeight;

  static long layoutRect10;

  static int layoutSlot87;

  static int layoutSlot88;

  static int layoutSlot89;

  static int layoutSlot90;

  private static int layoutSlot91;

  private static int layoutSlot92;

  private static int layoutSlot93;

  static int layoutSlot94;

  static long lowerPanelRect;

  private static int layoutSlot96;

  private static int layoutSlot97;

  private static int layoutSlot98;

  static int topBarHeight;

  private static int layoutSlot100;

  private static int layoutSlot101;

  private static int layoutSlot102;

  private static int layoutSlot103;

  static long mainUpArrowRect;

  private static int layoutSlot105;

  private static int layoutSlot106;

  private static int layoutSlot107;

  private static int layoutSlot108;

  static long mainDownArrowRect;

  static int layoutSlot110;

  static int layoutSlot111;

  static int layoutSlot112;

  static int layoutSlot113;

  private static int layoutSlot114;

  private static int layoutSlot115;

  private static int layoutSlot116;

  private static int layoutSlot117;

  static long lowerTextRect;

  private static int layoutSlot119;

  private static int layoutSlot120;

  private static int layoutSlot121;

  private static int layoutSlot122;

  private static int layoutSlot123;

  private static int layoutSlot124;

  private static int layoutSlot125;

  private static int layoutSlot126;

  private static int layoutSlot127;

  private static int layoutSlot128;

  private static int layoutSlot129;

  private static int layoutSlot130;

  private static int layoutSlot131;

  private static int layoutSlot132;

  private static int layoutSlot133;

  private static int layoutSlot134;

  static int layoutSlot135;

  private static int layoutSlot136;

  static int layoutSlot137;

  private static int layoutSlot138;

  static long layoutRect15;

  private static int layoutSlot140;

  private static int layoutSlot141;

  private static int layoutSlot142;

  private static int layoutSlot143;

  private static int layoutSlot144;

  private static int layoutSlot145;

  static int layoutSlot146;

  private static int layoutSlot147;

  static long layoutRect16;

  private static int layoutSlot149;

  static int layoutSlot150;

  private static int layoutSlot151;

  private static int layoutSlot152;

  private static int layoutSlot153;

  private static int layoutSlot154;

  private static int layoutSlot155;

  private static int layoutSlot156;

  private static int layoutSlot157;

  private static int layoutSlot158;

  private static int layoutSlot159;

  private static int layoutSlot160;

  static long mainTextRect;

  private static int layoutSlot162;

  private static int layoutSlot163;

  private static int layoutSlot164;

  private static int layoutSlot165;

  private static int layoutSlot166;

  static int titleY;

  private static int layoutSlot168;

  static int titleHeight;

  private static int layoutSlot170;

  private static int layoutSlot171;

  private static int layoutSlot172;

  private static int layoutSlot173;

  static long layoutRect18;

  private static int layoutSlot175;

  private static int layoutSlot176;

  private static int layoutSlot177;

  private static int layoutSlot178;

  static {
    // Runs when Layout is first used. If that first use is setScreenSize, the layout is computed
    // once from Screen's existing values and then again with the new size.
    initLayout();
  }

  /**
   * Fills every slot from Screen.CANVAS_WIDTH and Screen.CANVAS_HEIGHT. Later slots read earlier ones, so the
   * order of the blocks matters. The figures below use the defaults 240 and 320, which give
   * fullWidth 240 and fullHeight 320.
   */
  private static final void initLayout() {
    int canvasWidth = Screen.CANVAS_WIDTH;
    int canvasHeight = Screen.CANVAS_HEIGHT;

    // Each of these four-slot groups stores twice the canvas excess over 240 and 299 in its first
    // two slots and those base sizes in the other two. A 240×320 canvas gives 0 and 42; a narrower
    // or shorter canvas gives negative values.
    layoutSlot01 = ((canvasWidth - 240) << 1) + 0;
    layoutSlot03 = 240;
    layoutSlot02 = ((canvasHeight - 299) << 1) + 0;
    layoutSlot04 = 299;

    layoutSlot05 = ((canvasWidth - 240) << 1) + 0;
    layoutSlot07 = 240;
    layoutSlot06 = ((canvasHeight - 299) << 1) + 0;
    layoutSlot08 = 299;

    layoutSlot09 = ((canvasWidth - 240) << 1) + 0;
    layoutSlot11 = 240;
    layoutSlot10 = ((canvasHeight - 299) << 1) + 0;
    layoutSlot12 = 299;

    layoutSlot13 = ((canvasWidth - 240) << 1) + 0;
    layoutSlot15 = 240;
    layoutSlot14 = ((canvasHeight - 299) << 1) + 0;
    layoutSlot16 = 299;

    layoutSlot17 = ((canvasWidth - 240) << 1) + 0;
    layoutSlot19 = 240;
    layoutSlot18 = ((canvasHeight - 299) << 1) + 0;
    layoutSlot20 = 299;

    layoutSlot21 = 0;
    // Both sizes are floored at 0, so every later derivation starts from a nonnegative base.
    fullWidth = Math.max(0, canvasWidth);
    layoutSlot22 = 0;
    fullHeight = Math.max(0, canvasHeight);

    // Only width and height are packed, so x and y read as zero; the default is 240 << 16 | 320.
    fullScreenRect = 0L
        | (fullWidth << 16)
        | ((long) fullHeight);

    // The band under the 38-pixel header is full width and fullHeight - 38 tall, which is 282 at
    // the default size. A canvas under 38 high gives a 0-high band.
    layoutSlot35 = 0;
    layoutSlot37 = Math.max(0, fullWidth);
    layoutSlot36 = 38;
    layoutSlot38 = Math.max(0, fullHeight - 38);

    mapAreaX = layoutSlot35;
    mapAreaWidth = Math.max(0, layoutSlot37);
    mapAreaY = layoutSlot36;
    // The map takes 137/261 of the band height, truncated: 137 * 282 / 261 = 148.
    mapAreaHeight = (137 * layoutSlot38 / 261);

    // Packed the same way as every rect here, giving (0, 38, 240, 148) by default.
    mapAreaRect = (((long) mapAreaX) << 48)
        | (((long) mapAreaY) << 32)
        | (mapAreaWidth << 16)
        | ((long) mapAreaHeight);

    // Horizontal positions follow one pattern, offset + (container - size) * a / b, where b is the
    // slack at the 240-wide default. The result is exactly a at that width, and extra width is
    // shared out proportionally. Here 152 * 24 / 152 = 24; at width 360, 272 * 24 / 152 = 42.
    layoutSlot140 = mapAreaX + (mapAreaWidth - 88) * 24 / 152;
    layoutSlot142 = 88;
    layoutSlot141 = mapAreaY + 19;
    // Subtracting 19 and adding it back leaves mapAreaHeight, floored at 0.
    layoutSlot143 = Math.max(0, mapAreaHeight - 19 - -19);

    layoutSlot91 = layoutSlot35;
    layoutSlot93 = Math.max(0, layoutSlot37);
    // The lower panel takes the other 124/261 of the band (133 by default) and is anchored to the
    // band's bottom edge at 38 + 282 - 133 = 187. Because of that anchoring, the row lost to
    // truncation falls between the map and the panel, not below the panel. The map covers rows
    // 38–185, so row 186 stays outside both.
    layoutSlot92 = layoutSlot36 + layoutSlot38 - (124 * layoutSlot38 / 261);
    layoutSlot94 = (124 * layoutSlot38 / 261);

    lowerPanelRect = (((long) layoutSlot91) << 48)
        | (((long) layoutSlot92) << 32)
        | (layoutSlot93 << 16)
        | ((long) layoutSlot94);

    // An 8×5 arrow 8 below the panel top. Its x is 232 * 117 / 232 = 117 and its y is 195 by
    // default.
    layoutSlot30 = layoutSlot91 + (layoutSlot93 - 8) * 117 / 232;
    layoutSlot32 = 8;
    layoutSlot31 = layoutSlot92 + 8;
    layoutSlot33 = 5;

    lowerUpArrowRect = (((long) layoutSlot30) << 48)
        | (((long) layoutSlot31) << 32)
        | (layoutSlot32 << 16)
        | ((long) layoutSlot33);

    layoutSlot44 = layoutSlot91 + (layoutSlot93 - 8) * 117 / 232;
    layoutSlot46 = 8;
    // The matching arrow ends 4 above the panel bottom: 187 + 133 - 4 - 5 = 311.
    layoutSlot45 = layoutSlot92 + layoutSlot94 - 4 - 5;
    layoutSlot47 = 5;

    lowerDownArrowRect = (((long) layoutSlot44) << 48)
        | (((long) layoutSlot45) << 32)
        | (layoutSlot46 << 16)
        | ((long) layoutSlot47);

    // Text box inset 11 left and right, 13 at the top and 9 at the bottom, giving (11, 200, 218,
    // 111) by default. The floors keep its width and height at 0 on a tiny panel.
    layoutSlot114 = layoutSlot91 + 11;
    layoutSlot116 = Math.max(0, layoutSlot93 - 11 - 11);
    layoutSlot115 = layoutSlot92 + 13;
    layoutSlot117 = Math.max(0, layoutSlot94 - 13 - 9);

    lowerTextRect = (((long) layoutSlot114) << 48)
        | (((long) layoutSlot115) << 32)
        | (layoutSlot116 << 16)
        | ((long) layoutSlot117);

    // A full-width strip 25 high, starting one row below the header.
    layoutSlot39 = 0;
    layoutSlot41 = Math.max(0, fullWidth);
    layoutSlot40 = 39;
    layoutSlot42 = 25;

    layoutRect03 = (((long) layoutSlot39) << 48)
        | (((long) layoutSlot40) << 32)
        | (layoutSlot41 << 16)
        | ((long) layoutSlot42);

    // 174 wide, and the 33/66 ratio halves the slack, so the strip stays centred at any width; by
    // default x is 33.
    layoutSlot54 = 0 + (fullWidth - 174) * 33 / 66;
    layoutSlot56 = 174;
    layoutSlot55 = 0;
    layoutSlot57 = Math.max(0, fullHeight);

    // This gives (47, 4, 117, 16) by default. At width 360, x is 243 * 47 / 123 = 92. At width 100
    // the slack is negative, and Java's truncation toward zero gives -17 * 47 / 123 = -6.
    layoutSlot58 = 0 + (fullWidth - 117) * 47 / 123;
    layoutSlot60 = 117;
    layoutSlot59 = 4;
    layoutSlot61 = 16;

    layoutRect06 = (((long) layoutSlot58) << 48)
        | (((long) layoutSlot59) << 32)
        | (layoutSlot60 << 16)
        | ((long) layoutSlot61);

    // Children of layoutRect06 use its x and width as their container, so they move with it. This
    // 95-wide slot lands at 47 + 22 * 19 / 22 = 66, and the 13-square slot below lands at 47 + 104
    // * 3 / 104 = 50.
    layoutSlot78 = layoutSlot58 + (layoutSlot60 - 95) * 19 / 22;
    layoutSlot80 = 95;
    layoutSlot79 = layoutSlot59 + 3;
    layoutSlot81 = 11;

    layoutSlot110 = layoutSlot58 + (layoutSlot60 - 13) * 3 / 104;
    layoutSlot112 = 13;
    layoutSlot111 = layoutSlot59 + 2;
    layoutSlot113 = 13;

    // Fixed at (22, 0, 24, 18) whatever the canvas size.
    layoutSlot63 = 22;
    layoutSlot65 = 24;
    layoutSlot64 = 0;
    layoutSlot66 = 18;

    layoutRect07 = (((long) layoutSlot63) << 48)
        | (((long) layoutSlot64) << 32)
        | (layoutSlot65 << 16)
        | ((long) layoutSlot66);

    labelRowX = 0;
    labelRowWidth = Math.max(0, fullWidth);
    // 26 high, ending 5 above fullHeight, which is 289 at the default size.
    labelRowY = 0 + fullHeight - 5 - 26;
    labelRowHeight = 26;

    labelRowRect = (((long) labelRowX) << 48)
        | (((long) labelRowY) << 32)
        | (labelRowWidth << 16)
        | ((long) labelRowHeight);

    layoutSlot82 = 0;
    layoutSlot84 = Math.max(0, fullWidth);
    // The +21 and -21 cancel, so this band starts at fullHeight.
    layoutSlot83 = 0 + fullHeight - -21 - 21;
    bottomBarHeight = 21;

    layoutRect10 = (((long) layoutSlot82) << 48)
        | (((long) layoutSlot83) << 32)
        | (layoutSlot84 << 16)
        | ((long) bottomBarHeight);

    // Inset 11 left and 10 right within the band above, so it is 219 wide by default.
    layoutSlot68 = layoutSlot82 + 11;
    layoutSlot70 = Math.max(0, layoutSlot84 - 11 - 10);
    // Sits 25 above slot83. The height floor of 25 applies because bottomBarHeight - 21 is 0.
    layoutSlot69 = layoutSlot83 - 25;
    layoutSlot71 = Math.max(25, bottomBarHeight - 21);

    layoutRect08 = (((long) layoutSlot68) << 48)
        | (((long) layoutSlot69) << 32)
        | (layoutSlot70 << 16)
        | ((long) layoutSlot71);

    // The same box as layoutRect08 but 110 narrower, so 109 wide by default. Its width floors at 0
    // once fullWidth is 131 or less.
    layoutSlot144 = layoutSlot68;
    layoutSlot146 = Math.max(0, layoutSlot70 - 110);
    layoutSlot145 = layoutSlot69;
    layoutSlot147 = Math.max(0, layoutSlot71);

    layoutRect16 = (((long) layoutSlot144) << 48)
        | (((long) layoutSlot145) << 32)
        | (layoutSlot146 << 16)
        | ((long) layoutSlot147);

    layoutSlot87 = 4;
    layoutSlot89 = 14;
    layoutSlot88 = 4;
    layoutSlot90 = 15;

    // Top bar spanning the full width from y 0, with a fixed height of 21.
    layoutSlot96 = 0;
    layoutSlot98 = Math.max(0, fullWidth);
    layoutSlot97 = 0;
    topBarHeight = 21;

    // Uses the same 117/232 placement as the lower-panel arrows, but measured from the full width
    // and at a fixed y of 91, giving (117, 91, 8, 5) by default.
    layoutSlot100 = (0 + (fullWidth - 8) * 117 / 232);
    layoutSlot102 = 8;
    layoutSlot101 = 91;
    layoutSlot103 = 5;

    mainUpArrowRect = (((long) layoutSlot100) << 48)
        | (((long) layoutSlot101) << 32)
        | (layoutSlot102 << 16)
        | ((long) layoutSlot103);

    layoutSlot105 = 0 + (fullWidth - 8) * 117 / 232;
    layoutSlot107 = 8;
    // Ends 24 above fullHeight: 320 - 24 - 5 = 291.
    layoutSlot106 = 0 + fullHeight - 24 - 5;
    layoutSlot108 = 5;

    mainDownArrowRect = (((long) layoutSlot105) << 48)
        | (((long) layoutSlot106) << 32)
        | (layoutSlot107 << 16)
        | ((long) layoutSlot108);

    // A full-width header strip 38 high, the same 38 that offsets the map area.
    layoutSlot119 = 0;
    layoutSlot121 = Math.max(0, fullWidth);
    layoutSlot120 = 0;
    layoutSlot122 = 38;

    // 55 wide and right-aligned with a margin of 5, which is 180 when fullWidth is 240.
    layoutSlot135 = 0 + fullWidth - 5 - 55;
    layoutSlot137 = 55;
    layoutSlot136 = 3;
    layoutSlot138 = 18;

    layoutRect15 = (((long) layoutSlot135) << 48)
        | (((long) layoutSlot136) << 32)
        | (layoutSlot137 << 16)
        | ((long) layoutSlot138);

    // A band that starts at y 78 and leaves 10 rows at the bottom, so it is 320 - 88 = 232 high by
    // default.
    layoutSlot149 = 0;
    layoutSlot151 = Math.max(0, fullWidth);
    layoutSlot150 = 78;
    layoutSlot152 = Math.max(0, fullHeight - 78 - 10);

    // Scaled from a 240-wide base, so at fullWidth 240 these are 33 and 174, matching slot54 and
    // slot56.
    layoutSlot157 = (33 * layoutSlot151 / 240);
    layoutSlot159 = (174 * layoutSlot151 / 240);
    // Text box 22 below the band top and 24 short of its bottom, giving (33, 100, 174, 186) by
    // default. At width 360, its x and width become 49 and 261.
    layoutSlot158 = layoutSlot150 + 22;
    layoutSlot160 = Math.max(0, layoutSlot152 - 22 - 24);

    mainTextRect = (((long) layoutSlot157) << 48)
        | (((long) layoutSlot158) << 32)
        | (layoutSlot159 << 16)
        | ((long) layoutSlot160);

    // Inset 11 left and 10 right like the other text rows, so 219 wide by default.
    layoutSlot153 = 11;
    layoutSlot155 = Math.max(0, fullWidth - 11 - 10);
    layoutSlot154 = 64;
    // Stays at 0 until fullHeight exceeds 280; 320 gives 40.
    layoutSlot156 = Math.max(0, fullHeight - 64 - 216);

    layoutSlot162 = 11;
    layoutSlot164 = Math.max(0, fullWidth - 11 - 10);
    // 19 high, ending 114 above fullHeight, which is 187 at the default size.
    layoutSlot163 = 0 + fullHeight - 114 - 19;
    layoutSlot165 = 19;

    // A 113-wide title block at x = 127 * 111 / 127 = 111, running from y 14 with height 73, so it
    // ends at row 87.
    layoutSlot166 = 0 + (fullWidth - 113) * 111 / 127;
    layoutSlot168 = 113;
    titleY = 14;
    titleHeight = 73;
    // layoutRect18 is (11, 89, 219, 21) by default, starting 2 rows below the title block.
    layoutSlot170 = 11;
    layoutSlot172 = Math.max(0, fullWidth - 11 - 10);
    layoutSlot171 = 89;
    layoutSlot173 = 21;

    layoutRect18 = (((long) layoutSlot170) << 48)
        | (((long) layoutSlot171) << 32)
        | (layoutSlot172 << 16)
        | ((long) layoutSlot173);

    // These groups use the same formula as the groups at the top of the method, so a 240×320
    // canvas also gives 0 and 42 here.
    layoutSlot26 = ((canvasWidth - 240) << 1) + 0;
    layoutSlot28 = 240;
    layoutSlot27 = ((canvasHeight - 299) << 1) + 0;
    layoutSlot29 = 299;

    layoutSlot123 = ((canvasWidth - 240) << 1) + 0;
    layoutSlot125 = 240;
    layoutSlot124 = ((canvasHeight - 299) << 1) + 0;
    layoutSlot126 = 299;

    layoutSlot127 = ((canvasWidth - 240) << 1) + 0;
    layoutSlot129 = 240;
    layoutSlot128 = ((canvasHeight - 299) << 1) + 0;
    layoutSlot130 = 299;

    layoutSlot131 = ((canvasWidth - 240) << 1) + 0;
    layoutSlot133 = 240;
    layoutSlot132 = ((canvasHeight - 299) << 1) + 0;
    layoutSlot134 = 299;

    layoutSlot175 = ((canvasWidth - 240) << 1) + 0;
    layoutSlot177 = 240;
    layoutSlot176 = ((canvasHeight - 299) << 1) + 0;
    layoutSlot178 = 299;
  }

  public static final void setScreenSize(int w, int h) {
    // Both sizes are stored before initLayout runs, because initLayout reads Screen rather than
    // these arguments.
    Screen.CANVAS_WIDTH = w;
    Screen.CANVAS_HEIGHT = h;
    Layout.initLayout();
  }
}
