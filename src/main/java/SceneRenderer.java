import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Software raycasting renderer for the maze view, together with the level state it draws.
 */
class SceneRenderer
{

	/** Cell size in world units. */
	public static int tileSize = 64;
	/** Offset added to texture positions before wrapping them to the tile size. */
	public static int wrapBase = 672;
	/** Random source used by wandering units. */
	public static Random rng = new Random();
	/** Pixel data of /h.png (57x25), loaded on 160 pixel wide screens. */
	public static int[] triggerPixels = new int[57 * 25];

	/** Wall data of the current view window. */
	public int[] [] cellData = new int[7][6];
	/** Wall data of the whole map. */
	public int[] [] tileInfo = new int[32][32];
	/** Door numbers of the current view window. */
	public byte[] [] cellDoor = new byte[7][6];
	/** Door numbers of the whole map (1-based, 0 = none). */
	public byte[] [] tileDoor = new byte[32][32];
	/** Unit (low nibble) and trigger (high nibble) numbers of the current view window. */
	public byte[] [] cellOwner = new byte[7][6];
	/** Unit (low nibble) and trigger (high nibble) numbers of the whole map. */
	public byte[] [] tileOwner = new byte[32][32];
	/** Item/corpse flags of the current view window. */
	public byte[] [] cellFlags = new byte[7][6];
	/** Item (1), corpse (2) and seen (4) flags of the whole map. */
	public byte[] [] tileFlags = new byte[32][32];
	/** Number of doors found in the map. */
	public byte doorCount;
	/** Per door: orientation (0 or 3). */
	public byte[] doorAxis = new byte[32];
	/** Per door: open/close state and animation step. */
	public byte[] doorState = new byte[32];
	/** Per door: switch rank sum that unlocks it. */
	public byte[] doorLock = new byte[32];
	/** Texture offsets for the door animation steps. */
	public int[] doorSteps = {
		7 << 3, 6 << 3, 5 << 3, 4 << 3, 3 << 3, 2 << 3, 1 << 3, 0,
		0, 0, 0, 0, 0, 0, 0, 0
	};
	/** Per unit: facing direction. */
	public byte[] facing = new byte[16];
	/** Per unit: state (0 = dead, 1 = wandering, 2 = chasing). */
	public byte[] unitState = new byte[16];
	/** Per unit: tile X position. */
	public byte[] posX = new byte[16];
	/** Per unit: tile Y position. */
	public byte[] posY = new byte[16];
	/** Per unit: current hit points. */
	public byte[] hitPoints = new byte[16];
	/** Per unit: wait counter after an attack. */
	public byte[] cooldown = new byte[16];
	/** Per unit: item dropped when killed (-1 = none). */
	public byte[] dropIndex = new byte[16];
	/** Per-level unit settings read from the level file. */
	public byte unitsPerTick;
	public byte unitHitPoints;
	public byte attackPause;
	public byte attackDamage;
	/** Per wall fixture: kind. */
	public byte[] kindOf = new byte[16];
	/** Per wall fixture: item held in it. */
	public byte[] carried = new byte[16];
	/** Per wall fixture: tile X position. */
	public byte[] fixtureX = new byte[16];
	/** Per wall fixture: tile Y position. */
	public byte[] fixtureY = new byte[16];
	/** Per wall fixture: 0 when mounted on a horizontal wall, else on a vertical one. */
	public byte[] wallSide = new byte[16];
	/** Per wall fixture: door (1-based) it opens. */
	public byte[] fixtureDoor = new byte[16];
	/** Per wall fixture: group id, or tile X of the wall it toggles. */
	public byte[] groupId = new byte[16];
	/** Per wall fixture: tile Y of the wall it toggles. */
	public byte[] linkPos = new byte[16];
	/** Per wall fixture: rank added to its group's sum when filled. */
	public byte[] rankOf = new byte[16];

	/**
	 * Sprite parameter presets, 4 values per fixture kind; the second set is used on 160 pixel wide screens.
	 */
	public int[] spriteParams = {
		0x08, -24, 0x10, 0x00,
		0x08, -8, 0x10, 0x00,
		0x08, 0x08, 0x10, 0x00,
		0x08, 0x18, 0x10, 0x00,
		22, -11, 46, 0x10,
		5, -4, 0x08, 0x10,
		15, 13, 0x08, 0x10,
		22, -11, 46, 0x10
	};
	public int[] spriteParamsAlt = {
		0x10, -48, 0x10, 0x00,
		0x10, -16, 0x10, 0x00,
		0x10, 0x10, 0x10, 0x00,
		0x10, 0x30, 0x10, 0x00,
		22, -11, 46, 0x10,
		10, -6, 0x08, 0x10,
		30, 26, 0x08, 0x10,
		22, -11, 46, 0x10
	};

	/** Floor trigger table: kind, target door or tile X, tile Y for each of 16 entries. */
	public byte[] triggerKind = new byte[16];
	public byte[] triggerSlot = new byte[16];
	public byte[] triggerPos = new byte[16];

	/** Item kind/X/Y for 48 item slots. */
	public byte[] itemKind = new byte[48];
	public byte[] itemX = new byte[48];
	public byte[] itemY = new byte[48];

	/** Message spots: count, reached flags and positions (up to 5). */
	public byte triggerCount = 0;
	public byte[] triggerFired = new byte[5];
	public byte[] triggerX = new byte[5];
	public byte[] triggerY = new byte[5];

	public byte[] armourTable = { 3, (byte) 0xFF, 3, 1, 4, 0, 0, 0 };
	public byte[] gearTable = { 4, (byte) 0xFE, 6, 1, 8, 0, 12, 0 };
	public byte[] ringTable = { 5, 5, 0, 6, 0, 0, 0, 6, 0, 0, 0, 4 };

	/** First unit handled by the next {@link #tickUnits} call. */
	public byte nextUnit;

	/** Remaining ticks of the six potion effects. */
	public byte[] effectTimers = new byte[6];

	/** Raw map bytes loaded from level file (32x32 grid). */
	public byte[] levelBytes = new byte[32 * 32];
	/** Texture column remap tables for unit sprites (-1 = transparent column). */
	public byte[] topMask = new byte[0x40];
	public byte[] sideMaskA = new byte[0x40];
	public byte[] sideMaskB = new byte[0x40];

	/** Mirrored texture column remap tables. */
	public byte[] rowMap = new byte[0x40];
	public byte[] colMap = new byte[0x40];

	/** Per-column span data: {top, bottom, texture column, texture, shade}. */
	public short[] [] columnSpans;
	/** Projected half height for each depth. */
	public short[] halfHeight;
	/** Size of the shade lookup table. */
	public int lutSize = 0;
	/** Texture row lookup: rowLut[span][pixel] -> texture row (0..63). */
	public byte[] [] rowLut;

	/** Screen origin and dimensions of the viewport. */
	public int originX, originY, screenWidth, screenHeight;
	/** Total pixel count (screenWidth * screenHeight). */
	public int pixelCount;
	/** Render target: RGB pixel buffer. */
	public int[] framePixels;
	/** Floor/ceiling strip pixels. */
	public int[] sceneStrip;
	/** Palette: [0] = base colors (64 entries), [1..15] = darker variants. */
	public int[] [] palette;
	/** Number of distinct colors registered in palette[0]. */
	public short paletteSize = 0;
	/** Textures as palette indices: paletteIndex[texture][pixel]. */
	public byte[] [] paletteIndex;
	/** Selects the alternate unit texture tables in {@link #drawObjects}. */
	public boolean flipped;

	/**
	 * Creates a new SceneRenderer with the specified dimensions and origin offset.
	 * 
	 * @param width       scene width in pixels
	 * @param height      scene height in pixels
	 * @param originX     viewport X offset on the target canvas
	 * @param originY     viewport Y offset on the target canvas
	 */
	SceneRenderer(int width, int height, int originX, int originY) {
		this.originX = originX;
		this.originY = originY;
		screenWidth = width;
		screenHeight = height;
		pixelCount = width * height;
		for (byte i = 0; i < 64; i += 1) {
			topMask [i] = i >= 16 && i <= 47 ? (byte) (16 + i) : (byte) -1;
			sideMaskA [i] = i >= 16 && i <= 47 ? (byte) (79 - i) : (byte) -1;
			sideMaskB [i] = i >= 16 && i <= 47 ? (byte) (-16 + i) : (byte) -1;
			rowMap [i] = i < 32 ? i : (byte) (63 - i);
			colMap [i] = i < 32 ? (byte) (32 + i) : (byte) (95 - i);
		}

		loadStrips();
		flipped = false;
		if (spriteParams [0] != 8 || screenWidth != 160) {
			return;
		}
		for (byte i = 0; i < spriteParams.length; i += 1) {
			spriteParams [i] = spriteParamsAlt [i];
		}
	}

	/**
	 * Allocates the frame buffer and lookup tables; called once after constructor.
	 */
	void allocate() {
		framePixels = new int[pixelCount];
		columnSpans = new short[screenWidth][5];
		halfHeight = new short[5 * tileSize + 1];
		for (int depth = tileSize * (tileSize >> 1) / (screenWidth >> 1); depth < 5 * tileSize; depth += 1) {
			halfHeight [depth] = (short) ((tileSize * tileSize) / depth >> 1);
			if (halfHeight [depth] > lutSize) {
				lutSize = halfHeight [depth];
			}
		}

		lutSize *= 2;
		rowLut = new byte[lutSize][lutSize];
		for (int span = 0; span < lutSize; span += 1) {
			for (int pixel = 0; pixel < span; pixel += 1) {
				rowLut [span][pixel] = (byte) ((64 * pixel) / span);
			}
		}
	}

	/**
	 * Loads a level file and resets the per-level state.
	 * 
	 * @param levelNumber  level index
	 */
	void loadLevel(byte levelNumber) {
		clearFrame();
		try {
			readLevelFile(levelNumber);
		} catch (Exception ignored) {

		}
		nextUnit = 0;
		for (int i = 0; i < effectTimers.length; i += 1) {
			effectTimers [i] = 0;
		}

	}

	/**
	 * Allocates palette rows and texture index arrays.
	 */
	void allocateBuffers() {
		palette = new int[16][64];
		paletteIndex = new byte[4][64 * 64];
	}

	private void readLevelFile(byte levelNumber) throws IOException {
		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream("/" + levelNumber + ".a"));
		for (int i = 0; i < 32 * 32; i += 1) {
			levelBytes [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			kindOf [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			carried [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			fixtureX [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			fixtureY [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			wallSide [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			fixtureDoor [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			groupId [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			linkPos [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			rankOf [i] = stream.readByte();
		}

		for (int i = 0; i < 32; i += 1) {
			doorLock [i] = stream.readByte();
		}

		for (int i = 0; i < 32; i += 1) {
			itemKind [i] = stream.readByte();
		}

		for (int i = 0; i < 32; i += 1) {
			itemX [i] = stream.readByte();
		}

		for (int i = 0; i < 32; i += 1) {
			itemY [i] = stream.readByte();
		}

		for (int i = 32; i < 48; i += 1) {
			itemKind [i] = 0;
			itemX [i] = 0;
			itemY [i] = 0;
		}

		for (int i = 0; i < 16; i += 1) {
			dropIndex [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			triggerKind [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			triggerSlot [i] = stream.readByte();
		}

		for (int i = 0; i < 16; i += 1) {
			triggerPos [i] = stream.readByte();
		}

		unitsPerTick = stream.readByte();
		unitHitPoints = stream.readByte();
		attackPause = stream.readByte();
		attackDamage = stream.readByte();
		GameView.playerX = stream.readByte();
		GameView.playerY = stream.readByte();
		GameView.facing = stream.readByte();
		GameView.exitX = stream.readByte();
		GameView.exitY = stream.readByte();
		for (int i = 0; i < 5; i += 1) {
			triggerX [i] = stream.readByte();
		}

		for (int i = 0; i < 5; i += 1) {
			triggerY [i] = stream.readByte();
		}

		triggerCount = stream.readByte();
		byte[] alternate = new byte[20];
		for (int i = 0; i < alternate.length; i += 1) {
			alternate [i] = stream.readByte();
		}

		// the alternate settings replace the ones above for these chapters
		if (GameView.chapter < 5 && (GameView.chapter & 1) == 0) {
			unitsPerTick = alternate [0];
			unitHitPoints = alternate [1];
			attackPause = alternate [2];
			attackDamage = alternate [3];
			GameView.playerX = alternate [4];
			GameView.playerY = alternate [5];
			GameView.facing = alternate [6];
			GameView.exitX = alternate [7];
			GameView.exitY = alternate [8];
			for (int i = 0; i < 5; i += 1) {
				triggerX [i] = alternate [9 + i];
			}

			for (int i = 0; i < 5; i += 1) {
				triggerY [i] = alternate [14 + i];
			}

			triggerCount = alternate [19];
		}

		stream.close();
	}

	/**
	 * Builds the tile maps from the level bytes.
	 * 
	 * @param keepState  true to keep door, unit and message states, false when entering a new level
	 */
	void setupTiles(boolean keepState) {
		doorCount = 0;
		int units = 0;
		byte trigger = 1;
		if (!keepState) {
			for (int i = 0; i < 32; i += 1) {
				doorState [i] = 8;
			}

		}

		if (!keepState) {
			for (int i = 0; i < 5; i += 1) {
				triggerFired [i] = 0;
			}

		}

		for (int y = 0; y < 32; y += 1) {
			for (int x = 0; x < 32; x += 1) {
				tileInfo [x][y] = 0;
				if (y == 0 && (levelBytes [(y << 5) + x] & 0x7) != 0) {
					tileInfo [x][y] = (levelBytes [(y << 5) + x] & 0x7) << 4;
				} else if (y > 0 && (levelBytes [(y << 5) + x] & 0x7) != 0
						&& (levelBytes [(y - 1 << 5) + x] & 0x7) == 0) {
					tileInfo [x][y] = (levelBytes [(y << 5) + x] & 0x7) << 4;
				} else if (y > 0 && (levelBytes [(y << 5) + x] & 0x7) == 0
						&& (levelBytes [(y - 1 << 5) + x] & 0x7) != 0) {
					tileInfo [x][y] = (levelBytes [(y - 1 << 5) + x] & 0x7) << 4;
				}

				if (x == 0 && (levelBytes [(y << 5) + x] & 0x7) != 0) {
					tileInfo [x][y] += levelBytes [(y << 5) + x] & 0x7;
				} else if (x > 0 && (levelBytes [(y << 5) + x] & 0x7) != 0
						&& (levelBytes [(y << 5) + x - 1] & 0x7) == 0) {
					tileInfo [x][y] += levelBytes [(y << 5) + x] & 0x7;
				} else if (x > 0 && (levelBytes [(y << 5) + x] & 0x7) == 0
						&& (levelBytes [(y << 5) + x - 1] & 0x7) != 0) {
					tileInfo [x][y] += levelBytes [(y << 5) + x - 1] & 0x7;
				}

				tileDoor [x][y] = (byte) ((levelBytes [(y << 5) + x] >> 4) & 0x3);
				if (tileDoor [x][y] != 0) {
				    	doorAxis [doorCount] = 
				    		(byte) ((y > 0 && (levelBytes
						[(y - 1 << 5) + x] & 0x7) != 0 && (levelBytes [(y + 1 << 5) + x] & 0x7) != 0) ? 
						0 : 3);
					doorCount += 1;
					tileDoor [x][y] = 
						(byte) doorCount;
				}

				if (!keepState) {
					tileOwner [x][y] = (byte) ((levelBytes [(y << 5) + x] >> 6) & 0x1);
					if (tileOwner [x][y] != 0) {
						posX [units] = 
							(byte) x;
						posY [units] = 
							(byte) y;
						hitPoints [units] = unitHitPoints;
						unitState [units] = 1;
						units += 1;
						tileOwner [x][y] = (byte) units;
					}

				}

				if ((levelBytes [(y << 5) + x] & 0x80) != 0) {
					tileOwner [x][y] += (byte) (trigger << 4);
					if ((triggerKind [trigger - 1] == 0 || triggerKind [trigger - 1] == 1)
							&& !keepState) {
						doorState [triggerSlot [trigger - 1]] = 9;
					}

					++trigger;
				}

			}

		}

		for (int i = 0; i < 16; i += 1) {
			if (kindOf [i] != 0) {
				if (wallSide [i] == 0) {
					tileInfo [fixtureX [i]][fixtureY [i]] += i + 1 << 12;
				} else {
					tileInfo [fixtureX [i]][fixtureY [i]] += i + 1 << 8;
				}

			}

			if (fixtureDoor [i] != 0 && !keepState) {
				doorState [fixtureDoor [i] - 1] = 9;
			}

			if (kindOf [i] == 7) {
				if (wallSide [i] == 0) {
					tileInfo [fixtureX [i]][fixtureY [i]] |= 16;
				} else {
					tileInfo [fixtureX [i]][fixtureY [i]] |= 1;
				}

			}

		}

		for (int i = 0; i < 32; i += 1) {
			if (doorLock [i] != 0 && !keepState) {
				doorState [i] = 9;
			}

		}

		for (int i = 0; i < 32 + 16; i += 1) {
			if (itemKind [i] != 0 && itemX [i] < 32 && itemY [i] < 32) {
				tileFlags [itemX [i]][itemY [i]] |= 1;
			}

		}

	}

	/**
	 * Clears frame buffer to black.
	 */
	void clearFrame() {
		for (int i = 0; i < pixelCount; i += 1) {
			framePixels [i] = 0;
		}

	}

	/**
	 * Blits frame buffer onto the Graphics context at (originX, originY).
	 * 
	 * @param graphics  target LCDUI graphics context
	 */
	void drawFrame(Graphics graphics) {
		graphics.drawRGB(framePixels, 0, screenWidth, originX, originY, screenWidth, screenHeight, false);
	}

	/**
	 * Loads the floor strip image and, on 160 pixel wide screens, the /h.png sprites.
	 */
	void loadStrips() {
		int sourceWidth = 120;
		if (screenHeight == 80) {
			sceneStrip = new int[screenWidth * 30];
			DHMidlet.loadImage("/f.png");
		}

		Image source;
		if (screenHeight == 144) {
			sceneStrip = new int[screenWidth * 54];
			source = DHMidlet.loadImage("/f2.png");
			sourceWidth = 160;
		} else {
			sceneStrip = new int[screenWidth * 26];
			source = DHMidlet.loadImage("/f.png");
		}

		Image strip = Image.createImage(screenWidth, sceneStrip.length / screenWidth);
		Graphics stripGraphics = strip.getGraphics();
		stripGraphics.setClip(0, 0, screenWidth, screenHeight);
		stripGraphics.drawImage(source, -((sourceWidth - screenWidth) >> 1), 0, 20);
		strip.getRGB(sceneStrip, 0, screenWidth, 0, 0, screenWidth, sceneStrip.length / screenWidth);
		if (screenWidth == 160) {
			Image sprites = DHMidlet.loadImage("/h.png");
			Image spriteImage = Image.createImage(57, 25);
			Graphics spriteGraphics = spriteImage.getGraphics();
			spriteGraphics.setClip(0, 0, 57, 25);
			spriteGraphics.drawImage(sprites, 0, 0, 20);
			spriteImage.getRGB(triggerPixels, 0, 57, 0, 0, 57, 25);
		}

	}

	/**
	 * Copies the strip to the bottom of the frame and, mirrored, to the top, clears the middle
	 * and draws the floor trigger sprites.
	 */
	void composeFrame() {
		int stripRows = sceneStrip.length / screenWidth;
		int bottom = (screenHeight - stripRows) * screenWidth;
		int mirror = sceneStrip.length;
		for (int i = 0; i < sceneStrip.length; i += 1) {
			framePixels [bottom++] = sceneStrip [i];
			framePixels [i] = sceneStrip [--mirror];
		}

		for (int i = sceneStrip.length; i < (screenHeight - stripRows) * screenWidth; i += 1) {
			framePixels [i] = 0;
		}

		if (screenWidth == 160) {
			drawLargeSprites();
		} else {
			drawSmallSprites();
		}

	}

	private void drawSmallSprites() {
		long depth = tileSize + (tileSize >> 1);
		for (int row = 1; row <= 2; row += 1) {
			long side = -tileSize * 3;
			for (int col = 0; col < 7; col += 1) {
				if ((byte) ((cellOwner [col][4 - row] & ~0xF) >> 4) != 0) {
					long offsetY = (32L << 14) / depth * tileSize >> 14;
					long offsetX = (side << 14) / depth * tileSize >> 14;
					if (row == 1) {
						long left = offsetX + ((screenWidth >> 1) - 16);
						long top = offsetY + ((screenHeight >> 1) - 5);
						int pixel = (int) (top * screenWidth);
						int texel = 52;
						for (int y = (int) top; y < top + 11L; y += 1) {
							for (int x = (int) left; x < left + 32L; x += 1) {
								if (x >= 0 && x < screenWidth) {
									byte color = paletteIndex [0][texel];
									if (color > 0) {
										framePixels [pixel + x] = palette [0][color];
									}

								}

								texel += 64;
							}

							texel -= 64 * 32 - 1;
							pixel += screenWidth;
						}

					} else {
						long left = offsetX + ((screenWidth >> 1) - 10);
						long top = offsetY + ((screenHeight >> 1) - 2);
						int pixel = (int) (top * screenWidth);
						int texel = 2235;
						for (int y = (int) top; y < top + 5L; y += 1) {
							for (int x = (int) left; x < left + 22L; x += 1) {
								if (x >= 0 && x < screenWidth) {
									byte color = paletteIndex [0][texel];
									if (color > 0) {
										framePixels [pixel + x] = palette [0][color];
									}

								}

								texel += 64;
							}

							texel -= 64 * 22 - 1;
							pixel += screenWidth;
						}

					}

				}

				side += tileSize;
			}

			depth += tileSize;
		}

	}

	private void drawLargeSprites() {
		long depth = tileSize + (tileSize >> 1);
		for (int row = 1; row <= 2; row += 1) {
			long side = -tileSize * 3;
			for (int col = 0; col < 7; col += 1) {
				if ((byte) ((cellOwner [col][4 - row] & ~0xF) >> 4) != 0) {
					long offsetY = (64L << 14) / depth * tileSize >> 14;
					long offsetX = (side << 14) / depth * tileSize >> 14;
					if (row == 1) {
						long left = offsetX + ((screenWidth >> 1) - 28);
						long top = offsetY + ((screenHeight >> 1) - 6);
						int pixel = (int) (top * screenWidth);
						int texel = 0;
						for (int y = (int) top; y < top + 14L; y += 1) {
							for (int x = (int) left; x < left + 57L; x += 1) {
								if (x >= 0 && x < screenWidth) {
									int color = triggerPixels [texel];
									if (color != -1) {
										framePixels [pixel + x] = color;
									}

								}

								++texel;
							}

							pixel += screenWidth;
						}

					} else {
						long left = offsetX + ((screenWidth >> 1) - 16);
						long top = offsetY + ((screenHeight >> 1) - 5);
						int pixel = (int) (top * screenWidth);
						int texel = 798;
						for (int y = (int) top; y < top + 11L; y += 1) {
							for (int x = (int) left; x < left + 32L; x += 1) {
								if (x >= 0 && x < screenWidth) {
									int color = triggerPixels [texel];
									if (color != -1) {
										framePixels [pixel + x] = color;
									}

								}

								++texel;
							}

							texel += 32 - 7;
							pixel += screenWidth;
						}

					}

				}

				side += tileSize;
			}

			depth += tileSize;
		}

	}

	/**
	 * Copies the map cells in front of the viewer into the view window.
	 * 
	 * @param direction  viewing direction (0=N, 1=E, 2=S, 3=W)
	 * @param midX       viewer map X
	 * @param midY       viewer map Y
	 */
	public void loadView(int direction, int midX, int midY) {
		for (int row = 0; row <= 4; row += 1) {
			for (int col = 0; col < 7; col += 1) {
				cellData [col][row] = 0;
				cellDoor [col][row] = 0;
				cellOwner [col][row] = 0;
				cellFlags [col][row] = 0;
			}

		}

		switch (direction) {
		case 0: {
			int mapX = midX - 3;
			int mapY = midY - 4;
			for (int row = 0; row <= 4; row += 1) {
				for (int col = 0; col < 7; col += 1) {
					if (mapX + col >= 0 && mapX + col < 32 && mapY >= 0 && mapY < 32) {
						cellData [col][row] = tileInfo [mapX + col][mapY];
						cellDoor [col][row] = tileDoor [mapX + col][mapY];
						cellOwner [col][row] = tileOwner [mapX + col][mapY];
						cellFlags [col][row] = tileFlags [mapX + col][mapY];
					}

				}

				++mapY;
			}

			break;
		}
		case 1: {
			int mapX = midX + 4;
			int mapY = midY - 3;
			for (int row = 0; row <= 4; row += 1) {
				for (int col = 0; col < 7; col += 1) {
					if (mapY + col >= 0 && mapY + col < 32 && mapX >= 0 && mapX < 32) {
						cellData [col][row] = (tileInfo [mapX][mapY + col] & 0xf0f0) >> 4;
						cellDoor [col][row] = tileDoor [mapX][mapY + col];
						cellOwner [col][row] = tileOwner [mapX][mapY + col];
						cellFlags [col][row] = tileFlags [mapX][mapY + col];
					}

					if (mapX + 1 >= 0 && mapX + 1 < 32 && mapY + col >= 0 && mapY + col < 32) {
						cellData [col][row] += (tileInfo [mapX + 1][mapY + col] & 0xf0f) << 4;
					}

				}

				--mapX;
			}

			break;
		}
		case 2: {
			int mapX = midX + 3;
			int mapY = midY + 4;
			for (int row = 0; row <= 4; row += 1) {
				for (int col = 0; col < 7; col += 1) {
					if (mapX - col >= 0 && mapX - col < 32 && mapY >= 0 && mapY < 32) {
						cellData [col][row] = 0;
						cellDoor [col][row] = tileDoor [mapX - col][mapY];
						cellOwner [col][row] = tileOwner [mapX - col][mapY];
						cellFlags [col][row] = tileFlags [mapX - col][mapY];
					}

					if (mapX - (col - 1) >= 0 && mapX - (col - 1) < 32 && mapY >= 0 && mapY < 32) {
						cellData [col][row] += tileInfo [mapX - (col - 1)][mapY] & 0xf0f;
					}

					if (mapX - col >= 0 && mapX - col < 32 && mapY + 1 >= 0 && mapY + 1 < 32) {
						cellData [col][row] += tileInfo [mapX - col][mapY + 1] & 0xf0f0;
					}

				}

				--mapY;
			}

			break;
		}
		case 3: {
			int mapX = midX - 4;
			int mapY = midY + 3;
			for (int row = 0; row <= 4; row += 1) {
				for (int col = 0; col < 7; col += 1) {
					if (mapY - col >= 0 && mapY - col < 32 && mapX >= 0 && mapX < 32) {
						cellData [col][row] = (tileInfo [mapX][mapY - col] & 0xf0f) << 4;
						cellDoor [col][row] = tileDoor [mapX][mapY - col];
						cellOwner [col][row] = tileOwner [mapX][mapY - col];
						cellFlags [col][row] = tileFlags [mapX][mapY - col];
					}

					if (mapY - (col - 1) >= 0 && mapY - (col - 1) < 32 && mapX >= 0 && mapX < 32) {
						cellData [col][row] += (tileInfo [mapX][mapY - (col - 1)] & 0xf0f0) >> 4;
					}

				}

				++mapX;
			}

			break;
		}
		default:
			break;
		}

	}

	/**
	 * Core raycast: for each screen column, walk the view window until a wall is hit.
	 * Results stored in columnSpans[col] = {top, bottom, texture column, texture, shade}.
	 */
	public void computeColumns() {
		int centerY = screenHeight >> 1;
		int depthShift = tileSize == 128 ? 5 : 4;
		long maxSide = 3 * tileSize;
		long maxDepth = 4 * tileSize;
		for (long column = 0L; column < screenWidth; column += 1L) {
			columnSpans [(int) column][3] = 0;
			long slope = column == screenWidth >> 1 ? 0L : (tileSize << 14) / ((screenWidth >> 1) - column);
			long sideDist = tileSize >> 1;
			long depthDist = tileSize;
			int cellX = 3;
			int cellY = 4;
			long absSlope = slope < 0L ? -slope : slope;
			if (column <= screenWidth >> 1) {
				while (sideDist <= maxSide && depthDist <= maxDepth) {
					if (absSlope == 0L) {
						int wall = (cellData [cellX][cellY] & 0xf0) >> 4;
						if (wall != 0) {
							columnSpans [(int) column][0] = (short) (centerY - halfHeight [(int) depthDist]);
							columnSpans [(int) column][1] = (short) (centerY + halfHeight [(int) depthDist]);
							columnSpans [(int) column][2] = 31;
							columnSpans [(int) column][3] = (short) wall;
							columnSpans [(int) column][4] = (short) (depthDist >> depthShift);
							break;
						}

						depthDist += tileSize;
						--cellY;
					} else {
						long crossDepth = sideDist * absSlope >> 14;
						if (crossDepth == depthDist) {
							int sideWall = cellData [cellX][cellY] & 0xf;
							if (sideWall != 0) {
								columnSpans [(int) column][0] = (short) (centerY - halfHeight [(int) crossDepth]);
								columnSpans [(int) column][1] = (short) (centerY + halfHeight [(int) crossDepth]);
								columnSpans [(int) column][2] = rowMap [(int) ((crossDepth % tileSize << 6) / tileSize)];
								columnSpans [(int) column][3] = (short) sideWall;
								columnSpans [(int) column][4] = (short) (depthDist >> depthShift);
								break;
							}

							int frontWall = (cellData [cellX][cellY] & 0xf0) >> 4;
							if (frontWall != 0) {
								long texPos = depthDist * absSlope >> 14;
								columnSpans [(int) column][0] = (short) (centerY - halfHeight [(int) depthDist]);
								columnSpans [(int) column][1] = (short) (centerY + halfHeight [(int) depthDist]);
								columnSpans [(int) column][2] = rowMap [(int) ((((tileSize >> 1 + tileSize << 3) - texPos) % tileSize << 6) / tileSize)];
								columnSpans [(int) column][3] = (short) frontWall;
								columnSpans [(int) column][4] = (short) (depthDist >> depthShift);
								break;
							}

							if (cellY > 0) {
								int nextWall = cellData [cellX][cellY - 1] & 0xf;
								if (nextWall != 0) {
									long texPos = depthDist * absSlope >> 14;
									columnSpans [(int) column][0] = (short) (centerY - halfHeight [(int) depthDist]);
									columnSpans [(int) column][1] = (short) (centerY + halfHeight [(int) depthDist]);
									columnSpans [(int) column][2] = rowMap [(int) ((((tileSize >> 1 + tileSize << 3) - texPos) % tileSize << 6) / tileSize)];
									columnSpans [(int) column][3] = (short) nextWall;
									columnSpans [(int) column][4] = (short) (depthDist >> depthShift);
									break;
								}
							}

							sideDist += tileSize;
							depthDist += tileSize;
							--cellX;
							--cellY;
						} else if (crossDepth < depthDist) {
							int sideWall = cellData [cellX][cellY] & 0xf;
							if (sideWall != 0) {
								columnSpans [(int) column][0] = (short) (centerY - halfHeight [(int) crossDepth]);
								columnSpans [(int) column][1] = (short) (centerY + halfHeight [(int) crossDepth]);
								columnSpans [(int) column][2] = rowMap [(int) ((crossDepth % tileSize << 6) / tileSize)];
								columnSpans [(int) column][3] = (short) sideWall;
								columnSpans [(int) column][4] = (short) (crossDepth >> depthShift);
								break;
							}

							sideDist += tileSize;
							--cellX;
						} else {
							int frontWall = (cellData [cellX][cellY] & 0xf0) >> 4;
							if (frontWall != 0) {
								long texPos = (depthDist << 14) / absSlope;
								columnSpans [(int) column][0] = (short) (centerY - halfHeight [(int) depthDist]);
								columnSpans [(int) column][1] = (short) (centerY + halfHeight [(int) depthDist]);
								columnSpans [(int) column][2] = rowMap [(int) (((wrapBase - texPos) % tileSize << 6) / tileSize)];
								columnSpans [(int) column][3] = (short) frontWall;
								columnSpans [(int) column][4] = (short) (depthDist >> depthShift);
								break;
							}

							depthDist += tileSize;
							--cellY;
						}
					}

				}

			} else {
				while (sideDist <= maxSide && depthDist <= maxDepth) {
					long crossDepth = sideDist * absSlope >> 14;
					if (crossDepth == depthDist) {
						int sideWall = cellData [cellX + 1][cellY] & 0xf;
						if (sideWall != 0) {
							columnSpans [(int) column][0] = (short) (centerY - halfHeight [(int) crossDepth]);
							columnSpans [(int) column][1] = (short) (centerY + halfHeight [(int) crossDepth]);
							columnSpans [(int) column][2] = rowMap [(int) ((crossDepth % tileSize << 6) / tileSize)];
							columnSpans [(int) column][3] = (short) sideWall;
							columnSpans [(int) column][4] = (short) (crossDepth >> depthShift);
							break;
						}

						int frontWall = (cellData [cellX][cellY] & 0xf0) >> 4;
						if (frontWall != 0) {
							long texPos = (depthDist << 14) / absSlope;
							columnSpans [(int) column][0] = (short) (centerY - halfHeight [(int) depthDist]);
							columnSpans [(int) column][1] = (short) (centerY + halfHeight [(int) depthDist]);
							columnSpans [(int) column][2] = rowMap [(int) ((((tileSize >> 1) + texPos) % tileSize << 6) / tileSize)];
							columnSpans [(int) column][3] = (short) frontWall;
							columnSpans [(int) column][4] = (short) (crossDepth >> depthShift);
							break;
						}

						if (cellY > 0) {
							int nextWall = cellData [cellX + 1][cellY - 1] & 0xf;
							if (nextWall != 0) {
								long texPos = depthDist * absSlope >> 14;
								columnSpans [(int) column][0] = (short) (centerY - halfHeight [(int) depthDist]);
								columnSpans [(int) column][1] = (short) (centerY + halfHeight [(int) depthDist]);
								columnSpans [(int) column][2] = rowMap [(int) ((((tileSize >> 1 + tileSize << 3) - texPos) % tileSize << 6) / tileSize)];
								columnSpans [(int) column][3] = (short) nextWall;
								columnSpans [(int) column][4] = (short) (depthDist >> depthShift);
								break;
							}
						}

						sideDist += tileSize;
						depthDist += tileSize;
						++cellX;
						--cellY;
					} else if (crossDepth < depthDist) {
						int sideWall = cellData [cellX + 1][cellY] & 0xf;
						if (sideWall != 0) {
							columnSpans [(int) column][0] = (short) (centerY - halfHeight [(int) crossDepth]);
							columnSpans [(int) column][1] = (short) (centerY + halfHeight [(int) crossDepth]);
							columnSpans [(int) column][2] = rowMap [(int) ((crossDepth % tileSize << 6) / tileSize)];
							columnSpans [(int) column][3] = (short) sideWall;
							columnSpans [(int) column][4] = (short) (crossDepth >> depthShift);
							break;
						}

						sideDist += tileSize;
						++cellX;
					} else {
						int frontWall = (cellData [cellX][cellY] & 0xf0) >> 4;
						if (frontWall != 0) {
							long texPos = (depthDist << 14) / absSlope;
							columnSpans [(int) column][0] = (short) (centerY - halfHeight [(int) depthDist]);
							columnSpans [(int) column][1] = (short) (centerY + halfHeight [(int) depthDist]);
							columnSpans [(int) column][2] = rowMap [(int) ((((tileSize >> 1) + texPos) % tileSize << 6) / tileSize)];
							columnSpans [(int) column][3] = (short) frontWall;
							columnSpans [(int) column][4] = (short) (depthDist >> depthShift);
							break;
						}

						depthDist += tileSize;
						--cellY;
					}

				}

			}

		}

	}

	/**
	 * Draws all computed column spans.
	 */
	public void drawColumns() {
		for (int col = 0; col < screenWidth; col += 1) {
			if (columnSpans [col][3] != 0) {
				drawWallColumn(columnSpans [col][3], col);
			}

		}

	}

	/**
	 * Draws the objects (items, corpses, doors, units, wall fixtures) in the view.
	 * 
	 * @param direction  viewing direction (0=N, 1=E, 2=S, 3=W)
	 */
	public void drawObjects(int direction) {
		int depth = tileSize * 3;
		for (int row = 1; row < 5; row += 1) {
			int side = -tileSize * 3;
			for (int col = 0; col < 7; col += 1) {
				// the viewer's own cell holds no objects to draw
				if ((row != 4) || (col != 3)) {
					byte item = (byte) (cellFlags [col][row] & 1);
					byte corpse = (byte) (cellFlags [col][row] & 2);
					byte unit = (byte) (cellOwner [col][row] & 15);
					byte door = cellDoor [col][row];
					if (corpse != 0) {
						if (screenWidth != 160) {
							drawSprite(side - 15, side + 15, depth + (tileSize >> 2), depth + (tileSize >> 2), 32, 0, 14, 24,
									null);
						} else {
							drawSprite(side - 30, side + 30, depth + (tileSize >> 1), depth + (tileSize >> 1), 32, 0, 30, 24,
									null);
						}

					}

					if (item != 0) {
						if (screenWidth != 160) {
							drawSprite(side - 15, side + 15, depth + (tileSize >> 2), depth + (tileSize >> 2), 32, 0, -16, 24,
									null);
						} else {
							drawSprite(side - 30, side + 30, depth + (tileSize >> 1), depth + (tileSize >> 1), 32, 0, -32, 24,
									null);
						}

					}

					if (door != 0) {
						byte doorIndex = (byte) (door - 1);
						if (doorAxis [doorIndex] == 0 && (direction == 0 || direction == 2)
								|| (doorAxis [doorIndex] == 3 && (direction == 1 || direction == 3))) {
							if (screenWidth != 160) {
								drawSprite(side - (tileSize >> 1), side + (tileSize >> 1), depth + (tileSize >> 2),
										depth + (tileSize >> 2), doorSteps [doorState [doorIndex] & 15], 1, 0, 0, colMap);
							} else {
								drawSprite(side - (tileSize >> 1), side + (tileSize >> 1), depth + (tileSize >> 1),
										depth + (tileSize >> 1), doorSteps [doorState [doorIndex] & 15], 1, 0, 0, colMap);
							}
						} else if (side < 0) {
							if (screenWidth != 160) {
								drawSprite(side + (tileSize >> 2), side + (tileSize >> 2), depth, depth + tileSize,
										doorSteps [doorState [doorIndex] & 15], 1, 0, 0, colMap);
							} else {
								drawSprite(side, side, depth, depth + tileSize, doorSteps [doorState [doorIndex] & 15], 1, 0, 0,
										colMap);
							}
						} else if (screenWidth != 160) {
							drawSprite(side - (tileSize >> 2), side - (tileSize >> 2), depth, depth + tileSize,
									doorSteps [doorState [doorIndex] & 15], 1, 0, 0, colMap);
						} else {
							drawSprite(side, side, depth, depth + tileSize, doorSteps [doorState [doorIndex] & 15], 1, 0, 0, colMap);
						}

					}

					if (unit != 0) {
						byte unitIndex = (byte) (unit - 1);
						if (unitState [unitIndex] != 0) {
							int turn = facing [unitIndex] - direction;
							byte[] columnTable;
							int texture;
							if (turn == 0) {
								columnTable = flipped ? rowMap : sideMaskB;
								texture = 2;
							} else if (turn != -2 && turn != 2) {
								if (turn != 1 && turn != -3) {
									columnTable = sideMaskA;
									texture = 3;
								} else {
									columnTable = topMask;
									texture = 3;
								}
							} else if (cooldown [unitIndex] != 0) {
								columnTable = flipped ? colMap : topMask;
								texture = 2;
							} else {
								columnTable = flipped ? rowMap : sideMaskB;
								texture = 3;
							}

							if (screenWidth != 160) {
								drawSprite(side - (tileSize >> 1), side + (tileSize >> 1), depth + (tileSize >> 2),
										depth + (tileSize >> 2), 0, texture, 0, 0, columnTable);
							} else {
								drawSprite(side - (tileSize >> 1), side + (tileSize >> 1), depth + (tileSize >> 1),
										depth + (tileSize >> 1), 0, texture, 0, 0, columnTable);
							}

						}

					}

				}

				int frontFixture = (cellData [col][row] & 0xf000) >> 12;
				if (frontFixture != 0) {
					int param = kindOf [frontFixture - 1] - 1 << 2;
					if (screenWidth != 160) {
						drawSprite(side - spriteParams [param], side + spriteParams [param] - 1, depth + tileSize,
								depth + tileSize, spriteParams [param + 3], 0, spriteParams [param + 1], spriteParams [param + 2],
								null);
					} else {
						drawSprite(side - spriteParams [param], side + spriteParams [param] - 1, depth + tileSize,
								depth + tileSize, spriteParams [param + 3], 0, spriteParams [param + 1], spriteParams [param + 2],
								null);
					}

				}

				int sideFixture = (cellData [col][row] & 0xf00) >> 8;
				if (sideFixture != 0) {
					int param = kindOf [sideFixture - 1] - 1 << 2;
					if (screenWidth != 160) {
						drawSprite(side - (tileSize >> 1), side - (tileSize >> 1),
								depth + ((tileSize >> 1) - spriteParams [param]),
								depth + (tileSize >> 1) + spriteParams [param] - 1, spriteParams [param + 3], 0,
								spriteParams [param + 1], spriteParams [param + 2], null);
					} else {
						drawSprite(side - (tileSize >> 1), side - (tileSize >> 1),
								depth + ((tileSize >> 1) - spriteParams [param]),
								depth + (tileSize >> 1) + spriteParams [param] - 1, spriteParams [param + 3], 0,
								spriteParams [param + 1], spriteParams [param + 2], null);
					}

				}

				side += tileSize;
			}

			depth -= tileSize;
		}

	}

	/**
	 * Projects a flat object between two world points and draws its columns.
	 * 
	 * @param leftSide      side position of the first end
	 * @param rightSide     side position of the second end
	 * @param nearDepth     depth of the first end
	 * @param farDepth      depth of the second end
	 * @param startOffset   height of the drawn part in 64ths of the span
	 * @param textureId     texture number
	 * @param columnOffset  texture column offset
	 * @param placement     vertical placement mode (0, 8, 16 or 24)
	 * @param columnTable   optional texture column remap table (null if unused)
	 */
	public void drawSprite(int leftSide, int rightSide, int nearDepth, int farDepth, int startOffset, int textureId, int columnOffset, int placement, byte[] columnTable) {
		int centerY = screenHeight >> 1;
		int depthShift = tileSize == 128 ? 5 : 4;
		if (leftSide > rightSide) {
			int swap = leftSide;
			leftSide = rightSide;
			rightSide = swap;
		}

		if (nearDepth > farDepth) {
			int swap = nearDepth;
			nearDepth = farDepth;
			farDepth = swap;
		}

		if (nearDepth == 0) {
			nearDepth = 1;
		}

		if (leftSide == 0 || nearDepth == 0 || rightSide == 0 || farDepth == 0)
			return;
		int firstRay = (tileSize << 14) / ((nearDepth << 14) / leftSide);
		int lastRay = (tileSize << 14) / ((farDepth << 14) / rightSide);
		if (firstRay > lastRay) {
			int swap = firstRay;
			firstRay = lastRay;
			lastRay = swap;
		}

		int column = firstRay + (screenWidth >> 1);
		for (int ray = firstRay; ray <= lastRay; ray += 1) {
			if (column >= 0 && column < screenWidth) {
				if (nearDepth == farDepth) {
					long invSlope = ray == 0 ? 0L : (tileSize << 14) / ray;
					long texPos = invSlope == 0L ? 0L : (nearDepth << 14) / invSlope;
					if (columnSpans [column][4] >= nearDepth >> depthShift || columnSpans [column][3] == 0) {
						columnSpans [column][0] = (short) (centerY - halfHeight [nearDepth]);
						columnSpans [column][1] = (short) (centerY + halfHeight [nearDepth]);
						columnSpans [column][2] = (short) (((wrapBase + texPos + columnOffset) % tileSize << 6) / tileSize);
						columnSpans [column][3] = (short) textureId;
						columnSpans [column][4] = (short) (nearDepth >> depthShift);
						if (columnTable != null) {
							columnSpans [column][2] = columnTable [columnSpans [column][2]];
						}

						if (columnSpans [column][2] != -1) {
							int lift = columnSpans [column][2] >= 41 && textureId == 1 || textureId != 1
									? (columnSpans [column][1] - columnSpans [column][0]) * startOffset >> 6 : 0;
							switch (placement) {
							case 0:
								drawSpriteColumn(columnSpans [column][3], column, lift, columnSpans [column][0],
										columnSpans [column][1]);
								break;
							case 8:
								drawSpriteColumn(columnSpans [column][3], column, lift,
										centerY - halfHeight [nearDepth] / 2,
										centerY + lift + 1);
								break;
							case 16:
								drawSpriteColumn(columnSpans [column][3], column, lift, centerY - halfHeight [nearDepth] / 2,
										centerY + lift + 1);
								break;
							case 24:
								drawSpriteColumn(columnSpans [column][3], column, lift,
										centerY + halfHeight [nearDepth] / 2,
										centerY + halfHeight [nearDepth] + lift + 1);
								break;
							default:
								break;
							}
						}

					}
				} else {
					long invSlope = ray == 0 ? 0L : (tileSize << 14) / ray;
					long depth = invSlope == 0L ? 0L : leftSide * invSlope >> 14;
					if (columnSpans [column][4] >= depth >> depthShift || columnSpans [column][3] == 0) {
						columnSpans [column][0] = (short) (centerY - halfHeight [(int) depth]);
						columnSpans [column][1] = (short) (centerY + halfHeight [(int) depth]);
						columnSpans [column][2] = (short) (((depth + columnOffset) % tileSize << 6) / tileSize);
						columnSpans [column][3] = (short) textureId;
						columnSpans [column][4] = (short) (depth >> depthShift);
						if (columnTable != null) {
							columnSpans [column][2] = columnTable [columnSpans [column][2]];
						}

						int lift = columnSpans [column][2] >= 41 && textureId == 1 || textureId != 1
								? (columnSpans [column][1] - columnSpans [column][0]) * startOffset >> 6 : 0;
						switch (placement) {
						case 0:
							drawSpriteColumn(columnSpans [column][3], column, lift, columnSpans [column][0],
									columnSpans [column][1]);
							break;
						case 8:
							drawSpriteColumn(columnSpans [column][3], column, lift, centerY - halfHeight [(int) depth] / 2,
									centerY + lift + 1);
							break;
						case 16:
							drawSpriteColumn(columnSpans [column][3], column, lift, centerY - halfHeight [(int) depth] / 2,
									centerY + lift + 1);
							break;
						case 24:
							drawSpriteColumn(columnSpans [column][3], column, lift, centerY + halfHeight [(int) depth] / 4,
									centerY + halfHeight [(int) depth] + lift + 1);
							break;
						default:
							break;
						}

					}
				}

			}

			++column;
		}

	}

	/**
	 * Advances door animations and turns pending states into locked ones.
	 */
	public void tickFlags() {
		for (int i = 0; i < 32; i += 1) {
			if ((doorState [i] & 47) == (32 | 8)) {
				doorState [i] = 9;
			} else if (doorState[i] != 8 && doorState [i] != (1 << 4) && doorState [i] != 9) {
				if ((doorState [i] & 1 << 4) == (1 << 4)) {
					if ((doorState[i] & 15) == (1 << 3) || (doorState[i] & 15) == (2 << 1)) {
						if (GameView.sound != null)
							GameView.sound.playCrash();
					}

					doorState [i] = (byte) ((doorState[i] & 240) + ((doorState[i] & 15) - 1));
				} else if ((doorState [i] & 1 << 4) == 0) {
					if ((doorState [i] & 15) == 0 || (doorState [i] & 15) == (2 << 1)) {
						if (GameView.sound != null)
							GameView.sound.playCrash();
					}

					doorState [i] = (byte) ((doorState [i] & 240) + ((doorState [i] & 15) + 1));
				}

			}

		}

	}

	/**
	 * Checks or toggles the door in front of the player.
	 * 
	 * @param tileX      player X
	 * @param tileY      player Y
	 * @param probeOnly  true to only report the door state
	 * @return 0 = no usable door, 1 = closed door (or handled), 2 = open door (probe only)
	 */
	public int tryMove(int tileX, int tileY, boolean probeOnly) {
		if (GameView.facing == 0) {
			--tileY;
		} else if (GameView.facing == 1) {
			++tileX;
		} else if (GameView.facing == 2) {
			++tileY;
		} else if (GameView.facing == 3) {
			--tileX;
		}

		int door = tileDoor [tileX][tileY];
		if (door == 0)
			return 0;
		if ((tileOwner [tileX][tileY] & 15) != 0)
			return 0;
		int doorIndex = door - 1;
		if (probeOnly) {
			if ((doorState [doorIndex] & 1 << 4) != (1 << 4))
				return 1;
			return 2;
		} else {
			if (doorState [doorIndex] == 9) {
				GameView.messageTimer = 1;
				GameView.messageHold = 30;
			} else if (doorState[doorIndex] != 9 && (doorState [doorIndex] & 1 << 5) != (1 << 5)) {
				doorState [doorIndex] ^= 1 << 4;
				if (GameView.sound != null)
					GameView.sound.playCrash();
			}

			return 1;
		}

	}

	/**
	 * Attacks the unit in front of the player.
	 * 
	 * @param tileX      player X
	 * @param tileY      player Y
	 * @param attack     the player's attack
	 * @param dexterity  the player's dexterity
	 * @param probeOnly  true for reachability check only
	 * @return damage dealt, 1 when a unit is there in probe mode, or -1 when nothing can be hit
	 */
	public int attackAt(int tileX, int tileY, int attack, int dexterity, boolean probeOnly) {
		if (GameView.facing == 0) {
			--tileY;
		} else if (GameView.facing == 1) {
			++tileX;
		} else if (GameView.facing == 2) {
			++tileY;
		} else if (GameView.facing == 3) {
			--tileX;
		}

		byte unit = (byte) (tileOwner [tileX][tileY] & 15);
		if (unit == 0)
			return -1;
		if (probeOnly)
			return 1;
		byte unitIndex = (byte) (unit - 1);
		if (unitState [unitIndex] == 0)
			return -1;
		if (GameView.inventory [12] != 0) {
			byte held = itemKind [GameView.inventory[12] - 1];
			if (held > 64 && held <= 72)
				return -1;
		}

		int damage = GameView.computeDamage(attack, dexterity, 0, 10, true, false);
		hitPoints [unitIndex] -= damage;
		if (effectTimers [3] != 0) {
			GameView.health += damage;
			if (GameView.health > GameView.maxHealth) {
				GameView.health = GameView.maxHealth;
			}

			GameView.hudDirty = true;
		}

		if (hitPoints [unitIndex] <= 0) {
			unitState [unitIndex] = 0;
			hitPoints [unitIndex] = 0;
			tileOwner [tileX][tileY] &= ~0xf;
			tileFlags [tileX][tileY] |= 2;
			byte drop = dropIndex [unitIndex];
			if (drop != -1) {
				placeItem(tileX, tileY, drop, false);
			}

		}

		return damage;
	}

	/**
	 * Uses whatever is at the player's tile or on the wall in front: items, potions, sockets, levers.
	 * 
	 * @param tileX      player X
	 * @param tileY      player Y
	 * @param probeOnly  true to just report what is there
	 * @return in probe mode 1 for items, 6 for an empty socket, 7 for a filled socket, else 0;
	 *         otherwise 2 when the inventory is full, 3 when a lever acted, 5 for kind 7, else 0
	 */
	public int useAt(int tileX, int tileY, boolean probeOnly) {
		int fixture = (cellData [3][4] & 0xf000) >> 12;
		int result = 0;
		if (fixture == 0) {
			if ((cellFlags [3][4] & 1) != 0) {
				if (probeOnly)
					return 1;
				int free = 0;
				for (int i = 0; i < 8; i += 1) {
					if (GameView.inventory[i] == 0) {
						++free;
					}

				}

				for (int i = 0; i < 48; i += 1) {
					if (itemX [i] == tileX && itemY [i] == tileY && itemKind [i] != 0) {
						if (free > 0) {
							itemX [i] = 65;
							for (int slot = 0; slot < 8; slot += 1) {
								if (GameView.inventory[slot] == 0) {
									GameView.inventory[slot] = (byte) (i + 1);
									break;
								}

							}

						}

						--free;
					}

				}

				if (free >= 0) {
					cellFlags [3][4] &= 0xfe;
					tileFlags [tileX][tileY] &= 0xfe;
				}

				return free >= 0 ? 0 : 2;
			}
			if (probeOnly)
				return 0;
			if (GameView.inventory [12] != 0) {
				byte held = itemKind [GameView.inventory [12] - 1];
				if (held > 64 && held <= 72) {
					itemKind [GameView.inventory [12] - 1] = 0;
					GameView.inventory [12] = 0;
					GameView.needsBanner = true;
					if (GameView.sound != null)
						GameView.sound.playPotion();
					switch (held) {
					case 65:
						GameView.health += 30;
						if (GameView.health > GameView.maxHealth) {
							GameView.health = GameView.maxHealth;
						}

						GameView.hudDirty = true;
						break;
					case 66:
						effectTimers[2] = 127;
						break;
					case 67:
						effectTimers[1] = 127;
						break;
					case 68:
						effectTimers[0] = 127;
						break;
					case 69:
						effectTimers[3] = 127;
						break;
					case 70:
						effectTimers[4] = 127;
						break;
					case 71:
						effectTimers [5] = 127;
						break;
					default:
						break;
					}

				}

			}

			return 0;
		} else {
			--fixture;
			int done = 0;
			switch (kindOf[fixture]) {
			case 1:
				if (probeOnly)
					return 6;
				for (int i = 0; i < 8; i += 1) {
					if (GameView.inventory [i] != 0 && (itemKind [GameView.inventory [i] - 1] >> 3) == 6) {
						carried [fixture] = GameView.inventory [i];
						GameView.inventory [i] = 0;
						done = 1;
						break;
					}

				}

				if (done != 0) {
					if (GameView.sound != null)
						GameView.sound.playSwitch();
					if (rankOf[fixture] == 1) {
						kindOf[fixture] = 2;
					} else if (rankOf[fixture] == 2) {
						kindOf [fixture] = 3;
					} else {
						kindOf [fixture] = 4;
					}

					int sum = 0;
					for (int i = 0; i < 16; i += 1) {
						if (groupId [i] == groupId [fixture] && kindOf [i] != 1) {
							sum += rankOf [i];
						}

					}

					if (sum != 0) {
						for (int i = 0; i < 32; i += 1) {
							if (doorLock [i] == sum && doorState [i] == 9) {
								doorState [i] = 8;
								doorState [i] ^= 1 << 4;
								break;
							}

						}

					}

				}

				break;
			case 2:
			case 3:
			case 4:
				if (probeOnly)
					return 7;
				for (int i = 0; i < 8; i += 1) {
					if (GameView.inventory[i] == 0) {
						GameView.inventory[i] = carried[fixture];
						carried [fixture] = 0;
						done = 1;
						break;
					}

				}

				if (done == 0) {
					return 2;
				}

				if (GameView.sound != null)
					GameView.sound.playSwitch();
				kindOf [fixture] = 1;
				int sum = 0;
				for (int i = 0; i < 16; i += 1) {
					if (groupId [i] == groupId [fixture] && kindOf [i] != 1) {
						sum += rankOf [i];
					}

				}

				if (sum != 0) {
					for (int i = 0; i < 32; i += 1) {
						if (doorLock [i] == sum && doorState [i] == 9) {
							doorState [i] = 8;
							doorState [i] ^= 1 << 4;
							break;
						}

					}

				}

				break;
			case 6:
				if (probeOnly)
					return 0;
				if (GameView.sound != null)
					GameView.sound.playSwitch();
				if (fixtureDoor [fixture] != 0 && doorState [fixtureDoor [fixture] - 1] == 9) {
					doorState [fixtureDoor [fixture] - 1] = 8;
					doorState [fixtureDoor [fixture] - 1] ^= 1 << 4;
					result = 3;
				} else if (groupId [fixture] == 0 || linkPos [fixture] == 0) {
					break;
				} else {
					setTileBit(groupId [fixture], linkPos [fixture], 0);
					result = 3;
				}

				break;
			case 7:
				if (probeOnly)
					return 0;
				result = 5;
				break;
			default:
				break;
			}

			if (probeOnly) {
				return 0;
			} else {
				return result;
			}
		}
	}

	/**
	 * Clears, sets or flips the wall bit of a map tile and updates the wall data around it.
	 * 
	 * @param tileX    tile X
	 * @param tileY    tile Y
	 * @param bitMode  1 = clear, 2 = set, other = flip
	 * @return true if the tile changed
	 */
	boolean setTileBit(int tileX, int tileY, int bitMode) {
		int rowOffset = tileY << 5;
		byte previous = levelBytes [(tileX + rowOffset)];
		switch (bitMode) {
		case 1:
			levelBytes [(tileX + rowOffset)] &= 0xfe;
			break;
		case 2:
			levelBytes [(tileX + rowOffset)] |= 1;
			break;
		default:
			levelBytes [(tileX + rowOffset)] ^= 1;
		}

		if ((levelBytes [(tileX + rowOffset)] & 15) == 0) {
			if ((levelBytes [(tileX + rowOffset - 32)] & 15) != 0) {
				tileInfo [tileX][tileY] |= 1 << 4;
			}

			if ((levelBytes [(tileX + rowOffset + 32)] & 15) != 0) {
				tileInfo [tileX][tileY + 1] |= 1 << 4;
			}

			if ((levelBytes [(tileX - 1 + rowOffset)] & 15) != 0) {
				tileInfo [tileX][tileY] |= 1;
			}

			if ((levelBytes [(tileX + 1 + rowOffset)] & 15) != 0) {
				tileInfo [tileX + 1][tileY] |= 1;
			}

		} else {
			if ((levelBytes [(tileX + rowOffset - 32)] & 15) != 0) {
				tileInfo [tileX][tileY] &= 0xff0f;
			} else {
				tileInfo [tileX][tileY] |= 1 << 4;
			}

			if ((levelBytes [(tileX + rowOffset + 32)] & 15) != 0) {
				tileInfo [tileX][tileY + 1] &= 0xff0f;
			} else {
				tileInfo [tileX][tileY + 1] |= 1 << 4;
			}

			if ((levelBytes [(tileX - 1 + rowOffset)] & 15) != 0) {
				tileInfo [(tileX)][tileY] &= 0xfff0;
			} else {
				tileInfo [(tileX)][tileY] |= 1;
			}

			if ((levelBytes [(tileX + 1 + rowOffset)] & 15) != 0) {
				tileInfo [tileX + 1][tileY] &= 0xfff0;
			} else {
				tileInfo [tileX + 1][tileY] |= 1;
			}

		}

		if (previous != levelBytes [(tileX + rowOffset)]) {
			if (GameView.sound != null)
				GameView.sound.playCrash();
		}

		return previous != levelBytes [(tileX + rowOffset)];
	}

	/**
	 * Places an item on the tile grid at the given coordinates.
	 * 
	 * @param tileX       target X
	 * @param tileY       target Y
	 * @param itemIndex   index (0-47) into item arrays
	 * @param inView        true to also mark the item in the viewer's cell
	 */
	public void placeItem(int tileX, int tileY, int itemIndex, boolean inView) {
		if (inView) {
			cellFlags [3][4] |= 1;
		}

		tileFlags [tileX][tileY] |= 1;
		itemX [itemIndex] = (byte) tileX;
		itemY [itemIndex] = (byte) tileY;
	}

	/**
	 * Returns true if the tile is blocked by a wall, a living unit or a door that is not open.
	 * 
	 * @param tileX  grid X
	 * @param tileY  grid Y
	 */
	public boolean isBlocked(int tileX, int tileY) {
		if (tileX < 0 || tileY < 0 || (levelBytes [(tileY << 5) + tileX] & 15) == 0)
			return true;
		byte unit = (byte) (tileOwner [tileX][tileY] & 15);
		if (unit != 0 && unitState [unit - 1] != 0)
			return true;
		if (tileDoor [tileX][tileY] != 0 && doorState [tileDoor[tileX][tileY] - 1] != (1 << 4))
			return true;
		return false;
	}

	/**
	 * Runs the floor trigger and message spot of a tile.
	 * 
	 * @param tileX      grid X
	 * @param tileY      grid Y
	 * @param stepMode   true when stepping onto the tile, false when leaving it
	 * @return true if the tile holds an item (step mode only)
	 */
	public boolean activateTrigger(int tileX, int tileY, boolean stepMode) {
		byte trigger = (byte) ((tileOwner[tileX][tileY] >> 4) & 15);
		if (stepMode) {
			for (int i = 0; i < triggerCount; i += 1) {
				if (triggerFired [i] == 0 && triggerX [i] == tileX && triggerY [i] == tileY) {
					triggerFired [i] = 1;
					GameView.messageTimer = 6;
					GameView.messageHold = 10;
					break;
				}

			}

			if ((tileFlags [tileX][tileY] & 1) != 0)
				return true;
			if (trigger == 0)
				return false;
			byte triggerIndex = (byte) (trigger - 1);
			if (GameView.sound != null)
				GameView.sound.playSwitch();
			switch (triggerKind[triggerIndex]) {
			case 0:
			case 1:
				byte door = triggerSlot [triggerIndex];
				if (doorState [door] == 9) {
					doorState [door] = 24;
					GameView.messageTimer = 3;
					GameView.messageHold = 10;
				} else if (doorState [door] != (1 << 4)) {
					doorState [door] = (byte) (doorState[door] & 31 | (1 << 4));
					GameView.messageTimer = 3;
					GameView.messageHold = 10;
				}
				break;
			case 2:
			case 3:
				if (setTileBit(triggerSlot [triggerIndex], triggerPos[triggerIndex], 0)) {
					GameView.messageTimer = 3;
					GameView.messageHold = 10;
				}
				break;
			case 4:
				--GameView.facing;
				GameView.facing &= 3;
				GameView.messageTimer = 4;
				GameView.messageHold = 10;
				break;
			case 5:
				if (setTileBit(triggerSlot [triggerIndex], triggerPos[triggerIndex], 1)) {
					GameView.messageTimer = 3;
					GameView.messageHold = 10;
				}
				break;
			case 6:
				if (setTileBit(triggerSlot [triggerIndex], triggerPos[triggerIndex], 2)) {
					GameView.messageTimer = 3;
					GameView.messageHold = 10;
				}
				break;
			default:
				break;
			}

			return false;
		} else {
			if ((tileFlags [tileX][tileY] & 1) == 0 && trigger != 0) {
				byte triggerIndex = (byte) (trigger - 1);
				if (GameView.sound != null)
					GameView.sound.playSwitch();
				switch (triggerKind[triggerIndex]) {
				case 1:
					byte door = triggerSlot [triggerIndex];
					if (doorState [door] != 9) {
						doorState [door] = (byte) ((doorState [door] & 15) + (1 << 5));
						GameView.messageTimer = 3;
						GameView.messageHold = 10;
					}
					break;
				case 3:
					if (setTileBit(triggerSlot [triggerIndex], triggerPos[triggerIndex], 0)) {
						GameView.messageTimer = 3;
						GameView.messageHold = 10;
					}
					break;
				default:
					break;
				}

			}

			return false;
		}
	}

	/**
	 * Marks the tiles seen from the given tile as visited on the map.
	 * 
	 * @param startX  origin X
	 * @param startY  origin Y
	 * @param facing  direction to scan (0=N, 1=E, 2=S, 3=W)
	 */
	void markVisible(int startX, int startY, int facing) {
		int stepX = 0;
		int stepY = 0;
		switch (facing) {
		case 0:
			stepX = 0;
			stepY = -1;
			break;
		case 1:
			stepX = 1;
			stepY = 0;
			break;
		case 2:
			stepX = 0;
			stepY = 1;
			break;
		case 3:
			stepX = -1;
			stepY = 0;
			break;
		default:
			break;
		}

		boolean stop = false;
		for (int step = 0; step < 3; step += 1) {
			tileFlags [startX][startY] |= 4;
			if (levelBytes [(startX + (startY << 5))] == 0) {
				stop = true;
			} else if (tileDoor [startX][startY] != 0
					&& doorState [tileDoor [startX][startY] - 1] != (1 << 4)) {
				stop = true;
			}

			if (startX > 0 && (!stop || (stop && facing != 3
					&& levelBytes [(startX - 1 + ((startY - stepY) << 5) - stepX)] != 0))) {
				tileFlags [startX - 1][startY] |= 4;
			}

			if (startX < 31 && (!stop || (stop && facing != 1
					&& levelBytes [(startX + 1 + ((startY - stepY) << 5) - stepX)] != 0))) {
				tileFlags [startX + 1][startY] |= 4;
			}

			if (startY > 0 && (!stop || (stop && facing != 0
					&& levelBytes [(startX + ((startY - 1 - stepY) << 5) - stepX)] != 0))) {
				tileFlags [startX][startY - 1] |= 4;
			}

			if (startY < 31
					&& (!stop || (stop && facing != 2
							&& levelBytes [(startX + ((startY + 1 - stepY) << 5) - stepX)] != 0))) {
				tileFlags [startX][startY + 1] |= 4;
			}

			if (stop)
				break;
			startX += stepX;
			startY += stepY;
			if (startX < 0 || startX >= 32 || startY < 0 || startY >= 32)
				break;
		}

	}

	/**
	 * Updates the next group of units and plays a sound when one moved near the player.
	 */
	public void tickUnits() {
		byte nearest = 64;
		byte playerX = (byte) GameView.playerX;
		byte playerY = (byte) GameView.playerY;
		if (effectTimers[0] == 0 && (effectTimers[5] & 3) == 0) {
			for (int unit = nextUnit; unit < nextUnit + unitsPerTick; unit += 1) {
				if (cooldown[unit] > 0) {
					--cooldown[unit];
				} else {
					byte oldX = posX[unit];
					byte oldY = posY[unit];
					if (unitState[unit] == 1) {
						moveUnit(unit, true);
					} else if (unitState[unit] == 2) {
						if (canSee(posX[unit], posY[unit], facing[unit])) {
							chaseUnit(unit);
						} else {
							unitState [unit] = 1;
							moveUnit(unit, false);
						}

					}

					if (oldX != posX[unit] || oldY != posY[unit]) {
						byte dx = (byte) (posX[unit] - playerX);
						byte dy = (byte) (posY[unit] - playerY);
						byte absX = dx < 0 ? (byte) -dx : dx;
						byte absY = dy < 0 ? (byte) -dy : dy;
						byte distance = absX > absY ? absX : absY;
						nearest = distance < nearest ? distance : nearest;
					}

				}

			}

			nextUnit += unitsPerTick;
			if (nextUnit >= 16) {
				nextUnit = 0;
			}

		}

		if (nearest < 4) {
			if (GameView.sound != null)
				GameView.sound.playFootstep(nearest);
		}

	}

	/**
	 * Wandering movement; switches to chasing when the player is seen.
	 * 
	 * @param unitIndex  index of the unit
	 * @param wander     true to look for the player first
	 */
	public void moveUnit(int unitIndex, boolean wander) {
		byte aheadX = posX[unitIndex];
		byte aheadY = posY[unitIndex];
		byte turnX = aheadX;
		byte turnY = aheadY;
		int roll = randomBetween(0, 100);
		int direction = facing[unitIndex];
		boolean seesPlayer = false;
		if (wander) {
			seesPlayer = canSee(aheadX, aheadY, facing[unitIndex]);
		}

		if (seesPlayer) {
			unitState [unitIndex] = 2;
			chaseUnit(unitIndex);
			return;
		} else {
			switch (facing[unitIndex]) {
			case 0:
				--aheadY;
				break;
			case 1:
				++aheadX;
				break;
			case 2:
				++aheadY;
				break;
			case 3:
				--aheadX;
				break;
			default:
				break;
			}

			boolean aheadBlocked;
			if (aheadX < 0 || aheadX >= 32 || aheadY < 0 || aheadY >= 32) {
				aheadBlocked = true;
			} else {
				aheadBlocked = isBlocked(aheadX, aheadY);
			}

			if (aheadBlocked) {
				++facing[unitIndex];
				facing[unitIndex] &= 3;
				byte sideX = posX[unitIndex];
				byte sideY = posY[unitIndex];
				switch (facing[unitIndex]) {
				case 0:
					--sideY;
					break;
				case 1:
					++sideX;
					break;
				case 2:
					++sideY;
					break;
				case 3:
					--sideX;
					break;
				default:
					break;
				}

				boolean sideBlocked;
				if (sideX < 0 || sideX >= 32 || sideY < 0 || sideY >= 32) {
					sideBlocked = true;
				} else {
					sideBlocked = isBlocked(sideX, sideY);
				}

				if (sideBlocked) {
					facing[unitIndex] += 2;
					facing[unitIndex] &= 3;
				} else {
					tileOwner[posX[unitIndex]][posY[unitIndex]] &= ~0xf;
					tileOwner [sideX][sideY] |= unitIndex + 1;
					posX [unitIndex] = sideX;
					posY [unitIndex] = sideY;
				}

				return;
			} else {
				if (roll < 5) {
					--direction;
				} else if (roll < 10) {
					++direction;
				}

				int newDirection = direction & 3;
				switch (newDirection) {
				case 0:
					--turnY;
					break;
				case 1:
					++turnX;
					break;
				case 2:
					++turnY;
					break;
				case 3:
					--turnX;
					break;
				default:
					break;
				}

				boolean turnBlocked;
				if (turnX < 0 || turnX >= 32 || turnY < 0 || turnY >= 32) {
					turnBlocked = true;
				} else {
					turnBlocked = isBlocked(turnX, turnY);
				}

				if (turnBlocked) {
					tileOwner[posX[unitIndex]][posY[unitIndex]] &= ~0xf;
					tileOwner [aheadX][aheadY] |= unitIndex + 1;
					posX [unitIndex] = aheadX;
					posY [unitIndex] = aheadY;
				} else {
					tileOwner[posX[unitIndex]][posY[unitIndex]] &= ~0xf;
					tileOwner [turnX][turnY] |= unitIndex + 1;
					posX [unitIndex] = turnX;
					posY [unitIndex] = turnY;
					facing [unitIndex] = (byte) newDirection;
				}

				return;
			}
		}
	}

	/**
	 * Pursues the player: steps towards them, or turns to and attacks them when adjacent.
	 * 
	 * @param unitIndex  index of the unit
	 */
	public void chaseUnit(int unitIndex) {
		byte nextX = posX[unitIndex];
		byte nextY = posY[unitIndex];
		byte playerX = (byte) GameView.playerX;
		byte playerY = (byte) GameView.playerY;
		byte dx = (byte) (playerX - nextX);
		byte dy = (byte) (playerY - nextY);
		if (dx != 0 && dy != 0 || dx != -1 && dx != 1 && dy != -1 && dy != 1) {
			if (dx == 0) {
				if (dy < 0) {
					facing[unitIndex] = 0;
				} else {
					facing[unitIndex] = 2;
				}

			} else if (dy == 0) {
				if (dx < 0) {
					facing[unitIndex] = 3;
				} else {
					facing[unitIndex] = 1;
				}

			}

			switch (facing[unitIndex]) {
			case 0:
				--nextY;
				break;
			case 1:
				++nextX;
				break;
			case 2:
				++nextY;
				break;
			case 3:
				--nextX;
				break;
			default:
				break;
			}

			boolean blocked;
			if (nextX < 0 || nextX >= 32 || nextY < 0 || nextY >= 32) {
				blocked = true;
			} else {
				blocked = isBlocked(nextX, nextY);
			}

			if (blocked) {
				unitState [unitIndex] = 1;
				moveUnit(unitIndex, false);
			} else {
				tileOwner[posX[unitIndex]][posY[unitIndex]] &= ~0xf;
				tileOwner [nextX][nextY] |= unitIndex + 1;
				posX [unitIndex] = nextX;
				posY [unitIndex] = nextY;
			}

			return;
		} else {
			int damage = effectTimers[1] != 0 ? attackDamage >> 1 : attackDamage;
			if (effectTimers[4] != 0) {
				damage = 0;
			}

			if (dx == 1 && facing[unitIndex] != 1) {
				facing[unitIndex] = 1;
			} else if (dx == -1 && facing[unitIndex] != 3) {
				facing[unitIndex] = 3;
			} else if (dy == 1 && facing[unitIndex] != 2) {
				facing[unitIndex] = 2;
			} else if (dy == -1 && facing[unitIndex] != 0) {
				facing[unitIndex] = 0;
			} else {
				GameView.takeDamage(facing[unitIndex], damage, 7, attackPause * (16 / unitsPerTick));
				cooldown[unitIndex] = attackPause;
			}

			return;
		}

	}

	/**
	 * Returns true if a unit at the given tile notices the player.
	 * 
	 * @param unitX    unit X position
	 * @param unitY    unit Y position
	 * @param checkFacing   direction the unit faces
	 */
	public boolean canSee(byte unitX, byte unitY, byte checkFacing) {
		byte playerX = (byte) GameView.playerX;
		byte playerY = (byte) GameView.playerY;
		byte dx = (byte) (playerX - unitX);
		byte dy = (byte) (playerY - unitY);
		if ((dx == 0 || dy == 0) && (dx == -1 || dx == 1 || dy == -1 || dy == 1))
			return true;
		if (dx >= -3 && dx <= 3 && dy >= -3 && dy <= 3) {
			if ((checkFacing == 0 && dy >= 0) || (checkFacing == 1 && dx <= 0) || (checkFacing == 2 && dy <= 0)
					|| (checkFacing == 3 && dx >= 0))
				return false;
			return true;
		}

		return false;
	}

	/**
	 * Converts a 64x64 texture to palette indices, adding new colors to the palette.
	 * 
	 * @param textureId   texture slot
	 * @param colors      texture pixels
	 */
	public void addPalette(int textureId, int[] colors) {
		for (short pixel = 0; pixel < 64 * 64; pixel += 1) {
			colors [pixel] &= 0xffffff;
			boolean found = false;
			for (short color = 0; color < paletteSize; color += 1) {
				if (palette[0][color] == colors [pixel]) {
					paletteIndex [textureId][pixel] = (byte) color;
					found = true;
					break;
				}

			}

			if (!found) {
				palette[0][paletteSize] = colors [pixel];
				paletteIndex [textureId][pixel] = (byte) paletteSize;
				paletteSize += 1;
			}

			if (paletteSize >= 64) {
				throw new IllegalArgumentException("EC0x02");
			}

		}

	}

	/**
	 * Cuts a 64x64 texture out of an image, rotates it and registers its pixels in the palette.
	 * 
	 * @param textureId   texture slot
	 * @param image       source image
	 * @param colors      buffer receiving the texture pixels
	 * @param offsetY     Y offset of the texture in the source image
	 */
	public void loadTexture(int textureId, Image image, int[] colors, int offsetY) {
		Image texture = Image.createImage(64, 64);
		Graphics textureGraphics = texture.getGraphics();
		textureGraphics.setClip(0, 0, 64, 64);
		Image region = Image.createImage(64, 64);
		Graphics regionGraphics = region.getGraphics();
		regionGraphics.drawRegion(image, 0, offsetY, 64, 64, 0, 0, 0, 20);
		textureGraphics.drawRegion(region, 0, 0, 64, 64, 4, 0, 0, 20);
		texture.getRGB(colors, 0, 64, 0, 0, 64, 64);
		// the last pixel of the first texture becomes palette entry 0 (transparent)
		if (textureId == 0 && paletteSize == 0) {
			palette[0][0] = colors [colors.length - 1] & 0xffffff;
			++paletteSize;
		}

		addPalette(textureId, colors);
	}

	/**
	 * Builds the darker palette rows from the base colors.
	 */
	public void buildShades() {
		for (short level = 1; level < 16; level += 1) {
			for (short color = 0; color < 64; color += 1) {
				palette [16 - level][color] = (palette [0][color] & 16711680) * (level + 1) >> 4 & 16711680;
				palette [16 - level][color] += (palette [0][color] & 65280) * (level + 1) >> 4 & 65280;
				palette [16 - level][color] += (palette [0][color] & 255) * (level + 1) >> 4 & 255;
			}

		}

	}

	/**
	 * Draws a full wall column span from a texture.
	 * 
	 * @param textureId   texture number
	 * @param col         screen column
	 */
	public void drawWallColumn(int textureId, int col) {
		int span = columnSpans [col][1] - columnSpans [col][0] - 1;
		int texBase = columnSpans [col][2] << 6;
		int lutPos = 0;
		int shade = columnSpans [col][4] > 0 ? columnSpans[col][4] - 1 : 0;
		int start;
		if (columnSpans [col][0] < 0) {
			lutPos = 0 - columnSpans[col][0];
			start = col;
			columnSpans [col][0] = 0;
		} else {
			start = columnSpans[col][0] * screenWidth + col;
		}

		if (columnSpans [col][1] > screenHeight) {
			columnSpans [col][1] = (short) screenHeight;
		}

		int pixel = start - screenWidth;
		byte[] rows = rowLut [span];
		byte[] texture = paletteIndex [textureId];
		int[] colors = palette[shade];
		for (int y = columnSpans [col][0]; y < columnSpans [col][1]; y += 1) {
			framePixels [pixel += screenWidth] = colors [texture[texBase + rows[lutPos++]]];
		}

	}

	/**
	 * Draws part of a column span from a texture, skipping transparent pixels.
	 * 
	 * @param textureId   texture number
	 * @param col         screen column
	 * @param skipRows    texture rows to skip
	 * @param top         first screen row
	 * @param bottom      end screen row (before the skipped rows are subtracted)
	 */
	public void drawSpriteColumn(int textureId, int col, int skipRows, int top, int bottom) {
		int span = columnSpans [col][1] - columnSpans [col][0] - 1;
		int texBase = columnSpans [col][2] << 6;
		int lutPos = 0;
		int shade = columnSpans [col][4] > 0 ? columnSpans[col][4] - 1 : 0;
		int start;
		if (top < 0) {
			lutPos = 0 - top;
			start = col;
			columnSpans [col][0] = 0;
			// the rows above the screen are skipped, so drawing starts at row 0
			top = 0;
		} else {
			start = top * screenWidth + col;
		}

		int pixel = start - screenWidth;
		int end = bottom - (skipRows + 1);
		if (end > screenHeight) {
			end = screenHeight;
		}

		lutPos += skipRows;
		byte[] rows = rowLut [span];
		byte[] texture = paletteIndex [textureId];
		int[] colors = palette[shade];
		for (int y = top; y < end; y += 1) {
			byte color = texture[texBase + rows[lutPos++]];
			if (color > 0) {
				framePixels [pixel += screenWidth] = colors [color];
			} else {
				pixel += screenWidth;
			}

		}

	}

	/**
	 * Returns a random integer in [min, max).
	 * 
	 * @param min  inclusive lower bound
	 * @param max  exclusive upper bound
	 */
	public static int randomBetween(int min, int max) {
		if (min == max)
			return min;
		return min + Math.abs(rng.nextInt()) % (max - min);
	}

	
}
