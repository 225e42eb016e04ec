package unnamed;

/**
 * Defaults read by Layout's static initializer; setScreenSize overwrites both.
 */
final class Screen {

  static int WIDTH = 320;
  static int HEIGHT = 240;
}
