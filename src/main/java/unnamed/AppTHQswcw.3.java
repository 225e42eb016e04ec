package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point. All state is static, and key handling runs under the shared lock.
 */
public class AppTHQswcw extends MIDlet implements Runnable {

	/** 当前显示的游戏场景对象 */
	private static GameDisplay currentScreen;
	
	/** 游戏入口类单例 */
	private static AppTHQswcw instance;
	
	/** 全局线程同步锁，用于保证多线程操作的线程安全 */
	private static Object lock = new Object();

	private static byte[] dataBuffer;

	private static int frameCounter = 0;

	/** 全局画笔对象 */
	private static Graphics screenGraphics;
	
	private static int cursorTick;
	
	private static Sprite[] sprites2 = new Sprite[1];
	
	/** 游戏配置开关数组 */
	private static boolean[] flags = { false, true, false };
	
	/** 游戏状态整数数组 */
	private static int[] channelState = { 0, 1, 0 };
	
	private static int[] dirOffsets = { 0, 1, 0 };
	
	private static boolean[] activeFlags = new boolean[3];

	/** 游戏标签文本数组 */
	private static String[] labels = new String[147];

	/** 游戏标签偏移记录数组 */
	private static final int[] labelOffsets = new int[147];

	/** 游戏内数字计数器数组 */
	private static int[] counters;
	
	private static byte[] levelData;
	
	private static DataInputStream dataStream;

	private static int baseIndex;

	private static int currentIndex;

	private static int moveCount;

	private static boolean paused2;

	private static boolean paused3;

	private static boolean checkPending;

	private static boolean busy;

	private static int lastAction;

	private static byte[][] frameData;
	
	private static byte[][] frameHeaders;
	
	private static byte[][] colorData;
	
	private static Image[] images;

	private static byte[] mapData;

	private static int chunkCount;

	private static boolean soundOn;

	private static byte[] textData;
	
	private static int cursorX2;

	private static int cursorY;

	private static boolean hasFocus;
	
	private static byte[][] fontData;
	
	private static Font[] fonts;
	
	/** 加载下一帧图片，成功解码并缓存时返回true */
	private static boolean loadNextFrame() {
		boolean result = false;

		try {
			if (dataStream == null) { // 若流未初始化，打开文件并跳过头部信息
				// Frames must be requested in index order starting at 0. The stream is read only
				// forward, so its position must match currentIndex. The first 5 bytes of the
				// resource are a header that is skipped.
				dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + 'i' + 'm' + 'a' + 'g' + 'e' + 's'));
				dataStream.skipBytes(5);
			}
			
			int currentHeader = readFrameHeader(currentIndex);
			// Frames that share bytes 3-4 of their header form a group with one width, height and
			// pixel block. soundOn means the previous group's block has not been read yet, so its
			// width times height bytes are skipped to reach the next group.
			if (currentIndex != 0 && currentHeader != readFrameHeader(currentIndex - 1)) {
				hasFocus = false;
				if (soundOn) {
					// 读取宽度、高度，并跳过对应的数据
					cursorX2 = dataStream.readUnsignedShort();
					cursorY = dataStream.readUnsignedShort();
					int skip = cursorX2 * cursorY;
					dataStream.skipBytes(skip);
				}
				soundOn = true;
			}
			
			// If an earlier frame in the same run was decoded while hasFocus is set, textData
			// still holds this group's pixels. The block is then not read again.
			boolean decoded = hasDecodedBefore(currentHeader, currentIndex);
			if (mapData[currentIndex] == 1 && images[currentIndex] == null) {
				// 该帧需要加载且尚未缓存
				soundOn = false;
				boolean decodedFlag = decoded;

				byte[] frameHeader = frameHeaders[currentIndex];
				// Bytes 0-1 are a big-endian colour table index and byte 2 is passed to the
				// decoder. For example, 0x01 0x02 gives index 258.
				int colorIndex = ((frameHeader[0] & 0xFF) << 8) | (frameHeader[1] & 0xFF);
				int quality = frameHeader[2] & 0xFF;

				if (!decodedFlag) {
					cursorX2 = dataStream.readUnsignedShort(); // 获取像素宽度
					cursorY = dataStream.readUnsignedShort(); // 获取像素高度
					hasFocus = true;
					// textData shares the levelData buffer. Anything else that writes levelData,
					// such as loadRecord, replaces these pixels. The buffer must hold at least
					// width times height bytes.
					textData = levelData;
					readFully(dataStream, textData, 0, cursorX2 * cursorY); // 从自定义图片获取数据
				}

				byte[] colors = colorData[colorIndex]; // 颜色数据

				byte[] imageBytes = textData; // 图片数据
				int imageWidth = cursorX2; // 宽度
				int imageHeight = cursorY; // 高度

				// The encoded image is built in levelBytes, and only its first imageLength bytes
				// are passed to createImage.
				int imageLength = decodeImage(levelBytes, imageBytes, imageWidth, imageHeight, colors, quality);
				
				Image image = Image.createImage(levelBytes, 0, imageLength);

				counters[1]++;

				images[currentIndex] = image; // 缓存解码后的图片
				result = true;
			}

		} catch (Exception e) {
		}
		// The index advances even when decoding throws, so a failed frame is skipped and the call
		// returns false.
		currentIndex++;
		
		return result;
	}
	
	/**
	 * Walks back through consecutive frames with the same header, stopping at the first cached
	 * one. It is false whenever hasFocus is clear.
	 */
	private static boolean hasDecodedBefore(int header, int index) {
		if (!hasFocus || index <= 0 || header != readFrameHeader(index - 1)) {
			return false;
		}
		if (images[index - 1] != null) {
			return true;
		}

		return hasDecodedBefore(header, index - 1);
	}
	
	private static int readFrameHeader(int index) {
		byte[] hdr = frameHeaders[index];
		return ((hdr[3] & 0xFF) << 8) | (hdr[4] & 0xFF);
	}

	private static int readEntryValue(int index) {
		byte[] data = frameData[index];
		// The entry table starts after 9 fixed bytes plus 4 bytes per slot. For example, 2 slots
		// gives offset 17. The table is a 2-byte count followed by 2-byte values.
		int offset = 9 + (frameSlots(index) << 2);
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	private static int readEntryAt(int index, int pos) {
		byte[] data = frameData[index];
		int offset = 9 + (frameSlots(index) << 2);
		// pos wraps modulo the entry count, so any non-negative pos is valid. A count of 0 throws
		// ArithmeticException.
		int entryOffset = offset + 2 + ((pos % (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF))) << 1);
		return ((data[entryOffset] & 0xFF) << 8) | (data[entryOffset + 1] & 0xFF);
	}

	private static int drawStringAt(int fontIndex, String text, int x, int y, int anchor) {
		return drawTextRun(fontIndex, screenGraphics, text, 0, text.length(), x, y, anchor);
	}
	
	private static int drawTextRun(int fontIndex, Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		if (length == 0) {
			return 0;
		}
		byte[] fd = fontData[fontIndex];
		int color = ((fd[2] & 0xFF) << 16) | ((fd[3] & 0xFF) << 8) | (fd[4] & 0xFF);
		g.setColor(color);
		Font font = fonts[fontIndex];
		g.setFont(font);
		int outlineColor = (fontIndex == 1) ? 0xFFFFFF : 0xFFFF00;
		// Graphics.VCENTER (2) is not accepted for text, so it is swapped for TOP (16). The y
		// position is shifted up by half the font height to centre the text instead. For example,
		// height 16 at y 100 gives 95.
		if ((anchor & 2) != 0) {
			anchor ^= 2;
			anchor |= 16;
		}
		
		int baseline = y - (getFontHeight(fontIndex) / 2) + 3;
		boolean isString = text instanceof String;
		// Byte 5 is a signed extra gap between characters. When it is non-zero, characters are
		// drawn one at a time so the gap can be added.
		int spacing = (byte) fd[5];
		if (spacing != 0) {
			int startX = x;
			for(int i = 0; i < length; i++) {
				char c = isString ? ((String)text).charAt(start) : ((char[])text)[start];
				// Each glyph is drawn four times at diagonal 1-pixel offsets in 0xFF, then once on
				// top, which gives an outline.
				g.setColor(0xFF);
				g.drawChar(c, x - 1, baseline - 1, anchor);
				g.drawChar(c, x - 1, baseline + 1, anchor);
				g.drawChar(c, x + 1, baseline - 1, anchor);
				g.drawChar(c, x + 1, baseline + 1, anchor);
				g.setColor(outlineColor);
				g.drawChar(c, x, baseline, anchor);
				x += (font.charWidth(c) + spacing);
				start++;
			}
			// The gap after the last character is not counted. For example, 3 characters 6 wide
			// with spacing 1 advance x by 21 and return 20.
			return (x - startX) - spacing;
		}
		if (isString) {
			String s = (String) text;
			g.setColor(0xFF);
			g.drawSubstring(s, start, length, x - 1, baseline - 1, anchor);
			g.drawSubstring(s, start, length, x - 1, baseline + 1, anchor);
			g.drawSubstring(s, start, length, x + 1, baseline - 1, anchor);
			g.drawSubstring(s, start, length, x + 1, baseline + 1, anchor);
			g.setColor(outlineColor);
			g.drawSubstring(s, start, length, x, baseline, anchor);
			return font.substringWidth(s, start, length);
		}
		char[] chars = (char[]) text;
		g.setColor(0xFF);
		g.drawChars(chars, start, length, x - 1, baseline - 1, anchor);
		g.drawChars(chars, start, length, x - 1, baseline + 1, anchor);
		g.drawChars(chars, start, length, x + 1, baseline - 1, anchor);
		g.drawChars(chars, start, length, x + 1, baseline + 1, anchor);
		g.setColor(outlineColor);
		g.drawChars(chars, start, length, x, baseline, anchor);
		return font.charsWidth(chars, start, length);
	}

	private static int charAdvance(int fontIndex, char c) {
		return fonts[fontIndex].charWidth(c);
	}

	private static int measureText(int fontIndex, Object text) {
		if (text instanceof String) {
			return measureSpan(fontIndex, text, 0, ((String) text).length());
		}
		return measureSpan(fontIndex, text, 0, ((char[]) text).length);
	}

	private static int measureSpan(int fontIndex, Object text, int start, int length) {
		if (length == 0) {
			return 0;
		}
		boolean isString = text instanceof String;
		int end = start + length;
		// Leading "{...}" groups are not measured. A leading '{' must be closed by '}' inside the
		// text, or the scan reads past end.
		boolean skipBraces = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) == '{';

		while (start < end && skipBraces) {
			start++;
			skipBraces = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) != '}';
			if (!skipBraces) {
				start++;
				if (start < end) {
					skipBraces = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) == '{';
				}
			}
		}
		length = end - start;
		// One trailing space is left out of the width.
		if ((isString ? ((String) text).charAt(start + length - 1) : ((char[]) text)[start + length - 1]) == ' ') {
			length--;
		}
		int spacing = fontData[fontIndex][5];
		int width;
		if (text instanceof String) {
			width = fonts[fontIndex].substringWidth((String) text, start, length);
		} else {
			width = fonts[fontIndex].charsWidth((char[]) text, start, length);
		}
		// Gaps fall only between characters. For example, width 20 over 3 characters with spacing
		// 2 gives 24.
		return width + spacing * (length - 1);
	}

	static final int getFontHeight(int fontIndex) {
		int type = fontData[fontIndex][0] & 0xFF;
		if (type == 0x00) {
			return fonts[fontIndex].getHeight();
		} else if (type == 0x01) {
			return fonts[fontIndex].getHeight();
		} else {
			return 0;
		}
	}

	private static boolean hasUnsupportedChar(String text, int fontIndex) {
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			// '{', '}', '|', soft hyphen (U+00AD) and zero-width space (U+200B) are skipped. Only
			// -2 counts as unsupported.
			if (c != 123 && c != 125 && c != 124 && c != 173 && c != 8203) {
				int glyph = charGlyph(fontIndex, c);
				if (glyph == -2)
					return true;
			}
		}
		return false;
	}
	
	private static final int readLength(byte[] data) {
		// Little-endian 16-bit value from bytes 10 and 11. For example, 0x34 0x12 gives 0x1234.
		// The mask removes sign extension from the high byte.
		return 255 & data[10] | 65280 & data[11] << 8;
	}

	private static final int readOffset(byte[] data) {
		return 255 & data[7] | 65280 & data[8] << 8;
	}
	
	private static int findCharRange(short[] data, char c) {
		// The table holds triples (low, high, base) with the triple count at index 24, so at most
		// 8 triples fit before it.
		for (int i = 0; i < data[24]; i++) {
			int p = i * 3;
			if (c >= data[p] && c <= data[p + 1]) {
				return i;
			}
		}
		return -1;
	}

	private static final int charGlyph(int fontIndex, char c) {
		int range;
		if ((range = findCharRange(null, c)) >= 0) {
			return ((byte[]) null)[((short[]) null)[range * 3 + 2] + c - ((short[]) null)[range * 3]];
		}
		return -1;
	}
	
	private static int loadPhase;
	private static int scrollOffset;
	private static String currentMessage;

	/** 切换到下一个字体，并收集该字体可显示的字符 */
	private static void advancePage() {
		loadPhase++;
		scrollOffset = 0;
		// Cycles loadPhase through fonts 0 to 2. Moving past 2 resets it to -1 and clears the
		// message, so the next call starts again at font 0.
		if (loadPhase >= 3) {
			loadPhase = -1;
			currentMessage = null;
			requestRedraw(true);
		} else {
			boolean flag = true;
			if (fontData[loadPhase][0] == 0x01 && getImage(readOffset(fontData[loadPhase]), 0) != null
					&& getImage(readLength(fontData[loadPhase]), 0) != null) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < ((short[]) null)[24]; i++) {
					for (int j = ((short[]) null)[i * 3]; j <= ((short[]) null)[i * 3 + 1]; j++) {
						int n;
						if ((n = charGlyph(loadPhase, (char) j)) != -1 && n != -2) {
							buffer.append((char) j);
						}
					}
				}
				currentMessage = buffer.toString();
				flag = false;
			}
			// Fonts that are not type 1 or lack either image are skipped by recursing to the next
			// font.
			if (flag)
				advancePage();
		}
	}

	/** 数字键输入序列，用于调试码检测 */
	private static int lastKey;

	static final int nextCharacter() {
		return detectDeviceType(false);
	}

	private static long elapsedTicks;
	
	private static long elapsedTime;


	/** 按键状态位图数组，标识当前按键的按下状态，每一位对应对应按键代码 */
	private static byte[] keyPressedBits;

	private static byte[] keyDownFlags;

	private static byte[] keyHeld;

	private static boolean isKeyPressedBit(int keyCode) {
		// Codes -127 to 127 map onto 32 bytes of bits. Negative codes land in the upper half: -6
		// becomes 250, which is byte 31, bit 2.
		return (keyCode >= -127 && keyCode <= 127)
				&& (keyPressedBits[(keyCode & 0xFF) >> 3] & (1 << (keyCode & 7))) != 0;
	}
	
	private static boolean isKeyDown(int action) {
		long mask = 1L << action;
		return (elapsedTicks & mask) > 0L;
	}
	
	private static void clearKeyBits() {
		// Clears all 32 bytes, so keyPressedBits must have at least 32.
		int i = 32;
		while (--i >= 0) {
			keyPressedBits[i] = 0;
		}
	}
	
	/** 上一次按键按下的时间戳 */
	private static int cameraX2;

	/** 上一次按键松开的时间戳 */
	private static int cameraY3;

	private static int idleCount;

	private static int idleLimit;

	private static byte[] levelBytes;

	private static String playerName;

	private static int languageIndex;

	private static char pendingChar;

	private static int optionIndex;

	private static int optionTop;

	private static int optionCount;

	private static int gameSetting;

	private static final GameClock clock;

	private static int mode;

	private static int cursorIndex;

	private static boolean demoMode;

	/** 根据按下与松开的时间返回带符号的按下时间戳 */
	static final int pressedTimestamp(int keyCode, int arg) {
		int currentTime = clock.getElapsed();
		if (keyCode == cameraX2) {
			// The result is negative if the key was released after the last press or was pressed
			// less than 800 ms ago.
			if (cameraX2 < cameraY3 || currentTime - cameraX2 < 800) {
				return -cameraX2;
			}
			return cameraX2;
		}
		return cameraX2;
	}


	/** 处理按键按下，包括数字键输入的调试码 */
	static final void onKeyPressed(int keyCode) {
		synchronized (lock) {
			if (keyCode == 0) {
				return;
			}
			cameraX2 = clock.getElapsed();
			if (keyCode >= -127 && keyCode <= 127) {
				// 键码范围在-127到127之间，按位记录按下状态
				int byteIndex = (keyCode & 0xFF) >> 3; // 计算字节数组索引
				int bitIndex = keyCode & 7; // 计算位索引
				keyPressedBits[byteIndex] |= (1 << bitIndex); // 设置按下位
				// A new press clears the held bit so the earlier release state does not carry
				// over.
				keyHeld[byteIndex] &= ~(1 << bitIndex); // 清除长按位
			}
			boolean handled;
			
			// While paused, every key is consumed and only the left soft key (-6) resumes.
			if (isPaused()) {
				if (keyCode == -6) {
					// 左软键恢复游戏
					pauseGame(false);
				}
				handled = true;
			}
			
			else if (keyCode == -6) {
				handled = fireKey(0) || fireKey(5);
			}
			
			else if (keyCode == -7) {
				handled = fireKey(1) || fireKey(3);
			}
			
			else if (keyCode == -11) {
				handled = fireKey(3);
			}
			
			else {
				handled = false;
			}
			
			if (handled) {
				return;
			}

			int action = mapGameAction(keyCode);
			// Canvas.FIRE (8) from getGameAction is dropped. Only keys that isFloorOrTarget
			// accepts become action 8.
			if (action == 8) {
				action = 0;
			}
			
			if (isFloorOrTarget(keyCode)) {
				action = 8;
			}
			
			// Action 0 means no game action, and bit 0 is never set.
			if (action != 0) {
				elapsedTicks |= 1L << action;
				elapsedTime &= ~(1L << action);
			}

			// '*' empties the code buffer and '#' submits it. Digits are packed as 4-bit nibbles,
			// so 1 then 2 gives 0x12 = 18. Only the last 8 digits fit.
			if (keyCode == '*') {
				lastKey = 0;
			} else if (keyCode == '#') {
				int openedLevel = lastKey;

				if (debugMode) {
					openedLevel = 9831;
				}
				if (debugMode) {
					boolean matched = true;
					int currentMode = mode;
					cheats: switch (openedLevel) {
					case 8802:
					case 16998:
					case 30761:
						break;

					case 9830:
						cheatLevel = 4;
						break;

					case 9831:
						if (currentMode == 22) {
							resetGame();
						}
						break;

					case 13155:
						hasSound = false;
						dirty = false;
						break;

					case 13158:
						hasSound = true;
						dirty = true;
						break;

					case 13410:
						if (!demoMode && currentMode == 22) {
							nextScore = -268435457;
							bestScore = slotCount - 1 == 14 ? flagMask - 1 : missionCounts[15] - 1;
							previousScore = bestScore - 1;
							cursorIndex = 68;
						}
						break;

					case 14118:
						hasVibrate = !hasVibrate;
						break;

					case 18022:
						hasSound = true;
						break;

					case 18230:
						if (currentMode == 22) {
							unlockItem(3);
							unlockItem(1);
						}
						break;

					case 25463:
						if (currentMode == 22) {
							activeFlag = false;
							cursorIndex = 72;
						}
						break;

					case 26166:
						fastMode = false;
						break;

					case 26232:
						hasSound = false;
						break;

					case 26679:
						if (currentMode == 22) {
							resetLevel(1);
						}
						break;

					case 29219:
						if (currentMode == 22) {
							while (!hasSound && levelData3[currentSlot] > 1) {
								setFocus(ampA[currentSlot]);
							}
						}
						break;

					case 29300:
						cheatLevel = -1;
						break;

					case 29494:
						fastMode = true;
						break;

					case 29495:
						if (currentMode == 22) {
							loadLevel(bestScore);
							markDirty(true);
						}
						break;

					case 29538:
						if (currentMode == 22) {
							freeChain(currentSlot);
						}
						break;

					case 29539:
						if (currentMode == 22) {
							int slot = 16;
							do {
								if (--slot < 0) {
									break cheats;
								}
							} while (boxFlags[slot] != 2);
							freeChain(slot);
						}
						break;

					case 29542:
						for (int slot = 15; slot >= 0; slot--) {
							if (boxFlags[slot] != -128 && instrumentB[slot] != 0) {
								if (boxFlags[slot] == 1) {
									clearSlotEntry(slot);
								} else {
									while (levelData3[slot] > 0) {
										setFocus(ampA[slot]);
									}
								}
							}
						}
						cooldown = 0;
						break;

					case 29560:
						if (currentMode == 22) {
							cursorIndex = 68;
						}
						break;

					case 30342:
						hasPointerInput = !hasPointerInput;
						break;

					case 30502:
						hasTouch = !hasTouch;
						break;

					case 34404:
						if (!demoMode) {
							nextScore = -268435457;
						}
						break;

					case 34662:
						cheatLevel = 0;
						break;

					default:
						matched = false;
						break;
					}
					// The low byte is read as two decimal digits and turned into a 0-based index.
					// For example, 0x12 gives 1*10+2-1 = 11.
					if (!demoMode && openedLevel >= 489217 && openedLevel <= 489237 && currentMode == 22) {
						openedLevel &= 0xFF;
						byte level = (byte) (openedLevel / 16 * 10 + openedLevel % 16 - 1);
						bestScore = missionCounts[level];
						cursorIndex = 68;
						matched = true;
					}
					// hasKeyInput stays set once any code has matched.
					hasKeyInput |= matched;
				}

				if (lastKey == 2168) {
					if (dataBuffer == null) {
						dataBuffer = new byte[2048];
					} else {
						dataBuffer = null;
					}
					frameCounter = clock.getElapsed();
					requestRedraw(true);
				} else if (lastKey == 1927 && playerName != null) {
					buildReport();
				} else if (lastKey == 872) {
					advancePage();
				} else if (lastKey == 13954) {
					scrollOffset++;
				} else if (lastKey == 13960) {
					scrollOffset--;
				}
				// After '#', the buffer holds all ones. Eight digits, or a '*' first, are needed
				// before it can match a code again.
				lastKey = -1;
			} else if (keyCode >= 48 && keyCode <= 57) {
				lastKey <<= 4;
				lastKey |= keyCode - 48;
			}

			// While hasPending is true, presses update key state but are not dispatched.
			if (hasPending()) {
				return;
			}
			if (action != 0) {
				if ((action == 8 && tryOpen(5)) || (action == 0 && tryOpen(4)) || dispatchAction(-action)) {
					return;
				}
			}
			// Presses not handled above fall through to dispatchAction(67).
			dispatchAction(67);
		}
	}

	/** 处理按键松开 */
	static final void onKeyReleased(int keyCode) {
		synchronized (lock) {
			if (keyCode == 0) {
				return;
			}
			// The release time is compared with the press time in pressedTimestamp.
			cameraY3 = clock.getElapsed();
			if (keyCode >= -127 && keyCode <= 127) {
				int byteIndex = (keyCode & 0xFF) >> 3;
				int bitIndex = keyCode & 7;
				if ((keyDownFlags[byteIndex] & bitIndex) != 0) {
					keyHeld[byteIndex] |= (1 << bitIndex);
				} else {
					keyPressedBits[byteIndex] &= ~(1 << bitIndex);
				}
			}
			int action = mapGameAction(keyCode);
			if (action == 8) {
				action = 0;
			}
			if (isFloorOrTarget(keyCode)) {
				action = 8;
			}
			if (action != 0) {
				if ((0L & 1L << action) != 0L) {
					elapsedTime |= 1L << action;
				} else {
					elapsedTicks &= ~(1L << action);
				}
			}
		}
	}

	/** 将键码转换为游戏动作，软键和清除键使用固定值 */
	private static int mapGameAction(int keyCode) {
		// Key 0 maps to 8, which callers turn back into 0. The soft keys give 0 and -11 gives 13.
		// Any other code needs currentScreen to be a Canvas.
		if (keyCode == 0) {
			return 8;
		}
		if (keyCode == -6) {
			return 0;
		}
		if (keyCode == -7) {
			return 0;
		}
		if (keyCode == -11) {
			return 13;
		}
		return ((Canvas) currentScreen).getGameAction(keyCode);
	}

	/** 从记录存储中读取指定名称的存档，读取失败时重新初始化该记录 */
	private static void loadRecord(String name) {
		// The store name is "swcw" plus name, so the "swcwgf" branch reads the store "swcwswcwgf".
		String storeName = new StringBuffer().append("swcw").append(name).toString();
		try {
			RecordStore store;
			// openRecordStore with false throws when the store is missing. That case, and a record
			// that does not fit levelData, reach the catch, which re-initialises the record.
			if ((store = RecordStore.openRecordStore(storeName, false)) == null) {
				initRecord(name);
				return;
			}
			if (store.getNumRecords() == 0) {
				initRecord(name);
				return;
			}
			store.getRecord(1, levelData, 0);
			byte[] data = levelData;
			if (name.equals("la")) {
				languageIndex = data[0];
			} else if (name.equals("gd")) {
				byte value = data[0];
				// Channel 1 is toggled only when the value crosses between zero and non-zero. Two
				// non-zero values just mark it active and store the new value.
				if (channelState[1] != value) {
					int old = channelState[1];
					if (value == 0 && old != 0) {
						toggleChannel(false, 1);
						channelState[1] = value;
					} else if (value != 0 && old == 0) {
						dirOffsets[1] = value;
						toggleChannel(true, 1);
					} else {
						activeFlags[1] = true;
						channelState[1] = value;
					}
				}
				lastAxis = (byte) channelState[1];
				gameSetting = data[1];
				colorIndex = (byte) gameSetting;
			} else if (name.equals("swcwgf")) {
				// Layout is 2 flag bytes, 1 score byte, a 4-byte int, one 4-byte int per slot,
				// then a 4-byte state. For example, 15 slots use 71 bytes.
				int pos = 0;
				hasKeyInput = data[pos++] == 1;
				messageVisible = data[pos++] == 1;
				bestScore = data[pos++];
				nextScore = readInt(data, pos);
				pos += 4;
				int n = slotCount;
				while (--n >= 0) {
					enemyCounts[n] = readInt(data, pos);
					pos += 4;
				}
				int value = readInt(data, pos);
				pos += 4;
				applySavedState(value);
				cmdIndex = value;
			}
			store.closeRecordStore();
		} catch (Exception e) {
			initRecord(name);
		}
	}

	private static byte lastAxis;
	
	private static byte flagMask;
	
	private static byte slotCount;
	
	private static byte[] missionCounts;
	
	private static int currentSlot;
	
	private static int cooldown;
	
	private static byte[] boxFlags;
	
	private static byte[] instrumentB;
	
	private static byte[] levelData3;
	
	private static int[] ampA;
	
	/** 调试模式开关 */
	static boolean debugMode;
	
	/** 记录是否输入过有效的调试码 */
	private static boolean hasKeyInput;

	private static boolean hasPointerInput;
	
	private static boolean hasTouch;
	
	private static boolean fastMode;
	
	private static boolean hasSound;
	
	private static boolean dirty;
	
	/** 由调试码设置的级别值 */
	static byte cheatLevel;
	
	private static boolean hasVibrate;
	
	private static boolean activeFlag;
	
	private static int shakeX;

	private static byte colorIndex;
	
	private static int[] enemyCounts;

	private static int cmdIndex;

	private static boolean messageVisible;

	private static int bestScore;

	private static int nextScore;

	private static int previousScore;

	private static int labelChars;

}
