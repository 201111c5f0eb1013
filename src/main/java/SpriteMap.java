/*
 * Scrolls a tile map through a wrapping cache image, builds sprite images from stored pixel data
 * and palettes, and replays a per-frame list of draw commands. allocate must run after imageCount,
 * palettes and sprites are set. setViewSize, the tile images and the static tileData must be ready
 * before scrollTo or moveCamera. scrollTo redraws the whole cache, while moveCamera redraws only
 * the slices that moving exposes. Each frame, beginFrame restarts the list, the draw methods
 * append six-short records, and renderCommands blits the cache at the scroll position and runs the
 * records in order.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class SpriteMap {
	public int preloadCount = 0;
	/**
	 * Indexed [palette][sprite] and filled lazily by ensureSprite or loadSpriteRange.
	 */
	public Sprite[][] spriteImages;
	/**
	 * Images named by their index and loaded by loadImage; font, symbol and type 2 commands read
	 * from here.
	 */
	public Image[] images;
	public int imageCount;
	/**
	 * Cache size in tiles and pixels: the view's whole tiles plus one spare tile on each side.
	 */
	private int cacheTilesW;
	private int cacheTilesH;
	private int cacheWidth;
	private int cacheHeight;
	private Image cache;
	private Graphics cacheGraphics;
	int viewWidth;
	int viewHeight;
	public int mapTilesW;
	public int mapTilesH;
	/**
	 * Map tile codes stored row by row, each row being mapTilesW entries; shared by all instances.
	 */
	static short[] tileData = null;
	/**
	 * View position in map pixels, used to offset the cache blit and every command except
	 * characters.
	 */
	public short scrollX;
	public short scrollY;
	/**
	 * Map pixel of the cache's left and top edges, kept 8 pixels before the view while the view is
	 * away from the map edges.
	 */
	private short tileX;
	private short tileY;
	Image[] tileImages;
	public byte[][] sprites;
	public byte[][] palettes;
	public int spacing;
	public int fontImageIndex;
	public int symbolImageIndex;
	public int charWidth;
	public int charHeight;
	/**
	 * Six shorts per command: x, y, width, height, sub type and command type.
	 */
	private short[] commands;
	public int commandCount;

	/**
	 * imageCount, palettes and sprites must be set first; 2000 shorts hold at most 333 commands
	 * per frame, and more throw an index exception.
	 */
	public void allocate() {
		this.images = new Image[this.imageCount];
		this.spriteImages = new Sprite[this.palettes.length][this.sprites.length];
		// Two tile images, chosen by bit 4 of a tile code.
		this.tileImages = new Image[2];
		this.commands = new short[2000];
	}

	void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		// Only whole tiles count: a width of 130 gives 16 tiles, so the cache is 18 tiles or 144
		// pixels wide.
		int tilesW = width >> 3;
		int tilesH = height >> 3;
		this.cacheTilesW = tilesW + 2;
		this.cacheTilesH = tilesH + 2;
		this.cacheWidth = tilesW + 2 << 3;
		this.cacheHeight = tilesH + 2 << 3;
		this.cache = Image.createImage(this.cacheWidth, this.cacheHeight);
	}

	// Redraws a region of the wrapping tile cache; with a non-zero offset only tiles that differ from the neighbour at that offset are drawn
	private void drawTiles(int startX, int startY, int width, int height, int compareOffset) {

		// The cache wraps on both axes, so map column c sits in cache column c mod cacheTilesW,
		// and wrapColumn is where the cache's first map column lands. Cells left of it already
		// hold columns one wrap further on. moveCamera refills a column a few rows at a time, so
		// the wrap column is split too: its rows above splitRow hold the newer column. With 16
		// cache rows and tileX & 7 equal to 3, splitRow is 6.
		int wrapColumn = (this.tileX >> 3) % this.cacheTilesW;
		int wrapRow = (this.tileY >> 3) % this.cacheTilesH;
		int splitRow = (this.tileX & 7) * this.cacheTilesH >> 3;
		// splitColumn does the same for the wrap row during vertical scrolling.
		int splitColumn = (this.tileY & 7) * this.cacheTilesW >> 3;
		// Cache column 0 shows map column baseColumn, or baseColumn plus cacheTilesW once it has
		// wrapped; rows work the same way.
		int baseColumn = (this.tileX >> 3) - wrapColumn;
		int baseRow = (this.tileY >> 3) - wrapRow;
		this.cacheGraphics = this.cache.getGraphics();

		int y = startY;
		while (height > 0) {
			// Rows and cells are cut at tile edges, so a start inside a tile draws only the rest
			// of that tile.
			int rowHeight = 8 - (y & 7);
			if (rowHeight > height) {
				rowHeight = height;
			}

			int x = startX;
			int cellWidth;
			for (int remaining = width; remaining > 0; remaining -= cellWidth) {
				cellWidth = 8 - (x & 7);
				if (cellWidth > remaining) {
					cellWidth = remaining;
				}

				int column = baseColumn + (x >> 3);
				int row = baseRow + (y >> 3);
				if (x >> 3 < wrapColumn || x >> 3 == wrapColumn && y >> 3 < splitRow) {
					column += this.cacheTilesW;
				}

				if (y >> 3 < wrapRow || y >> 3 == wrapRow && x >> 3 < splitColumn) {
					row += this.cacheTilesH;
				}

				// The region and offset must keep tileIndex and tileIndex plus compareOffset
				// inside tileData.
				int tileIndex = column + row * this.mapTilesW;
				short tile = tileData[tileIndex];
				// A cell that already shows the tile replacing it is skipped; the offset points
				// from the new tile to the one the cell holds.
				if (compareOffset == 0 || tile != tileData[tileIndex + compareOffset]) {
					this.cacheGraphics.setClip(x, y, cellWidth, rowHeight);
					// bit 15 marks a horizontally mirrored tile
					if ((tile & 0x8000) == 0) {
						// Bit 4 picks the tile image, bits 0 to 3 give the source column and bits
						// 5 to 8 the source row, both in 8-pixel steps. Tile 0x25 is image 0,
						// source x 40, source y 8.
						this.cacheGraphics
								.drawRegion(this.tileImages[(tile & 16) >> 4], ((tile & 15) << 3) + (x & 7),
										((tile & 480) >> 2) + (y & 7), cellWidth, rowHeight, Sprite.TRANS_NONE, x, y,
										Graphics.TOP | Graphics.LEFT);
					} else {
						// Mirrored cells read from the opposite side of the source tile: a cell
						// starting 2 pixels in with width 6 reads source pixels 0 to 5.
						this.cacheGraphics
								.drawRegion(this.tileImages[(tile & 16) >> 4], ((tile & 15) << 3) + 8 - (x & 7)
										- cellWidth, ((tile & 480) >> 2) + (y & 7), cellWidth, rowHeight, Sprite.TRANS_MIRROR, x,
										y, Graphics.TOP | Graphics.LEFT);
					}
				}

				x += cellWidth;
				// Positions wrap at the cache edge, so a region may straddle it.
				if (x >= this.cacheWidth) {
					x -= this.cacheWidth;
				}
			}

			y += rowHeight;
			if (y >= this.cacheHeight) {
				y -= this.cacheHeight;
			}

			height -= rowHeight;
		}

		this.cacheGraphics = null;
	}

	/**
	 * Tests min first, so when max is below min, a value under min gives min and any other value
	 * gives max.
	 */
	private int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		} else {
			return value > max ? max : value;
		}
	}

	/**
	 * Does nothing if the image is already loaded; a failed load leaves the slot null.
	 */
	public void loadImage(int index) {
		try {
			if (this.images[index] == null) {
				this.images[index] = Image.createImage("/" + index);
			}
		} catch (Exception e) {
		}

	}

	public void unloadImage(int index) {
		if (this.images[index] != null) {
			this.images[index] = null;
		}

	}

	/**
	 * scrollX may run 16 pixels past the last cache-wide window while tileX stops at it, so near
	 * the map edges the view slides across the cache with no redraw. A 40-tile map and a 144-pixel
	 * cache give scrollX up to 192 and tileX up to 176.
	 */
	public void scrollTo(int x, int y) {
		this.scrollX = (short)this.clamp(x, 0, this.mapTilesW * 8 - this.cacheWidth + 16);
		this.scrollY = (short)this.clamp(y, 0, this.mapTilesH * 8 - this.cacheHeight + 16);
		this.tileX = (short)this.clamp(x - 8, 0, this.mapTilesW * 8 - this.cacheWidth);
		this.tileY = (short)this.clamp(y - 8, 0, this.mapTilesH * 8 - this.cacheHeight);
		// Redraws every cache cell with no comparison.
		this.drawTiles(0, 0, this.cacheWidth, this.cacheHeight, 0);
	}

	/**
	 * Moves the horizontal axis first, then the vertical one. Each step stays within an 8-pixel
	 * boundary, so it touches a single cache column or row. tileX follows scrollX only while
	 * scrollX is within the band where the cache must move.
	 */
	public void moveCamera(int x, int y) {
		int targetX = this.clamp(x, 0, this.mapTilesW * 8 - this.cacheWidth + 16);

		while (this.scrollX > targetX) {
			// Leftward, the step from 21 is 5, down to 16; from 16 it is a full 8.
			int step = this.scrollX - (this.scrollX - 1 & -8);
			if (step > this.scrollX - targetX) {
				step = this.scrollX - targetX;
			}

			this.scrollX -= step;
			if (this.scrollX >= 8 && this.scrollX < this.mapTilesW * 8 - this.cacheWidth + 8) {
				this.tileX -= step;
				// tileX drops first, so the rows between the new and old split are refilled with
				// the column coming back into view. Each is compared with the tile cacheTilesW
				// columns to the right, which the cell still holds.
				int from = (this.tileX & 7) * this.cacheTilesH & -8;
				int to = ((this.tileX & 7) + step) * this.cacheTilesH & -8;
				this.drawTiles((this.tileX & -8) % this.cacheWidth, from, 8, to - from, this.cacheTilesW);
			}
		}

		while (this.scrollX < targetX) {
			// Rightward, the step reaches the next multiple of 8: from 21 it is 3.
			int step = (this.scrollX + 8 & -8) - this.scrollX;
			if (step > targetX - this.scrollX) {
				step = targetX - this.scrollX;
			}

			this.scrollX += step;
			if (this.scrollX > 8 && this.scrollX <= this.mapTilesW * 8 - this.cacheWidth + 8) {
				// from and to are the pixel rows the split row passes. With 16 cache rows, tileX &
				// 7 at 3 and a step of 2, they are 48 and 80, so four rows are redrawn.
				int from = (this.tileX & 7) * this.cacheTilesH & -8;
				int to = ((this.tileX & 7) + step) * this.cacheTilesH & -8;
				short previousX = this.tileX;
				this.tileX += step;
				// The column being left behind takes the map column cacheTilesW further right, and
				// minus cacheTilesW compares it with what it held.
				this.drawTiles((previousX & -8) % this.cacheWidth, from, 8, to - from,
						-this.cacheTilesW);
			}
		}

		// The vertical pass repeats the same steps with rows and columns swapped. A wrap of
		// cacheTilesH rows is an index offset of mapTilesW times cacheTilesH.
		int targetY = this.clamp(y, 0, this.mapTilesH * 8 - this.cacheHeight + 16);

		while (this.scrollY > targetY) {
			int step = this.scrollY - (this.scrollY - 1 & -8);
			if (step > this.scrollY - targetY) {
				step = this.scrollY - targetY;
			}

			this.scrollY -= step;
			if (this.scrollY >= 8 && this.scrollY < this.mapTilesH * 8 - this.cacheHeight + 8) {
				this.tileY -= step;
				int from = (this.tileY & 7) * this.cacheTilesW & -8;
				int to = ((this.tileY & 7) + step) * this.cacheTilesW & -8;
				this.drawTiles(from, (this.tileY & -8) % this.cacheHeight, to - from, 8,
						this.mapTilesW * this.cacheTilesH);
			}
		}

		while (this.scrollY < targetY) {
			int step = (this.scrollY + 8 & -8) - this.scrollY;
			if (step > targetY - this.scrollY) {
				step = targetY - this.scrollY;
			}

			this.scrollY += step;
			if (this.scrollY > 8 && this.scrollY <= this.mapTilesH * 8 - this.cacheHeight + 8) {
				int from = (this.tileY & 7) * this.cacheTilesW & -8;
				int to = ((this.tileY & 7) + step) * this.cacheTilesW & -8;
				short previousY = this.tileY;
				this.tileY += step;
				this.drawTiles(from, (previousY & -8) % this.cacheHeight, to - from, 8,
						-this.mapTilesW * this.cacheTilesH);
			}
		}

	}

	// Builds the sprite as a PNG from its stored header and pixel rows plus the chosen palette
	public void ensureSprite(int spriteIndex, int paletteIndex) {
		// Sprites below preloadCount come whole from the resource read by loadSpriteRange and are
		// stored under palette 0.
		if (spriteIndex < this.preloadCount) {
			this.loadSpriteRange(spriteIndex, spriteIndex);
		} else {
			if (this.spriteImages[paletteIndex][spriteIndex] == null) {
				byte[] info = this.sprites[spriteIndex];
				byte[] palette = this.palettes[paletteIndex];
				// Each pixel row gets one extra leading byte, left 0, which PNG reads as filter
				// type None; the 15 counts the bytes placed just before the rows.
				int dataLength = (info[0] + 1) * info[1] + 15;
				// With info[0] at 10 and info[1] at 4, dataLength is 59 and the array is 905
				// bytes. Rows start at 842, 853, 864 and 875, the 8 trailing bytes sit at 885, and
				// the closing block at 893.
				byte[] png = new byte[826 + dataLength + 20];

				int i;
				for (i = 0; i < 8; ++i) {
					png[i] = pngSignature[i];
				}

				// Sprite bytes 4 to 28 go at offset 8, bytes 29 to 43 just before the rows, the
				// pixel rows start at byte 44, and the 8 bytes after the rows close the data.
				for (i = 0; i < 25; ++i) {
					png[i + 8] = info[i + 4];
				}

				// Each palette supplies exactly 780 bytes, copied as they stand at offset 33.
				for (i = 0; i < 780; ++i) {
					png[i + 33] = palette[i];
				}

				for (i = 0; i < 13; ++i) {
					png[i + 813] = pngTrnsChunk[i];
				}

				for (i = 0; i < 15; ++i) {
					png[i + 826] = info[i + 29];
				}

				int row;
				for (row = 0; row < info[1]; ++row) {
					for (i = 0; i < info[0]; ++i) {
						png[i + row * (info[0] + 1) + 842] = info[44 + i + row * info[0]];
					}
				}

				for (i = 0; i < 8; ++i) {
					png[i + 826 + dataLength] = info[i + 44 + info[0] * info[1]];
				}

				for (i = 0; i < 12; ++i) {
					png[i + 826 + dataLength + 8] = pngIendChunk[i];
				}

				// Only this sprite and palette pair is built; other palettes of the same sprite
				// stay separate entries.
				this.spriteImages[paletteIndex][spriteIndex] = new Sprite(Image.createImage(png, 0, png.length));
			}

		}
	}

	/**
	 * The resource opens with 4-byte ints; entry first gives the distance from its own end to that
	 * sprite, and each sprite is a length int followed by its bytes. A failed read stops silently
	 * and leaves later spriteImages null.
	 */
	public void loadSpriteRange(int first, int last) {
		DataInputStream stream = null;
		int paletteIndex = 0;

		try {
			stream = new DataInputStream(this.getClass().getResourceAsStream("/sprPng"));
			// With first at 2, this skips 8 bytes, reads the entry at bytes 8 to 11 and then skips
			// its value from offset 12. Each later sprite is read straight after the previous one.
			stream.skipBytes(4 * first);
			stream.skipBytes(stream.readInt());

			for (int index = first; index <= last; ++index) {
				byte[] data = new byte[stream.readInt()];
				stream.readFully(data);
				this.spriteImages[paletteIndex][index] = new Sprite(Image.createImage(data, 0, data.length));
			}

			stream.close();
			stream = null;
		} catch (Exception e) {
		}

	}

	public void unloadSprite(int spriteIndex, int paletteIndex) {
		this.spriteImages[paletteIndex][spriteIndex] = null;
	}

	/**
	 * Type 0: the sub type picks the shape or setting that renderCommands applies.
	 */
	public synchronized void drawPrimitive(int x, int y, int width, int height, int subType) {
		this.commands[this.commandCount++] = (short) x;
		this.commands[this.commandCount++] = (short) y;
		this.commands[this.commandCount++] = (short) width;
		this.commands[this.commandCount++] = (short) height;
		this.commands[this.commandCount++] = (short) subType;
		this.commands[this.commandCount++] = 0;
	}

	/**
	 * Type 1: width carries the sprite index, height the palette index and the sub type the
	 * transform.
	 */
	public synchronized void drawSprite(int x, int y, int width, int height, int subType) {
		this.commands[this.commandCount++] = (short) x;
		this.commands[this.commandCount++] = (short) y;
		this.commands[this.commandCount++] = (short) width;
		this.commands[this.commandCount++] = (short) height;
		this.commands[this.commandCount++] = (short) subType;
		this.commands[this.commandCount++] = 1;
	}

	/**
	 * Type 2: width is the image index and the sub type the anchor; height is not read.
	 */
	public synchronized void drawImage(int x, int y, int width, int height, int subType) {
		this.commands[this.commandCount++] = (short) x;
		this.commands[this.commandCount++] = (short) y;
		this.commands[this.commandCount++] = (short) width;
		this.commands[this.commandCount++] = (short) height;
		this.commands[this.commandCount++] = (short) subType;
		this.commands[this.commandCount++] = 2;
	}

	/**
	 * Type 4: width is the character code; a height of 0 picks the font image and any other value
	 * the symbol image.
	 */
	public synchronized void drawChar(int x, int y, int width, int height, int subType) {
		this.commands[this.commandCount++] = (short) x;
		this.commands[this.commandCount++] = (short) y;
		this.commands[this.commandCount++] = (short) width;
		this.commands[this.commandCount++] = (short) height;
		this.commands[this.commandCount++] = (short) subType;
		this.commands[this.commandCount++] = 4;
	}

	/**
	 * Earlier records are overwritten rather than cleared.
	 */
	public synchronized void beginFrame() {
		this.commandCount = 0;
	}

	public void renderCommands(Graphics graphics, int originX, int originY) {
		// Nothing is drawn until setViewSize has built the cache.
		if (this.cache == null) {
			return;
		}

		int clipX = 0;
		int clipY = 0;
		int clipWidth = 0;
		int clipHeight = 0;
		int clipState = 0;
		int index = 0;

		// The cache is drawn up to twice per axis so its wrapped halves line up with the view.
		// With cacheWidth 144 and scrollX 200, offsetX starts at -56 and the second copy lands at
		// 88.
		for (int offsetY = -this.scrollY % this.cacheHeight; offsetY < this.cacheHeight - 16; offsetY += this.cacheHeight) {
			for (int offsetX = -this.scrollX % this.cacheWidth; offsetX < this.cacheWidth - 16; offsetX += this.cacheWidth) {
				graphics.drawImage(this.cache, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}

		while (index < this.commandCount) {
			int x = this.commands[index++];
			int y = this.commands[index++];
			short width = this.commands[index++];
			short height = this.commands[index++];
			short subType = this.commands[index++];
			short cmdType = this.commands[index++];

			if (cmdType == 0) {
				switch (subType) {
					case 0:
						// Sub type 0 takes red, green and blue from y, width and height; x is not
						// read.
						graphics.setColor(y, width, height);
						break;
					case 1:
						// For lines, width and height are the end point.
						graphics.drawLine(x - this.scrollX, y - this.scrollY, width - this.scrollX,
										   height - this.scrollY);
						break;
					case 2:
						// Arcs and circles are centred on x and y.
						graphics.drawArc(x - this.scrollX - width / 2, y - this.scrollY - height / 2, width, height, 0, 360);
						break;
					case 3:
						graphics.fillArc(x - this.scrollX - width / 2, y - this.scrollY - height / 2, width, height, 0, 360);
						break;
					case 4:
						graphics.drawRect(x - this.scrollX, y - this.scrollY, width, height);
						break;
					case 5:
						graphics.fillRect(x - this.scrollX, y - this.scrollY, width, height);
						break;
					case 6:
						graphics.drawRoundRect(x - this.scrollX, y - this.scrollY, width, height, 20, 20);
						break;
					case 7:
						graphics.fillRoundRect(x - this.scrollX, y - this.scrollY, width, height, 20, 20);
						break;
					case 8:
					default:
						break;
					case 9:
						graphics.setStrokeStyle(x);
						break;
					case 10:
						// Sub type 10 draws a fixed 46-pixel pie slice, using width and height as
						// the start angle and arc angle.
						graphics.fillArc(x - this.scrollX - 23, y - this.scrollY - 23, 46, 46, width, height);
				}
			} else if (cmdType == 1) {
				byte[] spriteInfo = this.sprites[width];

				// Built on first use for this palette.
				if (this.spriteImages[height][width] == null) {
					this.ensureSprite(width, height);
				}

				switch (subType) {
					case 0:
						// Bytes 2 and 3 are the reference offsets. Sub types
						// 0-3 rotate by 0, 90, 180 and 270 degrees, 4-7 are the mirrored forms,
						// and the offsets swap and flip to match.
						x -= spriteInfo[2];
						y -= spriteInfo[3];
						this.spriteImages[height][width].setTransform(Sprite.TRANS_NONE);
						break;
					case 1:
						x += spriteInfo[3] - 1;
						y -= spriteInfo[2];
						this.spriteImages[height][width].setTransform(Sprite.TRANS_ROT90);
						break;
					case 2:
						x += spriteInfo[2] - 1;
						y += spriteInfo[3] - 1;
						this.spriteImages[height][width].setTransform(Sprite.TRANS_ROT180);
						break;
					case 3:
						x -= spriteInfo[3];
						y += spriteInfo[2] - 1;
						this.spriteImages[height][width].setTransform(Sprite.TRANS_ROT270);
						break;
					case 4:
						x += spriteInfo[2] - 1;
						y -= spriteInfo[3];
						this.spriteImages[height][width].setTransform(Sprite.TRANS_MIRROR);
						break;
					case 5:
						x -= spriteInfo[2];
						y += spriteInfo[3] - 1;
						this.spriteImages[height][width].setTransform(Sprite.TRANS_MIRROR_ROT180);
						break;
					case 6:
						x -= spriteInfo[3];
						y -= spriteInfo[2];
						this.spriteImages[height][width].setTransform(Sprite.TRANS_MIRROR_ROT270);
						break;
					case 7:
						x += spriteInfo[3] - 1;
						y += spriteInfo[2] - 1;
						this.spriteImages[height][width].setTransform(Sprite.TRANS_MIRROR_ROT90);
					case 8:
					default:
				}

				// The reference pixel includes the origin passed in; other commands ignore the
				// origin.
				this.spriteImages[height][width].setRefPixelPosition(originX + x - this.scrollX, originY + y - this.scrollY);
				this.spriteImages[height][width].paint(graphics);
			} else if (cmdType == 2) {
				graphics.drawImage(this.images[width], x - this.scrollX, y - this.scrollY, subType);
			} else if (cmdType == 3) {
				// Sub type 1 keeps its clip until a sub type 2 command restores the saved one;
				// only one saved clip is kept.
				if (subType == 0 || subType == 1) {
					if (subType == 0) {
						clipState = 1;
					}

					clipX = graphics.getClipX();
					clipY = graphics.getClipY();
					clipWidth = graphics.getClipWidth();
					clipHeight = graphics.getClipHeight();
					graphics.setClip(x - this.scrollX, y - this.scrollY, width, height);
				} else if (subType == 2) {
					clipState = 2;
				}
			} else if (cmdType == 4) {
				// Glyphs sit in a grid of 13 per row starting at code 32, and the image is shifted
				// so the wanted cell falls under the clip. 'A', code 65, is index 33: column 7,
				// row 2.
				char character = Character.toUpperCase((char) width);
				graphics.setClip(x, y, this.charWidth, this.charHeight);
				graphics.drawImage(height == 0 ?
									this.images[this.fontImageIndex] : 
									this.images[this.symbolImageIndex],
									x - (character - 32) % 13 * this.charWidth, 
									y - (character - 32) / 13 * this.charHeight,
									Graphics.TOP | Graphics.LEFT);
				// The clip returns to the full view size given to setViewSize.
				graphics.setClip(0, 0, viewWidth, viewHeight);
			}

			// a clip set with sub type 0 applies to the next command only
			if (clipState == 1) {
				clipState = 2;
			} else if (clipState == 2) {
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				clipState = 0;
			}
		}

	}

	/**
	 * Tile set 3 loads images named t30 and t31; a failed load keeps whatever that slot held
	 * before.
	 */
	void loadTileImages(int tileSetIndex) {
		try {
			this.tileImages[0] = Image.createImage("/t" + tileSetIndex + "0");
			this.tileImages[1] = Image.createImage("/t" + tileSetIndex + "1");
		} catch (Exception e) {
		}
	}

	/**
	 * Fixed byte blocks copied into each PNG built by ensureSprite.
	 */
	private static final byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
	private static final byte[] pngTrnsChunk = new byte[]{0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
	private static final byte[] pngIendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
}
