/*
 * Renders a tile-map world plus a queue of drawing commands onto an MIDP Graphics. setViewport
 * sizes an off-screen cache two tiles wider and taller than the view. scrollTo fills that cache,
 * and smoothScroll redraws only the strips that enter as the view moves, treating the cache as a
 * wrapping ring. Callers queue primitives, sprites, images and glyphs with the add methods; render
 * draws the cache and then replays the queue, and clearCommands empties it. allocate must run
 * after imageCount, spriteData and paletteData are set and before any loading or queuing, and
 * setViewport must run before scrolling.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class SpriteRenderer {
	/**
	 * Tile map with one short per cell, indexed as column + row * mapCols; it is static, so all
	 * instances share it. Bit 15 mirrors the tile, bit 4 picks the tile sheet, and bits 0-3 and
	 * 5-8 give the sheet column and row in 8 px units.
	 */
	static short[] map_BTN2 = null;
	/**
	 * World pixel position of the view's top-left corner, kept by scrollTo and smoothScroll within
	 * 0 to map size minus cache size plus 16.
	 */
	public short scrollX;
	public short scrollY;
	/**
	 * World pixel position of the cache's top-left corner, trailing the scroll by 8 px and clamped
	 * to 0 to map size minus cache size, so the cache stays inside the map.
	 */
	private short cacheOriginX;
	private short cacheOriginY;
	private int cacheWidth;

	private int cacheHeight;
	private Image cacheImage;
	private Graphics cacheGraphics;
	private int cacheCols;
	private int cacheRows;
	public int mapCols;
	public int mapRows;
	int viewWidth;
	int viewHeight;
	Image[] tileSheets;
	public Image images[];
	public int imageCount;

	/**
	 * Bytes 0 and 1 give row length and row count, bytes 2 and 3 the reference offsets used by
	 * render, bytes 4 to 43 are header bytes copied into the built image, and pixel rows start at
	 * byte 44.
	 */
	public byte spriteData[][];
	public byte paletteData[][];
	public Sprite[][] sprites;

	public int reserved;
	/**
	 * Sprites with an index below this are read ready-made from the sprPng resource instead of
	 * being assembled.
	 */
	public int preloadCount = 0;

	/**
	 * Copied verbatim into every image buildSprite assembles: the first block at the start, the
	 * second after the palette bytes, the third at the end.
	 */
	private static final byte pngSignature[] = { -119, 80, 78, 71, 13, 10, 26, 10 };
	private static final byte trnsChunk[] = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
	private static final byte iendChunk[] = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	public int fontSheet;
	public int fontSheetAlt;
	public int fontCharWidth;
	public int fontCharHeight;
	/**
	 * Six shorts per command: five arguments, then the command type (0 primitive, 1 sprite, 2
	 * image, 3 clip, 4 text). commandCount counts shorts, not commands.
	 */
	private short commands[];
	public int commandCount;

	/**
	 * The command queue holds 333 whole commands and is never grown, so callers must clear it
	 * before it fills.
	 */
	public void allocate() {
		images = new Image[imageCount];
		sprites = new Sprite[paletteData.length][spriteData.length];
		tileSheets = new Image[2];
		commands = new short[2000];
	}

	/**
	 * Example: a 240 x 320 view gives 30 x 40 tiles, so the cache is 32 x 42 tiles, or 256 x 336
	 * px. A size that is not a multiple of 8 is rounded down first.
	 */
	void setViewport(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		int tileW = width >> 3;
		int tileH = height >> 3;

		cacheCols = tileW + 2;
		cacheRows = tileH + 2;
		cacheWidth = tileW + 2 << 3;
		cacheHeight = tileH + 2 << 3;

		cacheImage = Image.createImage(cacheWidth, cacheHeight);
	}

	/**
	 * Redraws a w by h pixel rectangle of the cache, starting at cache pixel (x, y) and wrapping
	 * at the cache edges. Each pass reaches at most the next 8 px boundary, so every piece lies
	 * inside one tile. The cache slot is mapped back to a map cell through cacheOriginX and
	 * cacheOriginY, adding one cache width or height of tiles for slots that have wrapped.
	 */
	private void blitTiles(int x, int y, int w, int h, int stride) {
		int startTileCol = (cacheOriginX >> 3) % cacheCols;
		int startTileRow = (cacheOriginY >> 3) % cacheRows;
		int sourceOffsetX = (cacheOriginX & 7) * cacheRows >> 3;
		int sourceOffsetY = (cacheOriginY & 7) * cacheCols >> 3;
		int baseCol = (cacheOriginX >> 3) - startTileCol;
		int baseRow = (cacheOriginY >> 3) - startTileRow;

		cacheGraphics = cacheImage.getGraphics();
		for (int rowY = y; h > 0;) {
			int tileH = 8 - (rowY & 7);
			if (tileH > h) {
				tileH = h;
			}

			int colX = x;
			int remainingW = w;
			while (remainingW > 0) {
				int tileW = 8 - (colX & 7);
				if (tileW > remainingW) {
					tileW = remainingW;
				}

				int tileIndex = baseCol + (colX >> 3);
				int rowOffset = baseRow + (rowY >> 3);
				if (colX >> 3 < startTileCol || colX >> 3 == startTileCol && rowY >> 3 < sourceOffsetX) {
					tileIndex += cacheCols;
				}
				if (rowY >> 3 < startTileRow || rowY >> 3 == startTileRow && colX >> 3 < sourceOffsetY) {
					rowOffset += cacheRows;
				}

				// A nonzero stride compares this cell with the map entry that distance away, which
				// for smoothScroll is the cell the same slot showed before the move; equal values
				// leave the slot as it is.
				int mapIndex = tileIndex + rowOffset * mapCols;
				int tile = map_BTN2[mapIndex];
				if (stride == 0 || tile != map_BTN2[mapIndex + stride]) {
					cacheGraphics.setClip(colX, rowY, tileW, tileH);
					if ((tile & 32768) == 0) {
						// Example: tile 83 has bits 0-3 equal to 3, bit 4 set and bits 5-8 equal
						// to 2, so it reads sheet 1 at source (24, 16), plus the offset inside the
						// tile.
						cacheGraphics.drawRegion(tileSheets[(tile & 16) >> 4], ((tile & 15) << 3) + (colX & 7), ((tile & 480) >> 2) + (rowY & 7), tileW, tileH, Sprite.TRANS_NONE, colX, rowY, Graphics.TOP | Graphics.LEFT);
					} else {
						// The source column is reflected inside the 8 px cell: a piece at tile
						// offset 2 with width 3 comes from offset 8 - 2 - 3 = 3, and TRANS_MIRROR
						// then flips it.
						cacheGraphics.drawRegion(tileSheets[(tile & 16) >> 4], ((tile & 15) << 3) + 8 - (colX & 7) - tileW, ((tile & 480) >> 2) + (rowY & 7), tileW, tileH, Sprite.TRANS_MIRROR, colX, rowY, Graphics.TOP | Graphics.LEFT);
					}
				}
				colX += tileW;
				if (colX >= cacheWidth) {
					colX -= cacheWidth;
				}
				remainingW -= tileW;
			}

			rowY += tileH;
			if (rowY >= cacheHeight) {
				rowY -= cacheHeight;
			}
			h -= tileH;
		}

		cacheGraphics = null;
	}

	private int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		return value > max ? max : value;
	}

	/**
	 * Loads the resource named by the bare index, such as /5, only while the slot is empty; any
	 * exception leaves the slot null.
	 */
	public void loadImage(int imageIndex) {
		try {
			if (images[imageIndex] == null) {
				images[imageIndex] = Image.createImage(new StringBuffer().append("/").append(imageIndex).toString());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Jumps without animation and repaints the whole cache. Example: a 64-column map is 512 px
	 * wide, so with a 256 px cache scrollX is clamped to 0..272 and cacheOriginX to 0..256; x =
	 * 100 gives scroll 100 and cache origin 92.
	 */
	public void scrollTo(int x, int y) {
		scrollX = (short) clamp(x, 0, (mapCols * 8) - cacheWidth + 16);
		scrollY = (short) clamp(y, 0, (mapRows * 8) - cacheHeight + 16);

		cacheOriginX = (short) clamp(x - 8, 0, (mapCols * 8) - cacheWidth);
		cacheOriginY = (short) clamp(y - 8, 0, (mapRows * 8) - cacheHeight);

		blitTiles(0, 0, cacheWidth, cacheHeight, 0);
	}

	/**
	 * Moves horizontally first and then vertically, in steps that stop at each 8 px boundary, so
	 * each step exposes at most one new tile column or row. Example: moving left from scrollX 13,
	 * the step is 13 - 8 = 5; moving right from 13, the next boundary of 16 gives a step of 3. The
	 * cache origin moves and strips are redrawn only while the scroll lies in the band where the
	 * origin is unclamped; outside that band only the scroll changes.
	 */
	public void smoothScroll(int targetX, int targetY) {
		int step;

		targetX = clamp(targetX, 0, (mapCols * 8) - cacheWidth + 16);
		while (scrollX > targetX) {
			step = scrollX - (scrollX - 1 & 0xFFFFFFF8);
			if (step > scrollX - targetX) {
				step = scrollX - targetX;
			}

			scrollX -= step;
			if (scrollX >= 8 && scrollX < (mapCols * 8) - cacheWidth + 8) {
				cacheOriginX -= step;

				int y = (cacheOriginX & 7) * cacheRows & 0xFFFFFFF8;
				int h = ((cacheOriginX & 7) + step) * cacheRows & 0xFFFFFFF8;
				// With stride cacheCols, the redrawn slot is compared with the map column one
				// cache width to the right, which the slot held before.
				blitTiles((cacheOriginX & 0xFFFFFFF8) % cacheWidth, y, 8, h - y, cacheCols);
			}
		}
		while (scrollX < targetX) {
			step = scrollX + 8 & 0xFFFFFFF8;
			step -= scrollX;
			if (step > targetX - scrollX) {
				step = targetX - scrollX;
			}

			scrollX += step;
			if (scrollX > 8 && scrollX <= (mapCols * 8) - cacheWidth + 8) {
				int y;
				int h;
				y = (cacheOriginX & 7) * cacheRows & 0xFFFFFFF8;
				h = ((cacheOriginX & 7) + step) * cacheRows & 0xFFFFFFF8;
				short oldCacheOriginX = cacheOriginX;
				cacheOriginX += step;
				// The strip is placed at the old origin, the slot leaving the left edge, and
				// compared with the column one cache width to the left.
				blitTiles((oldCacheOriginX & 0xFFFFFFF8) % cacheWidth, y, 8, h - y, -cacheCols);
			}
		}
		targetY = clamp(targetY, 0, (mapRows * 8) - cacheHeight + 16);
		while (scrollY > targetY) {
			step = scrollY - (scrollY - 1 & 0xFFFFFFF8);
			if (step > scrollY - targetY) {
				step = scrollY - targetY;
			}

			scrollY -= step;
			if (scrollY >= 8 && scrollY < (mapRows * 8) - cacheHeight + 8) {
				cacheOriginY -= step;
				int x = (cacheOriginY & 7) * cacheCols & 0xFFFFFFF8;
				int w = ((cacheOriginY & 7) + step) * cacheCols & 0xFFFFFFF8;
				// The vertical strides span one cache height of map rows, playing the same role as
				// cacheCols in the horizontal loops.
				blitTiles(x, (cacheOriginY & 0xFFFFFFF8) % cacheHeight, w - x, 8, mapCols * cacheRows);
			}
		}
		while (scrollY < targetY) {
			step = scrollY + 8 & 0xFFFFFFF8;
			step -= scrollY;
			if (step > targetY - scrollY) {
				step = targetY - scrollY;
			}

			scrollY += step;
			if (scrollY > 8 && scrollY <= (mapRows * 8) - cacheHeight + 8) {
				int x = (cacheOriginY & 7) * cacheCols & 0xFFFFFFF8;
				int w = ((cacheOriginY & 7) + step) * cacheCols & 0xFFFFFFF8;
				short oldCacheOriginX = cacheOriginY;
				cacheOriginY += step;
				blitTiles(x, (oldCacheOriginX & 0xFFFFFFF8) % cacheHeight, w - x, 8, -mapCols * cacheRows);
			}
		}
	}

	/*
	 * Assembles a PNG in memory from the sprite's header and pixel rows and the
	 * shared palette data, then wraps it in a Sprite.
	 */
	public void buildSprite(int spriteIndex, int paletteIndex) {
		// Indices below preloadCount come from the resource stream and are stored under palette 0,
		// whatever paletteIndex is.
		if (spriteIndex < preloadCount) {
			loadSprites(spriteIndex, spriteIndex);
		} else if (sprites[paletteIndex][spriteIndex] == null) {
			byte spriteDefinition[] = spriteData[spriteIndex];
			byte paletteDefinition[] = paletteData[paletteIndex];
			// Row length and row count are signed bytes, so the layout holds for values up to 127.
			// The buffer fits exactly: 826 is the 8 + 25 + 780 + 13 bytes before the rows, and 20
			// covers the 8 trailing sprite bytes and the 12-byte end block. Example: two 4-byte
			// rows give sliceLength 25 and an 871-byte buffer.
			int sliceLength = (spriteDefinition[0] + 1) * spriteDefinition[1] + 15;
			int offset = 0;

			byte pngBuffer[] = new byte[826 + sliceLength + 20];
			for (int count = 0; count < 8; count++) {
				pngBuffer[count + offset] = pngSignature[count];
			}
			offset += 8;

			for (int byteIndex = 0; byteIndex < 25; byteIndex++) {
				pngBuffer[byteIndex + offset] = spriteDefinition[byteIndex + 4];
			}
			offset += 25;

			for (int index = 0; index < 780; index++) {
				pngBuffer[index + offset] = paletteDefinition[index];
			}
			offset += 780;

			for (int idx = 0; idx < 13; idx++) {
				pngBuffer[idx + offset] = trnsChunk[idx];
			}
			offset += 13;

			for (int idx = 0; idx < 15; idx++) {
				pngBuffer[idx + offset] = spriteDefinition[idx + 29];
			}
			offset += 15;

			// each row is preceded by a filter byte
			for (int row = 0; row < spriteDefinition[1]; row++) {
				for (int col = 0; col < spriteDefinition[0]; col++) {
					// The +1 skips that byte, which stays 0 from array creation; source rows are
					// packed with no gap.
					pngBuffer[col + row * (1 + spriteDefinition[0]) + offset + 1] = spriteDefinition[44 + (col + row * spriteDefinition[0])];
				}
			}

			// Advances past the rows and their filter bytes, the (w + 1) * h counted in
			// sliceLength.
			offset += spriteDefinition[0] * spriteDefinition[1] + spriteDefinition[1];
			for (int i = 0; i < 8; i++) {
				pngBuffer[offset + i] = spriteDefinition[44 + spriteDefinition[0] * spriteDefinition[1] + i];
			}

			offset += 8;
			for (int i = 0; i < 12; i++) {
				pngBuffer[offset + i] = iendChunk[i];
			}

			sprites[paletteIndex][spriteIndex] = new Sprite(Image.createImage(pngBuffer, 0, pngBuffer.length));
		}
	}

	/**
	 * The resource holds a table of 4-byte ints followed by length-prefixed image records. The int
	 * at table position firstIndex is the byte distance from just after it to the first wanted
	 * record. Records firstIndex..lastIndex are then read in order into palette row 0. Any read or
	 * decode error stops loading silently and keeps the sprites already built.
	 */
	public void loadSprites(int firstIndex, int lastIndex) {
		int sliceSize = 0;

		try {
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/sprPng"));
			is.skipBytes(4 * firstIndex);
			sliceSize = is.readInt();

			is.skipBytes(sliceSize);
			for (int id = firstIndex; id <= lastIndex; id++) {
				int length = is.readInt();
				byte[] buffer = new byte[length];
				is.readFully(buffer);
				sprites[0][id] = new Sprite(Image.createImage(buffer, 0, buffer.length));
			}

			is.close();
			is = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	public void unloadSprite(int spriteIndex, int paletteIndex) {
		sprites[paletteIndex][spriteIndex] = null;
	}

	/**
	 * subType picks the shape in render, and the other arguments are reread per shape (colour
	 * components for 0, stroke style in x for 9). All values are truncated to 16 bits.
	 */
	public synchronized void addPrimitive(int x, int y, int width, int height, int subType) {
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) width;
		commands[commandCount++] = (short) height;
		commands[commandCount++] = (short) subType;
		commands[commandCount++] = 0;
	}

	/**
	 * render reads frameId as a transform selector from 0 to 7; any other value keeps the sprite's
	 * previous transform.
	 */
	public synchronized void addSprite(int x, int y, int spriteId, int paletteId, int frameId) {
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) spriteId;
		commands[commandCount++] = (short) paletteId;
		commands[commandCount++] = (short) frameId;
		commands[commandCount++] = 1;
	}

	/**
	 * render uses only imageId and anchor, passing anchor straight to drawImage.
	 */
	public synchronized void addImage(int x, int y, int imageId, int attr1, int anchor) {
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) imageId;
		commands[commandCount++] = (short) attr1;
		commands[commandCount++] = (short) anchor;
		commands[commandCount++] = 2;
	}

	/**
	 * A nonzero charset makes render draw from fontSheetAlt instead of fontSheet.
	 */
	public synchronized void addText(int x, int y, int charCode, int charset, int code) {
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) charCode;
		commands[commandCount++] = (short) charset;
		commands[commandCount++] = (short) code;
		commands[commandCount++] = 4;
	}

	public synchronized void clearCommands() {
		commandCount = 0;
	}

	/**
	 * Commands are not removed, so a queue that is not cleared is drawn again on the next call.
	 */
	public void render(Graphics g, int originX, int originY) {
		boolean isClipSet;
		int i;
		int j;
		boolean restoreClip;
		int clipX;
		int clipY;
		int clipW;
		int clipH;

		if (cacheImage == null) {
			return;
		}

		isClipSet = false;
		// Example: scrollX 300 with a 256 px cache starts j at -44 and draws a second copy at 212,
		// so the two copies cover the wrapped ring.
		for (i = -scrollY % cacheHeight; i < cacheHeight - 16; i += cacheHeight) {
			for (j = -scrollX % cacheWidth; j < cacheWidth - 16; j += cacheWidth) {
				g.drawImage(cacheImage, j, i, Graphics.TOP | Graphics.LEFT);
			}
		}

		restoreClip = false;
		clipX = 0;
		clipY = 0;
		clipW = 0;
		clipH = 0;

		int commandIndex = 0;
		while (commandIndex < commandCount) {
			int x = commands[commandIndex++];
			int y = commands[commandIndex++];
			short width = commands[commandIndex++];
			short height = commands[commandIndex++];
			short subType = commands[commandIndex++];
			short commandType = commands[commandIndex++];

			if (commandType == 0) {

				// World coordinates minus scroll; the originX, originY arguments only shift
				// sprites. Colour reads y, width and height and stroke x; ellipses are centred, and
				// case 10 is a 46 px arc centred on the point with start and extent angles.
				switch (subType) {
				case 0:
					g.setColor(y, width, height);
					break;

				case 9:
					g.setStrokeStyle(x);
					break;
				case 1:
					g.drawLine(x - scrollX, y - scrollY, width - scrollX, height - scrollY);
					break;

				case 2:
					g.drawArc((x - scrollX) - (width / 2), (y - scrollY) - (height / 2), width, height, 0, 360);
					break;

				case 3:
					g.fillArc((x - scrollX) - (width / 2), (y - scrollY) - (height / 2), width, height, 0, 360);
					break;
				case 10:
					g.fillArc((x - scrollX) - 23, (y - scrollY) - 23, 46, 46, width, height);
					break;

				case 4:
					g.drawRect(x - scrollX, y - scrollY, width, height);
					break;

				case 5:
					g.fillRect(x - scrollX, y - scrollY, width, height);
					break;

				case 6:
					g.drawRoundRect(x - scrollX, y - scrollY, width, height, 20, 20);
					break;

				case 7:
					g.fillRoundRect(x - scrollX, y - scrollY, width, height, 20, 20);
					break;

				}
			} else if (commandType == 1) {
				// For sprite commands, width and height carry the sprite and palette indices.
				byte[] spriteInfo = spriteData[width];

				if (sprites[height][width] == null) {
					buildSprite(width, height);
				}

				// Each case moves the reference point by spriteInfo bytes 2 and 3, swapped for the
				// quarter-turn cases.
				switch (subType) {
				case 0:
					x -= spriteInfo[2];
					y -= spriteInfo[3];
					sprites[height][width].setTransform(Sprite.TRANS_NONE);
					break;

				case 1:
					x += spriteInfo[3] - 1;
					y -= spriteInfo[2];
					sprites[height][width].setTransform(Sprite.TRANS_ROT90);
					break;

				case 2:
					x += spriteInfo[2] - 1;
					y += spriteInfo[3] - 1;
					sprites[height][width].setTransform(Sprite.TRANS_ROT180);
					break;

				case 3:
					x -= spriteInfo[3];
					y += spriteInfo[2] - 1;
					sprites[height][width].setTransform(Sprite.TRANS_ROT270);
					break;

				case 4:
					x += spriteInfo[2] - 1;
					y -= spriteInfo[3];
					sprites[height][width].setTransform(Sprite.TRANS_MIRROR);
					break;

				case 5:
					x -= spriteInfo[2];
					y += spriteInfo[3] - 1;
					sprites[height][width].setTransform(Sprite.TRANS_MIRROR_ROT180);
					break;

				case 6:
					x -= spriteInfo[3];
					y -= spriteInfo[2];
					sprites[height][width].setTransform(Sprite.TRANS_MIRROR_ROT270);
					break;

				case 7:
					x += spriteInfo[3] - 1;
					y += spriteInfo[2] - 1;
					sprites[height][width].setTransform(Sprite.TRANS_MIRROR_ROT90);
					break;

				default:
					break;
				}

				sprites[height][width].setRefPixelPosition((originX + x) - scrollX, (originY + y) - scrollY);
				sprites[height][width].paint(g);
			} else if (commandType == 2) {
				g.drawImage(images[width], x - scrollX, y - scrollY, subType);
			} else if (commandType == 3) {
				// Each case saves the current clip before clipping in scrolled coordinates.
				// subType 0 clips only the next command, because isClipSet delays the restore by
				// one pass. subType 1 keeps its clip until a subType 2 command restores the saved
				// one.
				if (subType == 0 || subType == 1) {
					if (subType == 0) {
						isClipSet = true;
					}
					clipX = g.getClipX();
					clipY = g.getClipY();
					clipW = g.getClipWidth();
					clipH = g.getClipHeight();

					g.setClip((x - scrollX), (y - scrollY), width, height);
				} else if (subType == 2) {
					restoreClip = true;
				}
			} else if (commandType == 4) {
				char character = (char) width;

				// Text ignores scroll and the originX, originY arguments. Characters from 32 sit in
				// a 13-column grid: 'A' (65) is cell 33, column 7, row 2. The clip is then reset to
				// the full view, dropping any command clip.
				g.setClip(x, y, fontCharWidth, fontCharHeight);

				g.drawImage(height == 0 ? images[fontSheet] : images[fontSheetAlt], x - ((character - 32) % 13) * fontCharWidth, y - ((character - 32) / 13) * fontCharHeight, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, viewWidth, viewHeight);
			}

			if (isClipSet) {
				isClipSet = false;
				restoreClip = true;
				continue;
			}

			if (restoreClip) {
				g.setClip(clipX, clipY, clipW, clipH);
				restoreClip = false;
			}

		}
	}

	void loadTileSheets(int mapId) {
		try {
			// Example: mapId 3 loads /t30 and /t31. If a load fails, any sheet not replaced keeps
			// its earlier image.
			tileSheets[0] = Image.createImage(new StringBuffer().append("/t").append(mapId).append("0").toString());
			tileSheets[1] = Image.createImage(new StringBuffer().append("/t").append(mapId).append("1").toString());
		} catch (Exception e) {
		}
	}

}
