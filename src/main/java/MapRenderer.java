/*
 * Scrolls a tile map through a wrapping off-screen buffer and replays a queue of drawing commands
 * over it each frame. allocateArrays and createBuffers must run before anything else, since every
 * later method uses the arrays and images they create. scrollTo redraws the whole buffer;
 * smoothScrollTo redraws only the tile strips that scroll into view. Callers queue primitives,
 * sprites, images, clips and text, and then paint copies the buffer into the view, replays the
 * queue in view coordinates and puts the result on the target Graphics. The queue methods,
 * clearCommands and paint are synchronized on the instance, so queuing and painting from different
 * threads do not interleave.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
{
	/**
	 * Buffer size in tiles: the visible tiles plus a one-tile margin on each side.
	 */
	private int tileCols, tileRows;
	/**
	 * Buffer size in pixels, 8 per tile; for example width 20 and height 24 give 176 by 208.
	 */
	private int bufferWidth, bufferHeight;
	private Image backBuffer, viewBuffer;
	private Graphics backGraphics, viewGraphics;
	private DirectGraphics directViewGraphics;
	/**
	 * Map pixel at the buffer's top-left tile edge; it stays 8 less than the view offset except
	 * where the map edge clamps it.
	 */
	private int scrollPixelX, scrollPixelY;
	public int offsetX, offsetY;
	public int tileImageIndex = 0;
	public Image[] tileImages;
	public static int tileImageCount;
	/**
	 * Per-sprite byte records: bytes 0 to 3 are used as size and anchor values, and the image
	 * chunks that buildPng copies follow them.
	 */
	public byte[][] tileData;
	public byte[][] paletteData;
	private Image[] images;
	public static int imageCount;
	/**
	 * One short per map cell, row-major with mapTileWidth cells per row; bit 15 selects altTile
	 * and the low bits pick the tile within the strip.
	 */
	public short[] tileMap;
	public int mapTileWidth;
	public int mapPixelWidth, mapPixelHeight;
	private Image altTile;
	public int fontIndex, altFontIndex;
	public int extraValue, upperFontIndex;
	public int charWidth, charHeight;
	public int upperCharWidth, upperCharHeight;
	private Image[][] renderedTiles;
	/**
	 * Flat queue of six shorts per command; the last short is the kind: 0 primitive, 1 sprite, 2
	 * image, 3 clip, 4 text.
	 */
	private short[] commands;
	private int commandCount;
	
	private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	private static final byte[] pngTransparencyChunk = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
	private static final byte[] pngEndChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	/**
	 * Must run after tileData, paletteData and both static counts are set. renderedTiles starts
	 * all null and is filled on demand by buildPng.
	 */
	public final void allocateArrays()
	{
		renderedTiles = new Image[paletteData.length][tileData.length];
		// 2000 shorts hold 333 commands; queuing more in one frame throws
		// ArrayIndexOutOfBoundsException.
		commands = new short[2000];
		images = new Image[imageCount];
		tileImages = new Image[tileImageCount];
	}

	public final void createBuffers(int width, int height)
	{
		tileCols = width + 2;
		tileRows = height + 2;
		bufferWidth = (width + 2 << 3);
		bufferHeight = (height + 2 << 3);
		// The old images are dropped first, so they are no longer referenced while the
		// replacements are allocated.
		backBuffer = null;
		viewBuffer = null;
		backGraphics = null;
		viewGraphics = null;
		directViewGraphics = null;
		backBuffer = Image.createImage(bufferWidth, bufferHeight);
		// The view is 16 pixels smaller on each axis, which leaves out the margin tiles.
		viewBuffer = Image.createImage(bufferWidth - 16, bufferHeight - 16);
		backGraphics = backBuffer.getGraphics();
		viewGraphics = viewBuffer.getGraphics();
		directViewGraphics = DirectUtils.getDirectGraphics(viewGraphics);
	}

	public final void createAltTile()
	{
		altTile = null;
		// Only the first 8-pixel column of the strip is copied.
		Image tempImage = Image.createImage(8, tileImages[tileImageIndex].getHeight());
		// horizontally mirrored copy of the tile strip
		DirectUtils.getDirectGraphics(tempImage.getGraphics()).drawImage(tileImages[tileImageIndex], 0, 0, Graphics.TOP | Graphics.LEFT, 8192);
		// Takes an immutable copy of the mirrored mutable image.
		altTile = Image.createImage(tempImage);
	}

	/**
	 * Redraws a rectangle of the ring-shaped back buffer in tile-aligned pieces. A stride of 0
	 * forces every cell to be redrawn. A nonzero stride skips any cell whose new map value equals
	 * the value stride entries away in tileMap, which is the tile the cell held before the scroll.
	 */
	private void drawTileRegion(int dstX, int dstY, int width, int height, int stride)
	{
		int startTileX = (scrollPixelX >> 3) % tileCols;
		int startTileY = (scrollPixelY >> 3) % tileRows;
		// During horizontal scrolling the seam column is updated a few rows per pixel, so edgeY
		// rows of it already hold the next wrap. For example, with 28 rows and scrollPixelX & 7
		// equal to 4, edgeY is 14.
		int edgeY = ((scrollPixelX & 0x7) * tileRows) >> 3;
		int edgeX = ((scrollPixelY & 0x7) * tileCols) >> 3;
		int baseTileX = (scrollPixelX >> 3) - startTileX;
		int baseTileY = (scrollPixelY >> 3) - startTileY;
		int ty = dstY;
		while (height > 0)
		{
			int stepY = 8 - (ty & 7);
			if (stepY > height)
				stepY = height;
			backGraphics.setClip(0, ty, bufferWidth, stepY);
			int tx = dstX;
			int remainingWidth = width;
			while (remainingWidth > 0)
			{
				int stepX = 8 - (tx & 7);
				if (stepX > remainingWidth)
					stepX = remainingWidth;
				int tileX = baseTileX + (tx >> 3);
				int tileY = baseTileY + (ty >> 3);
				// Buffer columns left of the seam, and the already updated rows of the seam
				// column, show the map tiles one buffer width further on.
				if ((tx >> 3) < startTileX || (tx >> 3) == startTileX && (ty >> 3) < edgeY)
					tileX += tileCols;
				if ((ty >> 3) < startTileY || (ty >> 3) == startTileY && (tx >> 3) < edgeX)
					tileY += tileRows;
				int index = tileX + tileY * mapTileWidth;
				short mapValue = tileMap[index];
				if (stride == 0 || mapValue != tileMap[index + stride])
					backGraphics.drawImage((mapValue & 0x8000) == 0 ? tileImages[tileImageIndex] : altTile, tx & 0xFFFFFFF8, (ty & 0xFFFFFFF8) - ((mapValue << 3) & 0x3FFF8), Graphics.TOP | Graphics.LEFT);
				tx += stepX;
				remainingWidth -= stepX;
				// Wrap in the ring so that a region may cross the buffer edge.
				if (tx >= bufferWidth)
					tx -= bufferWidth;
			}
			ty += stepY;
			height -= stepY;
			if (ty >= bufferHeight)
				ty -= bufferHeight;
		}
	}

	private static int clamp(int value, int minValue, int maxValue)
	{
		// The lower bound is always 0, whatever minValue is passed.
		if (value < 0)
			return 0;
		if (value > maxValue)
			return maxValue;
		return value;
	}

	/**
	 * Loads the resource "/index.png" only if the slot is empty; any failure leaves the slot null.
	 */
	public final void loadImage(int index)
	{
		try
		{
			if (images[index] == null)
				images[index] = Image.createImage("/" + index + ".png");
		}
		catch (Exception ex)
		{
		}
	}

	public final void unloadImage(int index)
	{
		if (images[index] != null)
			images[index] = null;
		System.gc();
	}

	public final void scrollTo(int posX, int posY)
	{
		// The view offset may run 16 pixels further than the buffer origin, so the buffer keeps an
		// 8-pixel tile margin around the view.
		offsetX = (short) clamp(posX, 0, mapPixelWidth - bufferWidth + 16);
		offsetY = (short) clamp(posY, 0, mapPixelHeight - bufferHeight + 16);
		scrollPixelX = (short) clamp(posX - 8, 0, mapPixelWidth - bufferWidth);
		scrollPixelY = (short) clamp(posY - 8, 0, mapPixelHeight - bufferHeight);
		// Stride 0: every cell is drawn, with nothing to compare against.
		drawTileRegion(0, 0, bufferWidth, bufferHeight, 0);
	}

	/**
	 * Moves the view one tile boundary at a time, so that each step changes the buffer by at most
	 * one tile column or row. The buffer moves only while the view is at least 8 pixels inside the
	 * map; nearer the edge only offsetX or offsetY changes.
	 */
	public final void smoothScrollTo(int targetX, int targetY)
	{
		targetX = clamp(targetX, 0, mapPixelWidth - bufferWidth + 16);
		while (offsetX > targetX)
		{
			// The step reaches back to the previous multiple of 8. For example, offsetX 13 and
			// target 3 give a step of 5 to 8, then a step of 8 capped at 5.
			int step = offsetX - (offsetX - 1 & 0xFFFFFFF8);
			if (step > offsetX - targetX)
				step = offsetX - targetX;
			offsetX -= step;
			if (offsetX >= 8 && offsetX < mapPixelWidth - bufferWidth + 8)
			{
				scrollPixelX -= step;
				// Each pixel of sub-tile scroll redraws tileRows/8 rows of the seam column. For
				// example, with 24 rows and a phase going from 2 to 5, pixel rows 48 to 120 are
				// redrawn.
				int startOffset = (scrollPixelX & 0x7) * tileRows & 0xFFFFFFF8;
				int endOffset = ((scrollPixelX & 0x7) + step) * tileRows & 0xFFFFFFF8;
				// Scrolling left, the seam column is refilled with tiles one wrap to the left; the
				// tileCols stride compares each cell with the tile it held.
				drawTileRegion((scrollPixelX & 0xFFFFFFF8) % bufferWidth, startOffset, 8, endOffset - startOffset, tileCols);
			}
		}
		while (offsetX < targetX)
		{
			int step = (offsetX + 8 & 0xFFFFFFF8) - offsetX;
			if (step > targetX - offsetX)
				step = targetX - offsetX;
			offsetX += step;
			if (offsetX > 8 && offsetX <= mapPixelWidth - bufferWidth + 8)
			{
				int startOffset = (scrollPixelX & 0x7) * tileRows & 0xFFFFFFF8;
				int endOffset = ((scrollPixelX & 0x7) + step) * tileRows & 0xFFFFFFF8;
				// Scrolling right, the column at the old scroll position is the one leaving the
				// view, so it is redrawn before scrollPixelX advances.
				int drawX = scrollPixelX;
				scrollPixelX += step;
				drawTileRegion((drawX & 0xFFFFFFF8) % bufferWidth, startOffset, 8, endOffset - startOffset, -tileCols);
			}
		}
		targetY = clamp(targetY, 0, mapPixelHeight - bufferHeight + 16);
		while (offsetY > targetY)
		{
			int step = offsetY - (offsetY - 1 & 0xFFFFFFF8);
			if (step > offsetY - targetY)
				step = offsetY - targetY;
			offsetY -= step;
			if (offsetY >= 8 && offsetY < mapPixelHeight - bufferHeight + 8)
			{
				scrollPixelY -= step;
				int startOffset = (scrollPixelY & 0x7) * tileCols & 0xFFFFFFF8;
				int endOffset = ((scrollPixelY & 0x7) + step) * tileCols & 0xFFFFFFF8;
				// Vertical scrolling works the same way on the seam row; a map row one buffer
				// height away is mapTileWidth * tileRows entries off.
				drawTileRegion(startOffset, (scrollPixelY & 0xFFFFFFF8) % bufferHeight, endOffset - startOffset, 8, mapTileWidth * tileRows);
			}
		}
		while (offsetY < targetY)
		{
			int step = (offsetY + 8 & 0xFFFFFFF8) - offsetY;
			if (step > targetY - offsetY)
				step = targetY - offsetY;
			offsetY += step;
			if (offsetY > 8 && offsetY <= mapPixelHeight - bufferHeight + 8)
			{
				int startOffset = (scrollPixelY & 0x7) * tileCols & 0xFFFFFFF8;
				int endOffset = ((scrollPixelY & 0x7) + step) * tileCols & 0xFFFFFFF8;
				int drawY = scrollPixelY;
				scrollPixelY += step;
				drawTileRegion(startOffset, (drawY & 0xFFFFFFF8) % bufferHeight, endOffset - startOffset, 8, -mapTileWidth * tileRows);
			}
		}
	}

	// Assembles a PNG file from the stored tile chunks and the chosen palette
	public final void buildPng(int tileIndex, int paletteIndex)
	{
		// Output layout: 0-7 signature, 8-32 from info[4..28], 33-812 the 780 palette bytes,
		// 813-825 the transparency chunk, 826-840 from info[29..43], then one row per
		// info[1] of info[0] bytes each, then 8 trailer bytes and the 12-byte end chunk.
		byte[] info = tileData[tileIndex];
		// The palette needs at least 780 bytes, and info needs 44 + info[0] * info[1] + 8.
		byte[] palette = paletteData[paletteIndex];
		// The 15 covers the copied info bytes 29 to 43 and one zero byte before the first row. For
		// example, info[0] = 4 and info[1] = 2 give length 25 and an 871-byte array.
		int length = (info[0] + 1) * info[1] + 15;
		byte[] pngData = new byte[length + 826 + 20];
		for (int i = 0; i < 8; i++)
			pngData[i] = pngSignature[i];
		int i;
        for (i = 0; i < 25; i++)
            pngData[i + 8] = info[i + 4];
        
        for (i = 0; i < 780; i++)
            pngData[i + 33] = palette[i];
        
        for (i = 0; i < 13; i++)
            pngData[i + 813] = pngTransparencyChunk[i];
        
        for (i = 0; i < 15; i++)
            pngData[i + 826] = info[i + 29];
        
        // Each row is preceded by one byte left at zero, hence the row pitch of info[0] + 1.
        for (i = 0; i < info[1]; i++)
        {
            for (int j = 0; j < info[0]; j++)
                pngData[j + i * (info[0] + 1) + 842] = info[j + 44 + i * info[0]];
        
        }
        for(i = 0; i < 8; i++)
        	pngData[i + 826 + length] = info[i + 44 + info[0] * info[1]];
        
        for(i = 0; i < 12; i++)
        	pngData[i + 826 + length + 8] = pngEndChunk[i];
        
        // Cached per palette and tile, so each combination is assembled once.
        renderedTiles[paletteIndex][tileIndex] = Image.createImage(pngData, 0, pngData.length);
	}

	public final synchronized void addPrimitive(int a, int r, int g, int b, int type)
	{
		// The four colour channels go in the coordinate slots; paint reads them as a colour only
		// for subtype 0.
		commands[commandCount++] = (short) a;
		commands[commandCount++] = (short) r;
		commands[commandCount++] = (short) g;
		commands[commandCount++] = (short) b;
		commands[commandCount++] = (short) type;
		commands[commandCount++] = 0;
	}
	
	public final synchronized void addSprite(int x, int y, int spriteIndex, int paletteIndex, int transform)
	{
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) spriteIndex;
		commands[commandCount++] = (short) paletteIndex;
		commands[commandCount++] = (short) transform;
		commands[commandCount++] = 1;
	}
	
	public final synchronized void addImage(int x, int y, int imageIndex, int size2, int type)
	{
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) imageIndex;
		commands[commandCount++] = 0;
		// The subtype slot carries the anchor that paint passes to drawImage.
		commands[commandCount++] = Graphics.TOP | Graphics.LEFT;
		commands[commandCount++] = 2;
	}
	
	public final synchronized void addClip(int x, int y, int width, int height, int mode)
	{
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) width;
		commands[commandCount++] = (short) height;
		commands[commandCount++] = (short) mode;
		commands[commandCount++] = 3;
	}
	
	public final synchronized void addText(int x, int y, int width, int height, int type)
	{
		commands[commandCount++] = (short) x;
		commands[commandCount++] = (short) y;
		commands[commandCount++] = (short) width;
		commands[commandCount++] = (short) height;
		commands[commandCount++] = (short) type;
		commands[commandCount++] = 4;
	}
	
	public final synchronized void clearCommands()
	{
		commandCount = 0;
	}
			
	/**
	 * Commands are in map coordinates and are shifted by the view offset, except text, which is
	 * drawn at its raw position.
	 */
	public final synchronized void paint(Graphics graphics, int screenX, int screenY)
	{
		if (viewBuffer == null)
			return;
		// The ring buffer is drawn at the negated offset and again one buffer size later, so the
		// wrap seam is covered. For example, width 192 and offsetX 200 draw copies at -8 and 184.
		for (int y = -this.offsetY % bufferHeight; y < bufferHeight - 16; y += bufferHeight)
		{
			for (int x = -this.offsetX % bufferWidth; x < bufferWidth - 16; x += bufferWidth)
				viewGraphics.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
		}
		int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
		int clipState = 0;
		for (int i = 0; i < commandCount;)
        {
        	short x = commands[i++];
        	short y = commands[i++];
        	short width = commands[i++];
        	short height = commands[i++];
        	short subType = commands[i++];
        	short cmdType;
        	if ((cmdType = commands[i++]) == 0)
        	{
        		switch (subType)
        		{
        		case 0:
        			// The four slots are packed as ARGB, for example 255, 255, 0, 0 for opaque
        			// red.
        			directViewGraphics.setARGBColor((x << 24) + (y << 16) + (width << 8) + height);
        			break;
        		case 1:
        			viewGraphics.drawLine(x - offsetX, y - offsetY, width - offsetX, height - offsetY);
        			break;
        		case 2:
        			viewGraphics.drawArc((x - offsetX) - (width >> 1), (y - offsetY) - (height >> 1), width, height, 0, 360);
        			break;
        		case 3:
        			viewGraphics.fillArc((x - offsetX) - (width >> 1), (y - offsetY) - (height >> 1), width, height, 0, 360);
        			break;
        		case 4:
        			viewGraphics.drawRect(x - offsetX, y - offsetY, width, height);
        			break;
        		case 5:
        			viewGraphics.fillRect(x - offsetX, y - offsetY, width, height);
        			break;
        		case 6:
        			viewGraphics.drawRoundRect(x - offsetX, y - offsetY, width, height, 5, 5);
        			break;
        		case 7:
        			viewGraphics.fillRoundRect(x - offsetX, y - offsetY, width, height, 5, 5);
        			break;
        		case 9:
        			viewGraphics.setStrokeStyle(x);
        			break;
        		case 10:
        			// A filled wedge of fixed diameter 46 centred on the point; the width and
        			// height slots carry the start and arc angles.
        			viewGraphics.fillArc((x - offsetX) - 23, (y - offsetY) - 23, 46, 46, width, height);
        			break;
				default:
					break;
        		}
        	}
        	else if (cmdType == 1)
        	{
        		byte[] spriteInfo = tileData[width];
        		if (renderedTiles[height][width] == null)
        			buildPng(width, height);
        		if (subType == 0)
        			viewGraphics.drawImage(renderedTiles[height][width], (x - offsetX) - spriteInfo[2], (y - offsetY) - spriteInfo[3], Graphics.TOP | Graphics.LEFT);
        		else
        		{
        			int destX = 0;
        			int destY = 0;
        			int transform = 0;
        			switch (subType)
        			{
        			case 1:
        				// Each case moves the anchor so the transformed image lands at the same
        				// point; cases 6 and 7 add 90 to the flip values of cases 5 and 4.
        				destX = spriteInfo[1] - spriteInfo[3];
        				destY = spriteInfo[2];
        				transform = 270;
        				break;
        			case 2:
        				destX = spriteInfo[0] - spriteInfo[2];
        				destY = spriteInfo[1] - spriteInfo[3];
        				transform = 180;
        				break;
        			case 3:
        				destX = spriteInfo[3];
        				destY = spriteInfo[0] - spriteInfo[2];
        				transform = 90;
        				break;
        			case 4:
        				destX = spriteInfo[0] - spriteInfo[2];
        				destY = spriteInfo[3];
        				transform = 8192;
        				break;
        			case 5:
        				destX = spriteInfo[2];
        				destY = spriteInfo[1] - spriteInfo[3];
        				transform = 16384;
        				break;
        			case 6:
        				destX = spriteInfo[3];
        				destY = spriteInfo[2];
        				transform = 16474;
        				break;
        			case 7:
        				destX = spriteInfo[1] - spriteInfo[3];
        				destY = spriteInfo[0] - spriteInfo[2];
        				transform = 8282;
        				break;
        			}
        			directViewGraphics.drawImage(renderedTiles[height][width], (x - offsetX) - destX, (y - offsetY) - destY, Graphics.TOP | Graphics.LEFT, transform);
        		}
        	}
        	else if (cmdType == 2)
        		viewGraphics.drawImage(images[width], x - offsetX, y - offsetY, subType);
        	else if (cmdType == 3)
        	{
        		// Subtype 0 saves the current clip and clips only the next command; subtype 1
        		// saves the clip and leaves the new one until a subtype 2 command.
        		if (subType == 0 || subType == 1)
        		{
        			if (subType == 0)
        				clipState = 1;
        			clipX = viewGraphics.getClipX();
        			clipY = viewGraphics.getClipY();
        			clipWidth = viewGraphics.getClipWidth();
        			clipHeight = viewGraphics.getClipHeight();
        			viewGraphics.setClip(x - offsetX, y - offsetY, width, height);
        		}
        		else if (subType == 2)
        			clipState = 2;
        	}
        	else if (cmdType == 4)
        	{
        		char index = (char) width;
        		if (subType == 1)
        		{
        			// The font sheets hold 13 glyphs per row starting at character 32. For
        			// example, 'A' is index 33, which is column 7 of row 2.
        			char upperChar = Character.toUpperCase((char) width);
        			viewGraphics.setClip(x, y, upperCharWidth, upperCharHeight);
            		viewGraphics.drawImage(height == 0 ? images[0] : images[upperFontIndex],
            				x - (upperChar - 32) % 13 * upperCharWidth,
            				y - (upperChar - 32) / 13 * upperCharHeight, Graphics.TOP | Graphics.LEFT);
        		}
        		else
        		{
        			viewGraphics.setClip(x, y, charWidth, charHeight);
            		viewGraphics.drawImage(height == 0 ? images[fontIndex] : images[altFontIndex],
							x - (index - 32) % 13 * charWidth,
							y - (index - 32) / 13 * charHeight, Graphics.TOP | Graphics.LEFT);
        		}
				// Text resets the clip to a fixed rectangle, which replaces any clip set by an
				// earlier clip command.
				viewGraphics.setClip(0, 0, 176, 208);
        	}
			// clipState 1 moves to 2 after the command that set the clip; state 2 restores the
			// saved clip once the following command has run.
			if (clipState == 1)
				clipState = 2;
			else if (clipState == 2)
			{
				clipState = 0;
				viewGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
        graphics.drawImage(viewBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}
