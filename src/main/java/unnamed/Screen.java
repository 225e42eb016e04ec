/*
 * Canvas size read by Layout, defaulting to 240 by 320.
 */
package unnamed;

final class Screen {

  static int CANVAS_HEIGHT = 320;
  static int CANVAS_WIDTH = 240;
}
