/*
 * Restores saved progress from the "savedata" record store, builds the level's entity table and
 * spatial grid from a level stream, and draws a short title-and-label frame. loadLevel reads a
 * header, then for each entity a type byte, a position and type-specific bytes, and links the
 * entity into every grid cell its bounding box touches through cellHead, cellNext and byteBuffer.
 * loadGame has entities to restore only after loadLevel has filled entityTable and entityCount2,
 * because it matches saved records against those rows. Nearly all state is held in static fields
 * shared by every instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;

public final class NameEntryScreen {

	/**
	 * render multiplies both values by 4 with a shift to place its label, so 10 becomes 40.
	 */
	private static int tilesWide, tilesHigh;

	private int frameCounter = 0;

	private static boolean busy = false;

	private static int tileSize = 32;

	// Grid size in cells
	private static int cameraX, cameraY;

	// Spatial partition
	private static short[] cellHead, cellNext;
	/**
	 * Parallel to cellNext: link slot e holds the index of the entity that link belongs to.
	 */
	private static byte[] byteBuffer;
	/**
	 * Up to 150 rows of 13 ints: slot 0 is the type, slots 2 and 3 are the position times 8, and
	 * the remaining slots depend on the type.
	 */
	private static int[][] entityTable;
	private static int[] playerState;

	// Level dimensions
	private static int mapWidth, mapHeight;

	private static TileMap renderer;

	private static MainCanvas canvas;

	private static String[][] labels;

	// Random
	private static Random mainRandom;

	String label = "";

	long startTime;

	/**
	 * Compared with the first int of the save record, and a mismatch abandons the restore.
	 */
	private static int saveVersion;

	private static int facing;

	private static int hudScore;
	private static int hudLives;

	public int energy = 99;

	private boolean needsRedraw;

	/**
	 * Number of rows in entityTable in use, read from the level header, and the bound for both the
	 * build loop and the restore loop.
	 */
	private int entityCount2 = 0;

	/**
	 * Draws the title and label 11 of row 7 at four times tilesWide and 12 above four times
	 * tilesHigh, releases a fixed set of renderer image slots, waits 55 ms, and then repaints.
	 */
	private void render() {
		drawTitle();
		drawString(labels[7][11], (tilesWide << 2), (tilesHigh << 2) - 12, 0,
				17, 0);
		renderer.unloadImage(5);
		renderer.unloadImage(2);
		renderer.unloadImage(6);
		renderer.unloadImage(7);
		renderer.unloadImage(8);
		renderer.unloadImage(9);
		renderer.unloadImage(12);
		renderer.unloadImage(10);
		renderer.unloadImage(11);
		renderer.unloadImage(13);
		renderer.unloadImage(14);
		renderer.unloadImage(15);
		renderer.unloadImage(16);
		try {
			// An interrupted sleep is ignored, so the repaint still follows.
			Thread.sleep(55);
		} catch (Exception e) {
		}
		canvas.repaint();
		// serviceRepaints blocks until the pending paint has run, so the frame is on screen before
		// render returns.
		canvas.serviceRepaints();
	}

	private void loadGame() {
		ByteArrayInputStream _bais = null;
		DataInputStream _dis = null;
		System.gc();
		needsRedraw = false;
		try {
			// Opening with create set to true turns a missing store into an empty one, which the
			// record count check then skips.
			RecordStore _rs = RecordStore.openRecordStore("savedata", true);
			if (_rs.getNumRecords() > 0) {
				byte[] _data;
				if ((_data = _rs.getRecord(1)) != null) {
					_bais = new ByteArrayInputStream(_data);
					_dis = new DataInputStream(_bais);
					// The store is closed as soon as the record bytes are in memory, and all
					// further reads come from that copy.
					_rs.closeRecordStore();
					int _version;
					// On a version mismatch playerState is left untouched, and the finally block
					// still runs.
					if ((_version = _dis.readInt()) != saveVersion) {
						return;
					}
					// The fields must be read in exactly the order they were written, which is why
					// the playerState indices appear out of sequence.
					playerState[0] = _dis.readInt();
					playerState[1] = _dis.readInt();
					playerState[6] = _dis.readInt();
					playerState[15] = _dis.readInt();
					playerState[16] = _dis.readInt();
					playerState[17] = _dis.readInt();
					playerState[18] = _dis.readInt();
					playerState[19] = _dis.readInt();
					playerState[7] = _dis.readInt();
					playerState[8] = _dis.readInt();
					playerState[9] = _dis.readInt();
					playerState[10] = _dis.readInt();
					// The flag only sets or clears bit 0 of playerState[11], so its other bits
					// survive: 1 sets the bit and any other value clears it.
					int _flip = _dis.readInt();
					playerState[11] &= ~1;
					if (_flip == 1) {
						playerState[11] |= 1;
					}
					playerState[12] = _dis.readInt();
					try {
						// Saved records must appear in table order. A row whose type equals the
						// pending id consumes that record and reads the next id, while other rows
						// read nothing. For example, with table types [2,4,3] and stream
						// 2,a,b,c,d,3,e,f,g,h, row 0 takes four ints, row 1 is skipped and row 2
						// takes four. Running out of data ends the loop through the catch, leaving
						// later rows as loadLevel set them.
						for (int _entityId = _dis.readInt(), _i = 0; _i < entityCount2; _i++) {
							int[] _entity = entityTable[_i];
							if (_entityId == _entity[0]) {
								switch (_entityId) {
								case 2:
								case 31:
									_entity[7] = _dis.readInt();
									_entity[8] = _dis.readInt();
									_entity[10] = _dis.readInt();
									_entity[9] = _dis.readInt();
									break;
								case 3:
									_entity[6] = _dis.readInt();
									_entity[7] = _dis.readInt();
									_entity[8] = _dis.readInt();
									_entity[9] = _dis.readInt();
									break;
								case 5:
								case 6:
								case 8:
								case 9:
								case 10:
								case 11:
									_entity[4] = _dis.readInt();
									_entity[7] = _dis.readInt();
									break;
								case 12:
									_entity[6] = _dis.readInt();
									break;
								case 13:
									_entity[6] = _dis.readInt();
									_entity[7] = _dis.readInt();
									_entity[8] = _dis.readInt();
									_entity[9] = _dis.readInt();
									_entity[10] = _dis.readInt();
									break;
								case 17:
									_entity[6] = _dis.readInt();
									break;
								case 20:
								case 21:
									_entity[6] = _dis.readInt();
									_entity[8] = _dis.readInt();
									_entity[9] = _dis.readInt();
									break;
								case 24:
									_entity[6] = _dis.readInt();
									_entity[7] = _dis.readInt();
									_entity[8] = _dis.readInt();
									_entity[9] = _dis.readInt();
									_entity[10] = _dis.readInt();
									break;
								case 25:
									_entity[5] = _dis.readInt();
									_entity[6] = _dis.readInt();
									break;
								case 30:
									_entity[5] = _dis.readInt();
									break;
								}
								_entityId = _dis.readInt();
							}
						}
					} catch (Exception e) {
					}
				}
			}
			// On the path where the store held no records, this is where it gets closed.
			_rs.closeRecordStore();
		} catch (Exception _e1) {
		} finally {
			// Close failures are swallowed so loading never throws.
			try {
				_dis.close();
				_bais.close();
			} catch (Exception _e) {
			}
		}
	}

	/**
	 * The header is four shorts, and the first two are scaled by 8. The grid uses cells 8 units
	 * wide, so mapWidth and mapHeight must already be set; for example, a mapWidth of 320 gives 40
	 * columns.
	 */
	private void loadLevel(DataInputStream _dis) {
		try {
			facing = _dis.readShort() << 3;
			hudScore = _dis.readShort() << 3;
			hudLives = _dis.readShort();
			entityCount2 = _dis.readShort();
			cameraX = mapWidth >> 3;
			cameraY = mapHeight >> 3;
			// References are dropped before System.gc so the previous level's arrays can be
			// reclaimed before the new ones are allocated.
			cellHead = null;
			cellNext = null;
			byteBuffer = null;
			entityTable = null;
			System.gc();
			cellHead = new short[cameraX * cameraY];
			for (int i = 0; i < cameraX * cameraY; i++) {
				// -1 marks a cell whose list is empty.
				cellHead[i] = -1;
			}
			// The grid holds 350 links in total, shared across all entities, and at most 150
			// entity rows.
			cellNext = new short[350];
			byteBuffer = new byte[350];
			entityTable = new int[150][13];
			// _e counts the links used so far across all entities, not just the current one.
			for (int _e = 0, _i = 0; _i < entityCount2; _i++) {
				int[] _entity = entityTable[_i];
				int _type = _dis.readUnsignedByte();
				short _x = _dis.readShort(), _y = _dis.readShort();
				_entity[0] = _type;
				// Positions are stored times 8, so x = 12 becomes 96, while the bounds below stay
				// unscaled.
				_entity[2] = _x << 3;
				_entity[3] = _y << 3;
				// Types with no case keep all four bounds at 0, so they are linked only into cell
				// (0,0).
				int _bx0 = 0, _by0 = 0, _bx1 = 0, _by1 = 0;
				switch (_type) {
				case 0:
					_bx0 = _x - 7;
					_by0 = _y - 4;
					_bx1 = _x + 6;
					_by1 = _y - 1;
					break;
				case 3:
				case 1:
				case 21:
				case 15:
					int _width = _dis.readUnsignedByte();
					_entity[5] = _width << 3;
					// Masking clears the sign bit so the remainder is never negative. A width of 4
					// becomes 32, which gives an offset from 0 to 32.
					_entity[6] = (mainRandom.nextInt() & 0x7fffffff)
							% (_entity[5] + 1);
					// A random 0 or 1.
					_entity[8] = mainRandom.nextInt() & 1;
					_bx0 = _x - 7;
					_by0 = _y - 4;
					_bx1 = _x + _width + 6;
					_by1 = _y - 1;
					break;
				case 13:
					int _width7 = _dis.readUnsignedByte();
					_entity[5] = _width7 << 3;
					_entity[6] = (mainRandom.nextInt() & 0x7fffffff)
							% (_entity[5] + 1);
					_entity[8] = mainRandom.nextInt() & 1;
					_entity[10] = 0;
					_bx0 = _x - 8;
					_by0 = _y - 4;
					_bx1 = _x + _width7 + 8;
					_by1 = _y - 1;
					break;
				case 20:
					int _height5 = _dis.readUnsignedByte();
					_entity[5] = _height5 << 3;
					_entity[6] = (mainRandom.nextInt() & 0x7fffffff)
							% (_entity[5] + 1);
					_entity[8] = mainRandom.nextInt() & 1;
					_bx0 = _x - 2;
					_by0 = _y;
					_bx1 = _x + 1;
					_by1 = _y + _height5;
					break;
				case 24:
					int _width8 = _dis.readUnsignedByte();
					_entity[5] = _width8 << 3;
					_entity[6] = (mainRandom.nextInt() & 0x7fffffff)
							% (_entity[5] + 1);
					_entity[8] = mainRandom.nextInt() & 1;
					_bx0 = _x - 4;
					_by0 = _y - 4;
					_bx1 = _x + _width8 + 3;
					_by1 = _y - 1;
					break;
				case 31:
				case 2:
					int _width1 = _dis.readUnsignedByte(), _height1 = _dis
							.readUnsignedByte(), _col = _dis.readUnsignedByte();
					_entity[5] = _width1 << 3;
					_entity[6] = _height1 << 3;
					// Half of the scaled width: a width of 3 gives 24 and then 12.
					_entity[7] = _entity[5] >> 1;
					_entity[10] = _col;
					_bx0 = _x - 1 - 6;
					_by0 = _y - 1;
					_bx1 = _x + _width1 + 6;
					_by1 = _y + _height1 + 6;
					break;
				case 4:
					_bx0 = _x - 3;
					_by0 = _y;
					_bx1 = _x + 2;
					_by1 = _y + 3;
					break;
				case 25:
					_bx0 = _x - 1;
					_by0 = _y;
					_bx1 = _x;
					_by1 = _y + 2;
					break;
				case 5:
				case 8:
					int _width2 = _dis.readUnsignedByte(), _height2 = _dis
							.readUnsignedByte(), _moveD1 = _dis
							.readUnsignedByte(), _moveD2 = _dis
							.readUnsignedByte();
					_entity[5] = _width2 << 3;
					_entity[6] = _height2 << 3;
					_entity[8] = _moveD1 << 3;
					_entity[9] = _moveD2;
					_bx0 = _x - 5;
					_by0 = _y;
					_bx1 = _x + _width2 + 5;
					_by1 = _y + 2;
					break;
				case 6:
				case 9:
					int _height3 = _dis.readUnsignedByte(), _width3 = _dis
							.readUnsignedByte(), _moveDist1 = _dis
							.readUnsignedByte(), _moveDist2 = _dis
							.readUnsignedByte();
					_entity[5] = _height3 << 3;
					_entity[6] = _width3 << 3;
					_entity[8] = _moveDist1 << 3;
					_entity[9] = _moveDist2;
					_bx0 = _x - 5;
					_by0 = _y;
					_bx1 = _x + 5;
					_by1 = _y + _height3 + 2;
					break;
				case 10:
					int _width4 = _dis.readUnsignedByte(), _moveDist3 = _dis
							.readUnsignedByte();
					_entity[8] = _width4 << 3;
					_entity[9] = _moveDist3;
					_bx0 = _x - 5;
					_by0 = _y;
					_bx1 = _x + 5;
					_by1 = _y + _width4 + 2;
					break;
				case 11:
					int _width5 = _dis.readUnsignedByte(), _yOffset = _dis
							.readUnsignedByte(), _yOffsetDelay = _dis
							.readUnsignedByte();
					_entity[8] = _width5 << 3;
					_entity[4] = _yOffset;
					_entity[9] = _yOffsetDelay;
					_entity[5] = 0;
					_bx0 = _x - 10;
					_by0 = _y - 10;
					_bx1 = _x + 9;
					_by1 = _y + 9;
					break;
				case 12:
					_entity[5] = _dis.readUnsignedByte();
					_bx0 = _x - 2;
					_by0 = _y - 3;
					_bx1 = _x + 1;
					_by1 = _y - 1;
					break;
				case 17:
					_entity[5] = _dis.readUnsignedByte();
					_bx0 = _x - 1;
					_by0 = _y - 3;
					_bx1 = _x + 1;
					_by1 = _y - 1;
					break;
				case 7:
					_entity[6] = _dis.readUnsignedByte();
					_bx0 = _x - 1;
					_by0 = _y - 1;
					_bx1 = _x;
					_by1 = _y;
					break;
				case 26:
					_bx0 = _x - 1;
					_by0 = _y - 2;
					_bx1 = _x;
					_by1 = _y - 1;
					break;
				case 32:
				case 30:
				case 29:
					_bx0 = _x - 1;
					_by0 = _y - 2;
					_bx1 = _x + 1;
					_by1 = _y - 1;
					break;
				case 27:
					// Adding 4 in scaled units moves the entity half a unit.
					_entity[2] += 4;
					_entity[3] += 4;
					_entity[5] = 0;
					_bx0 = _x - 15;
					_by0 = _y - 2;
					_bx1 = _x + 15;
					_by1 = _y + 10;
					break;
				case 28:
					_entity[5] = _dis.readUnsignedByte();
					_bx0 = _x - 2;
					_by0 = _y - 3;
					_bx1 = _x + 1;
					_by1 = _y - 1;
					_entity[4] = 55;
					break;
				case 34:
				case 36:
					int _speed = _dis.readUnsignedByte(), _range = _dis
							.readUnsignedByte();
					_entity[5] = _speed;
					_entity[6] = _range;
					_bx0 = _x - 1;
					_by0 = _y - 3;
					_bx1 = _x + 1;
					_by1 = _y - 1;
					break;
				case 33:
					int _speed1 = _dis.readUnsignedByte(), _range1 = _dis
							.readUnsignedByte();
					_entity[5] = _speed1;
					_entity[8] = _range1;
					_bx0 = _x - 1;
					_by0 = _y - 3;
					_bx1 = _x + 1;
					_by1 = _y - 1;
					break;
				case 35:
					int _width6 = _dis.readUnsignedByte(), _height4 = _dis
							.readUnsignedByte();
					_entity[5] = _width6 << 3;
					_entity[6] = _height4 << 3;
					_bx0 = _x - 5;
					_by0 = _y;
					_bx1 = _x + 5;
					_by1 = _y + 14;
					break;
				}
				// Shifting by 3 turns units into cell indices, and the clamps keep the box inside
				// the grid; for example, a _bx0 of -5 shifts to -1 and is clamped to 0.
				int _cellX0 = _bx0 >> 3, _cellY0 = _by0 >> 3, _cellX1 = _bx1 >> 3, _cellY1 = _by1 >> 3;
				if (_cellX0 < 0) {
					_cellX0 = 0;
				}
				if (_cellY0 < 0) {
					_cellY0 = 0;
				}
				if (_cellX1 >= cameraX) {
					_cellX1 = cameraX - 1;
				}
				if (_cellY1 >= cameraY) {
					_cellY1 = cameraY - 1;
				}
				// Link the entity into the list of every grid cell its bounds overlap
				for (int _cidx = _cellX0 + _cellY0 * cameraX, _wy = _cellY0; _wy <= _cellY1; _wy++) {
					for (int _wx = _cellX0; _wx <= _cellX1; _wx++, _cidx++) {
						// Pushes link e onto the front of the cell's list, with cellNext keeping
						// the previous head, so the most recently added entity is visited first.
						byteBuffer[_e] = (byte) _i;
						cellNext[_e] = cellHead[_cidx];
						cellHead[_cidx] = (short) _e++;
					}
					// Moves to the first covered cell of the next row. With cameraX = 40 and
					// columns 3 to 5, _cidx ends at 6 + 40y and advancing it by 37 gives 3 +
					// 40(y+1).
					_cidx += cameraX - (_cellX1 - _cellX0 + 1);
				}
			}
			// Errors are swallowed, so a truncated stream leaves the entities built so far in
			// place with entityCount2 unchanged.
			_dis.close();
		} catch (Exception _e) {
		}
	}
}
