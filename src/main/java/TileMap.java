/*
 * Keeps a scrolling tile map in an off-screen image that is used as a circular buffer two tiles
 * wider and taller than the view, and draws a queue of shapes, sprites, images and text over it.
 * setViewSize must run before setViewPosition or scrollTo, and clearCache must run before anything
 * is queued or loaded. setViewPosition redraws the whole buffer. scrollTo redraws only the cells
 * that scroll in, spreading each new tile column or row over the eight one-pixel steps that bring
 * it into view. paint copies the buffer at the current view offset, then replays the queue,
 * turning map coordinates into screen coordinates by subtracting viewX and viewY.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class TileMap {

    /**
     * Buffer size in tiles: the view's tile count plus two, giving a one-tile margin on each side.
     */
    private int cacheCols;
    private int cacheRows;
    /**
     * Buffer size in pixels; map pixel p is stored at buffer pixel p modulo this size on each
     * axis.
     */
    private int bufferWidth;
    private int bufferHeight;
    public int tileSpan;
    public int mapCols;
    /**
     * Cells per map row in tileCells; a cell's index is its column plus its row times mapStride.
     */
    public int mapStride;
    public int mapRows;
    private Image bufferImage;
    private Graphics bufferGraphics;
    /**
     * One short per map cell: bits 0-3 give the source tile column and bits 5-8 the source tile
     * row (each times eight pixels), bit 4 picks one of the two tile images, and bit 15 mirrors
     * the tile.
     */
    static short[] tileCells = null;
    /**
     * Map pixel position of the screen's top-left corner.
     */
    public short viewX;
    public short viewY;
    /**
     * Map pixel position of the buffer's first tile, kept eight pixels behind the view and clamped
     * so the buffer stays inside the map.
     */
    private short mapOffsetX;
    private short mapOffsetY;
    private Image[] tileImages;
    /**
     * Per sprite: width and height in bytes 0 and 1, anchor offsets in bytes 2 and 3, then the
     * pieces buildSprite copies in; spriteData holds per-sheet bytes whose first 780 are shared by
     * every sprite of that sheet.
     */
    public byte[][] spriteHeaders;
    public byte[][] spriteData;
    /**
     * Sprite indexes below this are read whole from the sprite resource rather than assembled.
     */
    public int spriteLimit = 0;
    /**
     * Indexed by sheet, then by sprite; sprites read from the resource always go into sheet 0.
     */
    private Sprite[][] sprites;
    private int viewWidth;
    private int viewHeight;
    public Image[] images;
    public int imageCount;
    public int reserveCount;
    public int digitImageIndex;
    public int wideDigitImageA;
    public int wideDigitImageB;
    public int smallCellWidth;
    public int smallCellHeight;
    public int largeCellWidth;
    public int largeCellHeight;
    /**
     * Six shorts per entry: x, y, argA, argB, an operation code and a kind (0 shape, 1 sprite, 2
     * image, 3 clip, 4 text); 5000 shorts hold 833 entries.
     */
    private short[] drawQueue;
    private int drawQueueSize;
    private static final byte[] pngSignature = {-119, 'P', 'N', 'G', '\r', '\n', '\032', '\n'};
    private static final byte[] pngHeader = {0, 0, 0, 1, 't', 'R', 'N', 'S', 0, '@', -26, -40, 'f'};
    private static final byte[] pngTrailer = {0, 0, 0, 0, 'I', 'E', 'N', 'D', -82, 'B', '`', -126};

    /**
     * Drops every loaded image and sprite so each is reloaded on demand; spriteData and
     * spriteHeaders must already be set.
     */
    public final void clearCache() {
        images = null;
        sprites = null;
        drawQueue = null;
        System.gc();
        images = new Image[imageCount];
        sprites = new Sprite[spriteData.length][spriteHeaders.length];
        drawQueue = new short[5000];
    }

    final void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        // Example: a 176 by 208 view gives 22 by 26 tiles, a 24 by 28 tile cache and a 192 by 224
        // pixel buffer; any width remainder below eight is dropped before the margin is added.
        int tilesX = width >> 3;
        int tilesY = height >> 3;
        bufferGraphics = null;
        cacheCols = tilesX + 2;
        cacheRows = tilesY + 2;
        bufferWidth = tilesX + 2 << 3;
        bufferHeight = tilesY + 2 << 3;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Redraws the buffer rectangle from (startX, startY), wrapping at the buffer edges, in strips
     * cut at 8-pixel boundaries so each strip comes from one cell. With a nonzero stride, a strip
     * is skipped when its cell equals the cell stride entries away, which is the one that last
     * filled that buffer slot.
     */
    private void drawTiles(int startX, int startY, int regionWidth, int regionHeight, int stride) {
        // Slot holding the map tile at the offset; baseCol and baseRow are the map tile shown in
        // slot 0 on the current lap.
        int cacheColStart = (mapOffsetX >> 3) % cacheCols;
        int cacheRowStart = (mapOffsetY >> 3) % cacheRows;
        // scrollTo replaces the wrapping column a few tiles per pixel of offset, so this counts
        // how many rows of that column (subX: columns of the wrapping row) already show the next
        // lap; an offset fraction of 5 with 28 cache rows gives 140 >> 3 = 17.
        int subY = ((mapOffsetX & 7) * cacheRows) >> 3;
        int subX = ((mapOffsetY & 7) * cacheCols) >> 3;
        int baseCol = (mapOffsetX >> 3) - cacheColStart;
        int baseRow = (mapOffsetY >> 3) - cacheRowStart;
        int curY = startY;

        int stripH;
        while (regionHeight > 0) {
            stripH = 8 - (curY & 7);
            if (stripH > regionHeight) {
                stripH = regionHeight;
            }

            int curX = startX;
            int stripW;
            for (int remW = regionWidth; remW > 0; remW -= stripW) {
                stripW = 8 - (curX & 7);
                if (stripW > remW) {
                    stripW = remW;
                }

                int tileCol = baseCol + (curX >> 3);
                int tileRow = baseRow + (curY >> 3);
                // Slots before the start slot, and the updated part of the start slot's column,
                // show tiles one lap further on. Example: 24 cache columns and mapOffsetX 205 give
                // start slot 1 and baseCol 24, so slot 1 shows map column 25 and slot 0 shows
                // column 48.
                if (curX >> 3 < cacheColStart || curX >> 3 == cacheColStart && curY >> 3 < subY) {
                    tileCol += cacheCols;
                }

                if (curY >> 3 < cacheRowStart || curY >> 3 == cacheRowStart && curX >> 3 < subX) {
                    tileRow += cacheRows;
                }

                int index = tileCol + tileRow * mapStride;
                short cell = tileCells[index];
                if (stride == 0 || cell != tileCells[index + stride]) {
                    bufferGraphics.setClip(curX, curY, stripW, stripH);
                    // Source position example: cell 0x53 reads sheet 1, x 24, y 16.
                    if ((cell & 32768) == 0) {
                        bufferGraphics.drawRegion(this.tileImages[(cell & 16) >> 4], ((cell & 15) << 3) + (curX & 7), ((cell & 480) >> 2) + (curY & 7), stripW, stripH, Sprite.TRANS_NONE, curX, curY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // A mirrored strip is read from the opposite side of the source tile: a
                        // strip at offset 2 and width 6 reads tile columns 0 to 5, which the
                        // mirror places at 7 down to 2.
                        bufferGraphics.drawRegion(this.tileImages[(cell & 16) >> 4], ((cell & 15) << 3) + 8 - (curX & 7) - stripW, ((cell & 480) >> 2) + (curY & 7), stripW, stripH, Sprite.TRANS_MIRROR, curX, curY, Graphics.TOP | Graphics.LEFT);
                    }
                }

                curX += stripW;
                // Wrapping lets a region that crosses the buffer edge continue from pixel 0.
                if (curX >= bufferWidth) {
                    curX -= bufferWidth;
                }
            }

            curY += stripH;
            if (curY >= bufferHeight) {
                curY -= bufferHeight;
            }

            regionHeight -= stripH;
        }

    }

    /**
     * Limits the value to 0..upper; every caller passes 0 as lower.
     */
    private static int clamp(int value, int lower, int upper) {
        if (value < 0) {
            return 0;
        } else if (value > upper) {
            return upper;
        } else {
            return value;
        }
    }

    /**
     * Loads resource "/index" once into its slot; a failure is ignored and leaves the slot null,
     * so a later call tries again.
     */
    public final void loadImage(int index) {
        try {
            if (images[index] == null) {
                images[index] = Image.createImage(new StringBuffer().append("/").append(index).toString());
            }
        } catch (Exception ignored) {
        }

    }

    public final void unloadImage(int index) {
        if (images[index] != null) {
            images[index] = null;
        }

        System.gc();
    }

    /**
     * Jumps to a position and redraws the entire buffer. The view may go 16 pixels further than
     * the buffer origin, because the origin sits 8 pixels behind it: x 100 gives viewX 100 and
     * mapOffsetX 92, while x 3 gives mapOffsetX 0.
     */
    public final void setViewPosition(int x, int y) {
        viewX = (short)clamp(x, 0, (mapStride << 3) - bufferWidth + 16);
        viewY = (short)clamp(y, 0, (mapRows << 3) - bufferHeight + 16);
        mapOffsetX = (short)clamp(x - 8, 0, (mapStride << 3) - bufferWidth);
        mapOffsetY = (short)clamp(y - 8, 0, (mapRows << 3) - bufferHeight);
        drawTiles(0, 0, bufferWidth, bufferHeight, 0);
    }

    /**
     * Scrolls horizontally, then vertically, in steps that never cross an 8-pixel boundary, so
     * each step redraws only the slice of one tile column or row that falls due.
     */
    public final void scrollTo(int x, int y) {
        int clampedX = clamp(x, 0, (mapCols << 3) - bufferWidth + 16);

        int clampedY;
        int offStart;
        int offEnd;
        int step;
        short previous;
        while(viewX > clampedX) {
            // Distance down to the multiple of eight below viewX, from 1 to 8 (21 gives 5, 16
            // gives 8), capped by the remaining distance.
            if ((step = viewX - (viewX - 1 & -8)) > viewX - clampedX) {
                step = viewX - clampedX;
            }

            viewX -= step;
            // In the first and last eight pixels the buffer origin stays clamped, so only viewX
            // moves and nothing is redrawn.
            if (viewX >= 8 && viewX < (tileSpan << 3) - bufferWidth + 8) {
                mapOffsetX -= step;
                // The slice is computed from the reduced offset, in whole tiles: 28 cache rows
                // with fraction 3 and step 1 give rows 80 to 111, four tiles.
                offStart = (mapOffsetX & 7) * cacheRows & -8;
                offEnd = ((mapOffsetX & 7) + step) * cacheRows & -8;
                drawTiles((mapOffsetX & -8) % bufferWidth, offStart, 8, offEnd - offStart, cacheCols);
            }
        }

        while(viewX < clampedX) {
            // Distance up to the next multiple of eight (21 gives 3, 16 gives 8).
            if ((step = (viewX + 8 & -8) - viewX) > clampedX - viewX) {
                step = clampedX - viewX;
            }

            viewX += step;
            if (viewX > 8 && viewX <= (tileSpan << 3) - bufferWidth + 8) {
                // The slice is computed before advancing and drawn in the column at the old
                // offset, which becomes the rightmost; stride -cacheCols compares each new cell
                // with the cell one lap to the left that it replaces.
                offStart = (mapOffsetX & 7) * cacheRows & -8;
                offEnd = ((mapOffsetX & 7) + step) * cacheRows & -8;
                previous = mapOffsetX;
                mapOffsetX += step;
                drawTiles((previous & -8) % bufferWidth, offStart, 8, offEnd - offStart, -cacheCols);
            }
        }

        clampedY = clamp(y, 0, (mapRows << 3) - bufferHeight + 16);

        while(viewY > clampedY) {
            if ((step = viewY - (viewY - 1 & -8)) > viewY - clampedY) {
                step = viewY - clampedY;
            }

            viewY -= step;
            if (viewY >= 8 && viewY < (mapRows << 3) - bufferHeight + 8) {
                mapOffsetY -= step;
                // Vertical steps mirror the horizontal ones, redrawing a slice of one tile row,
                // with the fraction scaled by cacheCols.
                offStart = (mapOffsetY & 7) * cacheCols & -8;
                offEnd = ((mapOffsetY & 7) + step) * cacheCols & -8;
                drawTiles(offStart, (mapOffsetY & -8) % bufferHeight, offEnd - offStart, 8, tileSpan * cacheRows);
            }
        }

        while(viewY < clampedY) {
            if ((step = (viewY + 8 & -8) - viewY) > clampedY - viewY) {
                step = clampedY - viewY;
            }

            viewY += step;
            if (viewY > 8 && viewY <= (mapRows << 3) - bufferHeight + 8) {
                offStart = (mapOffsetY & 7) * cacheCols & -8;
                offEnd = ((mapOffsetY & 7) + step) * cacheCols & -8;
                previous = mapOffsetY;
                mapOffsetY += step;
                drawTiles(offStart, (previous & -8) % bufferHeight, offEnd - offStart, 8, -tileSpan * cacheRows);
            }
        }

    }

    // Assembles a PNG in memory from the stored chunk pieces and shared palette data.
    public final void buildSprite(int index, int sheet) {
        byte[] pngBytes;
        if (index < spriteLimit) {
            loadSpriteRange(index, index);
        } else if (sprites[sheet][index] == null) {
            byte[] header = spriteHeaders[index];
            byte[] data = spriteData[sheet];
            // Each row takes width plus one bytes; 15 more follow. With width 4 and height 3,
            // dataLen is 30 and the array is 876 bytes.
            int dataLen = (header[0] + 1) * header[1] + 15;
            pngBytes = new byte[dataLen + 826 + 20];

            int i;
            for(i = 0; i < 8; ++i) {
                pngBytes[i] = pngSignature[i];
            }

            // Bytes 8 to 32 come from header bytes 4 to 28.
            for(i = 0; i < 25; ++i) {
                pngBytes[i + 8] = header[i + 4];
            }

            // Bytes 33 to 812 come from the sheet's data, so sprites in one sheet share them.
            for(i = 0; i < 780; ++i) {
                pngBytes[i + 33] = data[i];
            }

            for(i = 0; i < 13; ++i) {
                pngBytes[i + 813] = pngHeader[i];
            }

            // Bytes 826 to 840 come from header bytes 29 to 43.
            for(i = 0; i < 15; ++i) {
                pngBytes[i + 826] = header[i + 29];
            }

            // Row i starts at 842 + i * (width + 1); the byte before each row stays zero from
            // array initialisation, and row bytes come from the header from byte 44 onward.
            for(i = 0; i < header[1]; ++i) {
                for(int j = 0; j < header[0]; ++j) {
                    pngBytes[j + i * (header[0] + 1) + 842] = header[j + 44 + i * header[0]];
                }
            }

            for(i = 0; i < 8; ++i) {
                // Eight header bytes following the rows go right after them, then the trailer ends
                // exactly at the array's length (bytes 864 to 875 in the 4 by 3 example).
                pngBytes[i + 826 + dataLen] = header[i + 44 + header[0] * header[1]];
            }

            for(i = 0; i < 12; ++i) {
                pngBytes[i + 826 + dataLen + 8] = pngTrailer[i];
            }

            sprites[sheet][index] = null;
            System.gc();
            sprites[sheet][index] = new Sprite(Image.createImage(pngBytes, 0, pngBytes.length));
        }
    }

    /**
     * The resource opens with a table of 4-byte ints. Skipping from * 4 bytes reaches entry from,
     * which gives the distance from that entry's end to the first record. Each record is a length
     * int followed by that many PNG bytes, read in order for from through to. Any exception stops
     * the loop silently and leaves the rest unloaded.
     */
    public final void loadSpriteRange(int from, int to) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/sprPng"));
            stream.skipBytes(from * 4);
            stream.skipBytes(stream.readInt());

            for(int i = from; i <= to; ++i) {
                byte[] bytes = new byte[stream.readInt()];
                stream.readFully(bytes);
                sprites[0][i] = null;
                System.gc();
                sprites[0][i] = new Sprite(Image.createImage(bytes, 0, bytes.length));
            }

            stream.close();
            System.gc();
        } catch (Exception ignored) {
        }

    }

    public final void unloadSprite(int index, int unused) {
        sprites[0][index] = null;
        System.gc();
    }

    /**
     * argC selects the shape: 0 sets the colour from y, argA and argB; 1 draws a line to (argA,
     * argB); 2 and 3 draw an ellipse centred on (x, y), sized argA by argB; 4 to 7 draw plain or
     * rounded rectangles; 9 sets the stroke style from x; 10 fills a 60-pixel arc from angle argA
     * spanning argB.
     */
    public final synchronized void queuePrimitive(int x, int y, int argA, int argB, int argC) {
        drawQueue[drawQueueSize++] = (short)x;
        drawQueue[drawQueueSize++] = (short)y;
        drawQueue[drawQueueSize++] = (short)argA;
        drawQueue[drawQueueSize++] = (short)argB;
        drawQueue[drawQueueSize++] = (short)argC;
        drawQueue[drawQueueSize++] = 0;
    }

    /**
     * argA is the sprite index, argB the sheet, and argC a transform from 0 to 7; a missing sprite
     * is built when painted.
     */
    public final synchronized void queueSprite(int x, int y, int argA, int argB, int argC) {
        drawQueue[drawQueueSize++] = (short)x;
        drawQueue[drawQueueSize++] = (short)y;
        drawQueue[drawQueueSize++] = (short)argA;
        drawQueue[drawQueueSize++] = (short)argB;
        drawQueue[drawQueueSize++] = (short)argC;
        drawQueue[drawQueueSize++] = 1;
    }

    /**
     * argB and argC are not stored; the anchor is always 20, Graphics.TOP | Graphics.LEFT.
     */
    public final synchronized void queueImage(int x, int y, int argA, int argB, int argC) {
        drawQueue[drawQueueSize++] = (short)x;
        drawQueue[drawQueueSize++] = (short)y;
        drawQueue[drawQueueSize++] = (short)argA;
        drawQueue[drawQueueSize++] = 0;
        drawQueue[drawQueueSize++] = 20;
        drawQueue[drawQueueSize++] = 2;
    }

    /**
     * argA and argB give the clip size; argC 0 clips only the next entry, 1 keeps the clip until
     * an entry with argC 2 restores the saved clip.
     */
    public final synchronized void queueClip(int x, int y, int argA, int argB, int argC) {
        drawQueue[drawQueueSize++] = (short)x;
        drawQueue[drawQueueSize++] = (short)y;
        drawQueue[drawQueueSize++] = (short)argA;
        drawQueue[drawQueueSize++] = (short)argB;
        drawQueue[drawQueueSize++] = (short)argC;
        drawQueue[drawQueueSize++] = 3;
    }

    /**
     * argA is the character, argB picks between two fonts and argC 1 selects the large cells; x
     * and y are screen coordinates that are not scrolled.
     */
    public final synchronized void queueText(int x, int y, int argA, int argB, int argC) {
        drawQueue[drawQueueSize++] = (short)x;
        drawQueue[drawQueueSize++] = (short)y;
        drawQueue[drawQueueSize++] = (short)argA;
        drawQueue[drawQueueSize++] = (short)argB;
        drawQueue[drawQueueSize++] = (short)argC;
        drawQueue[drawQueueSize++] = 4;
    }

    public final synchronized void clearQueue() {
        drawQueueSize = 0;
    }

    public final void paint(Graphics graphics, int originX, int originY) {
        if (bufferImage != null) {
            // Draws the circular buffer at the view offset and again one buffer size later to
            // cover the wrap: viewX 50 with width 192 draws at -50 and at 142.
            for(int rowY = -viewY % bufferHeight; rowY < bufferHeight - 16; rowY += bufferHeight) {
                for(int colX = -viewX % bufferWidth; colX < bufferWidth - 16; colX += bufferWidth) {
                    graphics.drawImage(bufferImage, colX, rowY, Graphics.TOP | Graphics.LEFT);
                }
            }

            int savedClipX = 0;
            int savedClipY = 0;
            int savedClipW = 0;
            int savedClipH = 0;
            byte clipMode = 0;
            int index = 0;

            while(true) {
                while(true) {
                    if (index >= drawQueueSize) {
                        return;
                    }

                    int x = drawQueue[index++];
                    int y = drawQueue[index++];
                    short argA = drawQueue[index++];
                    short argB = drawQueue[index++];
                    short op = drawQueue[index++];
                    short kind;
                    // Each pass takes one six-short entry, in the order the queue methods wrote
                    // it.
                    if ((kind = drawQueue[index++]) == 0) {
                        switch(op) {
                            case 0:
                                graphics.setColor(y, argA, argB);
                                break;
                            case 1:
                                graphics.drawLine(x - viewX, y - viewY, argA - viewX, argB - viewY);
                                break;
                            case 2:
                                graphics.drawArc(x - viewX - argA / 2, y - viewY - argB / 2, argA, argB, 0, 360);
                                break;
                            case 3:
                                graphics.fillArc(x - viewX - argA / 2, y - viewY - argB / 2, argA, argB, 0, 360);
                                break;
                            case 4:
                                graphics.drawRect(x - viewX, y - viewY, argA, argB);
                                break;
                            case 5:
                                graphics.fillRect(x - viewX, y - viewY, argA, argB);
                                break;
                            case 6:
                                graphics.drawRoundRect(x - viewX, y - viewY, argA, argB, 20, 20);
                                break;
                            case 7:
                                graphics.fillRoundRect(x - viewX, y - viewY, argA, argB, 20, 20);
                                break;
                            case 9:
                                graphics.setStrokeStyle(x);
                                break;
                            case 10:
                                graphics.fillArc(x - viewX - 23, y - viewY - 23, 60, 60, argA, argB);
                        }
                    } else if (kind == 1) {
                        int spriteFlags = 0;
                        byte[] header = spriteHeaders[argA];
                        if (sprites[argB][argA] == null) {
                            buildSprite(argA, argB);
                        }

                        switch(op) {
                            // An untransformed sprite puts the anchor point, header bytes 2 and 3
                            // into the frame, at (x, y); each other transform swaps or mirrors
                            // these offsets, with -1 at the far edge, so the same point stays at
                            // (x, y).
                            case 0:
                                x -= header[2];
                                y -= header[3];
                                sprites[argB][argA].setTransform(Sprite.TRANS_NONE);
                                break;
                            case 1:
                                x += header[3] - 1;
                                y -= header[2];
                                sprites[argB][argA].setTransform(Sprite.TRANS_ROT90);
                                break;
                            case 2:
                                x += header[2] - 1;
                                y += header[3] - 1;
                                sprites[argB][argA].setTransform(Sprite.TRANS_ROT180);
                                break;
                            case 3:
                                x -= header[3];
                                y += header[2] - 1;
                                sprites[argB][argA].setTransform(Sprite.TRANS_ROT270);
                                break;
                            case 4:
                                x += header[2] - 1;
                                y -= header[3];
                                sprites[argB][argA].setTransform(Sprite.TRANS_MIRROR);
                                break;
                            case 5:
                                x -= header[2];
                                y += header[3] - 1;
                                sprites[argB][argA].setTransform(Sprite.TRANS_MIRROR_ROT180);
                                break;
                            case 6:
                                x -= header[3];
                                y -= header[2];
                                sprites[argB][argA].setTransform(Sprite.TRANS_MIRROR_ROT270);
                                break;
                            case 7:
                                x += header[3] - 1;
                                y += header[2] - 1;
                                sprites[argB][argA].setTransform(Sprite.TRANS_MIRROR_ROT90);
                                break;
                            default:
                                break;
                        }

                        sprites[argB][argA].setRefPixelPosition(x + 0 - viewX, y + 0 - viewY);
                        sprites[argB][argA].paint(graphics);
                    } else if (kind == 2) {
                        graphics.drawImage(images[argA], x - viewX, y - viewY, op);
                    } else if (kind == 3) {
                        // The clip rectangle is in map coordinates; the previous clip is saved so
                        // it can be restored later.
                        if (op == 0 || op == 1) {
                            if (op == 0) {
                                clipMode = 1;
                            }

                            savedClipX = graphics.getClipX();
                            savedClipY = graphics.getClipY();
                            savedClipW = graphics.getClipWidth();
                            savedClipH = graphics.getClipHeight();
                            graphics.setClip(x - viewX, y - viewY, (int)argA, (int)argB);
                        } else if (op == 2) {
                            clipMode = 2;
                        }
                    } else if (kind == 4) {
                        // Glyphs sit in a 13-column grid starting at code 32; 'A' (65) is cell 33,
                        // column 7, row 2, and the image is shifted so that cell lands at (x, y)
                        // under a one-cell clip.
                        char ch = (char)argA;
                        if (op == 1) {
                            graphics.setClip(x, y, largeCellWidth, largeCellHeight);
                            graphics.drawImage(argB == 0 ? images[wideDigitImageA] : images[wideDigitImageB], x - (ch - 32) % 13 * largeCellWidth, y - (ch - 32) / 13 * largeCellHeight, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.setClip(x, y, smallCellWidth, smallCellHeight);
                            graphics.drawImage(argB == 0 ? images[0] : images[digitImageIndex], x - (ch - 32) % 13 * smallCellWidth, y - (ch - 32) / 13 * smallCellHeight, Graphics.TOP | Graphics.LEFT);
                        }

                        // The clip is reset to the whole view, so an active clip entry does not
                        // survive a text entry.
                        graphics.setClip(0, 0, viewWidth, viewHeight);
                    }

                    // Mode 1 becomes 2 after the clip entry itself, so the saved clip is restored
                    // right after the following entry.
                    if (clipMode == 1) {
                        clipMode = 2;
                    } else if (clipMode == 2) {
                        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                        clipMode = 0;
                    }
                }
            }
        }
    }

    /**
     * Loads the two tile images "/t<set>0" and "/t<set>1", picked by bit 4 of a cell; a failure
     * leaves them missing without notice.
     */
    final void loadTileImages(int set) {
        try {
            tileImages = null;
            System.gc();
            tileImages = new Image[2];
            tileImages[0] = Image.createImage(new StringBuffer().append("/t").append(set).append("0").toString());
            tileImages[1] = Image.createImage(new StringBuffer().append("/t").append(set).append("1").toString());
        } catch (Exception ignored) {
        }

    }
}
