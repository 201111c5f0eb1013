/*
 * Holds the game's world state in static fields and drives the main loop from run(), which
 * registers renderer images, loads the map from the bundled resource "/0", then alternates
 * runGameLoop with playLevels whenever gameState becomes 17. loadLevel parses a level stream into
 * the entities table and indexes every entity in a coarse spatial grid whose cells hold linked
 * chains of entries. saveGame and loadGame move selected iState slots and per-type entity fields
 * through record 1 of the "savedata" record store. Loading a save depends on loadLevel having
 * already filled entities for the same level in the same order, because saved entries are matched
 * back by position and type. renderFrame draws one frame and sleeps to pace the loop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.rms.RecordStore;

public class GameModel 
{
    /**
     * Screen size; renderFrame multiplies it by 8 (<<3) for the drawn image extent and by 4 for
     * the map's horizontal centre, and run passes it to setWorldDimensions.
     */
    public static int sWidth;
    public static int sHeight;
    private static byte []dataBytes;
    private static int gridColumns;
    private static int gridRows;
    /**
     * Head entry index per grid cell, indexed as column + row * gridColumns; loadLevel pushes new
     * entries at the front, so each cell's chain lists entities in reverse load order.
     */
    private static short []cellHeads;
    /**
     * For each entry, the entry that was the cell's head before it was pushed, forming the rest of
     * that cell's chain.
     */
    private static short []nextEntry;
    /**
     * Entity index of each entry, narrowed to a byte when loadLevel stores it.
     */
    private static byte []entryEntity;
    /**
     * Per-entity int slots: [0] is the type and [2], [3] the level-file position times 8; the
     * other slots differ by type, as loadLevel fills them and saveGame persists them.
     */
    private static int [][]entities;
    /**
     * Slots 0, 1, 6 to 10, 12 and 15 to 19 are saved whole; of slot 11 only bit 0 is saved and
     * restored.
     */
    private static int []iState;
    private static int []auxValues;
    private static IntroScreen graphicsRenderer;
    private static GameCanvas canvas;
    /**
     * run switches to playLevels after any loop pass that leaves this at 17.
     */
    public static int gameState = 0;
    private static String[][] strings;
    private static int counter;
    private static Random aNumberGenerator;
    private static Random aRnd;
    /**
     * Written first in a save and compared on load, so a save made on another level is never
     * applied.
     */
    public static int currentLevel;
    /**
     * Level size from the level header, multiplied by 8 like entity positions.
     */
    private static int levelWidth;
    private static int levelHeight;
    private static int levelAttribute;
    private static int flags;

    int tickCount = 0;
    private boolean gameOver2;
    /**
     * Number of valid rows in entities, set from the level header; it bounds every entity loop
     * here.
     */
    int citemsCount = 0;
    int scrollX = 0;
    int scrollY = 0;
    int selection = 0;

    static byte mode;
    static String errorMess = "";
	
    /**
     * Never returns: after the one-time image and map setup, each pass clears canvas.updated, runs
     * one game loop and enters playLevels when gameState is 17. An IOException while reading the
     * map is swallowed, so setWorldDimensions and the loop still run.
     */
    public void run()
    { 
    	graphicsRenderer.setImageNumberTransform(26);
    	graphicsRenderer.setImageNumberTransform(5);
    	graphicsRenderer.setImageNumberTransform(6);
    	graphicsRenderer.setImageNumberTransform(7);
    	graphicsRenderer.setImageNumberTransform(8);
    	graphicsRenderer.setImageNumberTransform(9);
    	graphicsRenderer.setImageNumberTransform(12);
    	graphicsRenderer.setImageNumberTransform(10);
    	graphicsRenderer.setImageNumberTransform(11);
    	graphicsRenderer.setImageNumberTransform(13);
    	graphicsRenderer.setImageNumberTransform(14);
    	graphicsRenderer.setImageNumberTransform(15);
    	graphicsRenderer.setImageNumberTransform(16);
    	graphicsRenderer.setImageNumberTransform(23);
    	graphicsRenderer.setImageNumberTransform(24);
    	graphicsRenderer.setImageNumberTransform(25);
    	graphicsRenderer.setImageNumberTransform(19);
    	try {
    		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/0"));
    		graphicsRenderer.loadIndex = 0;
    		loadMap(stream);
    		stream.close();
    	}
    	catch(IOException e) { }
    	graphicsRenderer.setWorldDimensions(sWidth, sHeight);		
    	while(true) {
    		canvas.updated = false;
    		runGameLoop();
    		if(gameState == 17) {
    			playLevels();
    		}
    	}
    }
    
    /**
     * Example with sWidth 30: the image is drawn 240 wide and drawMap gets offsetX + 120, the
     * middle of that width; the text sits 12 above the vertical middle at sHeight * 4 - 12.
     * Because serviceRepaints runs after repaint, the paint finishes before the 35 ms sleep, which
     * holds the loop to at most about 28 frames a second.
     */
    private void renderFrame()
    {
		graphicsRenderer.clear();
		graphicsRenderer.fillRectAlpha(255, 255, 150, 0, 0);
		graphicsRenderer.renderImage((short)graphicsRenderer.offsetX, (short)graphicsRenderer.offsetY, sWidth<<3, sHeight<<3, 5);
		graphicsRenderer.drawMap(graphicsRenderer.offsetX+(sWidth<<2), graphicsRenderer.offsetY+(sHeight<<3) -2, 19, 0, 33);
		drawText(strings[7][11], (sWidth <<2), (sHeight <<2) - 12, 0, 17, 0);
		canvas.repaint();
		canvas.serviceRepaints();
		try {
			Thread.sleep(35L);
		}
		catch(Exception e) {

		}
	}
    
    /**
     * The write order here must mirror loadGame exactly, because the record holds bare ints with
     * no tags or lengths. Entities whose type has no case write nothing, so the stream holds only
     * saved-type entries in index order.
     */
    private void saveGame() {
    	DataOutputStream dataOutputStream = null;
    	ByteArrayOutputStream byteStream = null;
    	gameOver2 = false;		
    	try {
    		byteStream = new ByteArrayOutputStream();
    		dataOutputStream = new DataOutputStream(byteStream);
    		dataOutputStream.writeInt(currentLevel);
    		dataOutputStream.writeInt(iState[0]);
    		dataOutputStream.writeInt(iState[1]);
    		dataOutputStream.writeInt(iState[6]);
    		dataOutputStream.writeInt(iState[15]);
    		dataOutputStream.writeInt(iState[16]);
    		dataOutputStream.writeInt(iState[17]);
    		dataOutputStream.writeInt(iState[18]);
    		dataOutputStream.writeInt(iState[19]);
    		dataOutputStream.writeInt(iState[7]);
    		dataOutputStream.writeInt(iState[8]);
    		dataOutputStream.writeInt(iState[9]);
    		dataOutputStream.writeInt(iState[10]);
    		// Only bit 0 of iState[11] is written, so the stored value is 0 or 1.
    		dataOutputStream.writeInt(iState[11] & 1);
    		dataOutputStream.writeInt(iState[12]);
    		// each saved entity: its type followed by its type-specific values
    		for(int index = 0; index < citemsCount; index++) {
    			int []entity = entities[index];
    			switch(entity[0]){    			
    			// Types 2 and 31 write slot 10 before slot 9; loadGame reads them back in that
    			// same order.
    			case 2:
    			case 31:
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[7]);
    				dataOutputStream.writeInt(entity[8]);
    				dataOutputStream.writeInt(entity[10]);
    				dataOutputStream.writeInt(entity[9]);
    				break ;
    			case 3:
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[6]);
    				dataOutputStream.writeInt(entity[7]);   
    				dataOutputStream.writeInt(entity[8]);   						
    				dataOutputStream.writeInt(entity[9]);
    				break;
    			case 5:
    			case 6:
    			case 8:
    			case 9:
    			case 10:
    			case 11:			
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[4]);
    				dataOutputStream.writeInt(entity[7]);   
    				break;
    			case 12:
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[6]);
    				break;
    			case 13:
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[6]);
    				dataOutputStream.writeInt(entity[7]);
    				dataOutputStream.writeInt(entity[8]);
    				dataOutputStream.writeInt(entity[9]);
    				dataOutputStream.writeInt(entity[10]);
    				break;
    			case 14:
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[5]);
    				break;
    			case 17:
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[6]);
    				break;
    			case 20:
    			case 21:
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[6]);
    				dataOutputStream.writeInt(entity[8]);
    				dataOutputStream.writeInt(entity[9]);
    				break;
    			case 23:
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[9]);
    				break;
    			case 24:
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[6]);
    				dataOutputStream.writeInt(entity[7]);
    				dataOutputStream.writeInt(entity[8]);
    				dataOutputStream.writeInt(entity[9]);
    				dataOutputStream.writeInt(entity[10]);
    				break;
    			case 25:
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[5]);
    				dataOutputStream.writeInt(entity[6]);
    				break;
    			case 30:
    				dataOutputStream.writeInt(entity[0]);
    				dataOutputStream.writeInt(entity[5]);
    				break;
    			}
    		} 
    		dataOutputStream.flush();
    		byte []bytes = byteStream.toByteArray();
    		// Passing true creates the store if it is absent. In MIDP the first record added to a
    		// new store gets ID 1, which is why later saves overwrite record 1 and loadGame reads
    		// record 1.
    		RecordStore rs = RecordStore.openRecordStore("savedata", true);
    		if(rs.getNumRecords() == 0) {
    			rs.addRecord(bytes, 0, bytes.length);
    		} else
    			rs.setRecord(1, bytes, 0, bytes.length);

    		rs.closeRecordStore();
    		dataOutputStream.close();
    		dataOutputStream = null;
    		byteStream.close();
    		byteStream = null;
    	} catch(Exception e){
    	}
    }
 
    
    /**
     * Restores into entities that are already loaded, so loadLevel for currentLevel must run
     * first; nothing changes when the store has no records or the saved level differs.
     */
    private void loadGame() {
    	DataInputStream dataInputStream = null;
    	ByteArrayInputStream byteStream = null;
    	gameOver2 = false;
    	
    	try {
    		RecordStore rs = RecordStore.openRecordStore("savedata", true);
    		if(rs.getNumRecords()  > 0) {
    			byte[]data = rs.getRecord(1);
    			if(data != null) {
    				byteStream = new ByteArrayInputStream(data);
    				dataInputStream = new DataInputStream(byteStream);
    				rs.closeRecordStore();
    				// The finally block below still runs on the early return for a different
    				// level.
    				int level = dataInputStream.readInt();
    				// a save from another level is ignored
    				if(level != currentLevel) 
    					return;
    				iState[0] = dataInputStream.readInt();   
    				iState[1] = dataInputStream.readInt();
    				iState[6] = dataInputStream.readInt();
    				iState[15] = dataInputStream.readInt();
    				iState[16] = dataInputStream.readInt();
    				iState[17] = dataInputStream.readInt();
    				iState[18] = dataInputStream.readInt();
    				iState[19] = dataInputStream.readInt();
    				iState[7] = dataInputStream.readInt();
    				iState[8] = dataInputStream.readInt();
    				iState[9] = dataInputStream.readInt();
    				iState[10] = dataInputStream.readInt();
    				// The level variable is reused to hold the saved bit: bit 0 of iState[11] is
    				// cleared and then set only when the saved value is 1, leaving the other bits
    				// as they were.
    				level  = dataInputStream.readInt();
    				iState[11] = iState[11] & (~1);
    				if(level  == 1)
    					iState[11] = iState[11] | 1;
    				iState[12] = dataInputStream.readInt();
    				// Walks entities in index order holding one pending saved type. Example:
    				// entities of types 0, 5, 3 were saved as 5,a,b,3,c,d,e,f; the type-0 entity
    				// is skipped, the type-5 entity gets a and b, the type-3 entity gets c to f,
    				// and the next readInt hits the end of the data.
    				try {
    					int entityType = dataInputStream.readInt();
    					for(level = 0; level < citemsCount; level++) {
    						int []entity = entities[level];
    						// Matching is by type only, so each saved entry is applied to the next
    						// entity of that type at or after the current index.
    						if(entityType  == entity[0]) {
    							switch(entityType) {
    							case 2:
    							case 31:
    								entity[7] = dataInputStream.readInt();
    								entity[8] = dataInputStream.readInt();
    								entity[10] = dataInputStream.readInt();
    								entity[9] = dataInputStream.readInt();
    								break ;
    							case 3:	
    								entity[6] = dataInputStream.readInt();
    								entity[7] = dataInputStream.readInt();
    								entity[8] = dataInputStream.readInt();
    								entity[9] = dataInputStream.readInt();
    								break ;
    							case 5:
    							case 6:
    							case 8:
    							case 9:
    							case 10:
    							case 11:    							
    								entity[4] = dataInputStream.readInt();
    								entity[7] = dataInputStream.readInt();
    								break ;
    							case 12:
    								entity[6] = dataInputStream.readInt();
    								break ;
    							case 13:
    								entity[6] = dataInputStream.readInt();
    								entity[7] = dataInputStream.readInt();
    								entity[8] = dataInputStream.readInt();
    								entity[9] = dataInputStream.readInt();
    								entity[10] = dataInputStream.readInt();
    								break ;
    							case 14:
    								entity[5] = dataInputStream.readInt();
    								break ;
    							case 17:
    								entity[6] = dataInputStream.readInt();
    								break ;
    							case 20:
    							case 21:
    								entity[6] = dataInputStream.readInt();
    								entity[8] = dataInputStream.readInt();
    								entity[9] = dataInputStream.readInt();
    								break ;
    							case 23:
    								entity[9] = dataInputStream.readInt();
    								break ;
    							case 24:
    								entity[6] = dataInputStream.readInt();
    								entity[7] = dataInputStream.readInt();
    								entity[8] = dataInputStream.readInt();
    								entity[9] = dataInputStream.readInt();
    								entity[10] = dataInputStream.readInt();
    								break ;
    							case 25:
    								entity[5] = dataInputStream.readInt();
    								entity[6] = dataInputStream.readInt();
    								break ;
    							case 30:
    								entity[5] = dataInputStream.readInt();
    								break ;
    							} 
    							// The next type is read only after a match, so a non-matching
    							// entity is skipped without consuming input.
    							entityType = dataInputStream.readInt();
    						}
    					} 
    				}catch(Exception e) {
    				}
    			}
    		}
    		rs.closeRecordStore();
    	} catch(Exception e) {
    	} finally {
    		// When no record was read the streams are still null; the resulting
    		// NullPointerException is caught by the inner catch.
    		try {
    			dataInputStream.close();
    			dataInputStream = null;
    			byteStream.close();
    			byteStream = null;
    		}catch(Exception e){
    		}
    	} 
    }

    /**
     * Expects a header of four shorts, then for each item a type byte, two position shorts and
     * type-specific bytes; each case must read exactly the bytes its type carries, or every later
     * item is misread.
     */
    private void loadLevel(DataInputStream aInputStream) {
    	try {
    		levelWidth = aInputStream.readShort()<<3;
    		levelHeight = aInputStream.readShort() <<3;			
    		levelAttribute = aInputStream.readShort();
    		// entities must already have at least this many rows, since rows are filled in place.
    		citemsCount = aInputStream.readShort();
    		// Runs before any entity is linked, because the linking below uses gridColumns,
    		// gridRows and cellHeads.
    		initGrid();
    		// Counts entries across all entities, so the entry arrays need room for the total
    		// number of cells covered by every box.
    		int entryCount = 0;
    		for(int itemIndex = 0; itemIndex < citemsCount; itemIndex++) {			
    			int []entity = entities[itemIndex];			
    			int type = aInputStream.readUnsignedByte();
    			short posX = aInputStream.readShort();
    			short posY = aInputStream.readShort();
    			entity[0] = type;
    			// Positions are stored times 8, while the box below stays in file units, so one
    			// file unit is 8 position units and one grid cell is 8 file units.
    			entity[2] = posX<<3;
    			entity[3] = posY<<3;
    			// bounding box of the entity in map units
    			int left = 0;
    			int top = 0;
    			int right = 0;
    			int bottom = 0;
    			switch(type)	{
    				case 0:
    					left = posX - 7;
    					top = posY - 4;
    					right = posX + 6;
    					bottom = posY - 1;
    					graphicsRenderer.setImageNumberTransform(18);							
    					break ;
    				case 1:
    				case 3:
    				case 15:
    				case 21:
    				{
    					int length = aInputStream.readUnsignedByte();
    					entity[5] = length<<3;
    					// Masking the sign bit makes the random value non-negative, so the
    					// remainder lies in 0 to entity[5]; for length 4, entity[5] is 32 and
    					// entity[6] falls in 0 to 32. entity[8] is a random 0 or 1.
    					entity[6] = (aRnd.nextInt() & 0x7fffffff) % (entity[5] + 1);
    					entity[8] = aRnd.nextInt()&1;
    					left = posX - 7;
    					top = posY - 4;
    					// The box adds a margin past both ends: posX 20 with length 4 gives left
    					// 13 and right 30.
    					right = posX + length + 6;
    					bottom = posY - 1;						
    					break ;
    				}
    				case 2:
    				case 31:
    				{
    					int width = aInputStream.readUnsignedByte();
    					int height = aInputStream.readUnsignedByte();
    					int facing = aInputStream.readUnsignedByte();
    					entity[5] = width<<3;
    					entity[6] = height<<3;
    					// entity[7] starts at half the scaled width: width 6 gives entity[5] 48
    					// and entity[7] 24. The third byte is kept unscaled in entity[10].
    					entity[7] = entity[5]>>1;
    					entity[10] = facing;
    					left = (posX - 1) - 6;
    					top = posY - 1;
    					right = (posX + width) + 6;
    					bottom = (posY + height) + 6;
    					break ;
    				}
    				case 4:				
    					left = posX - 2;
    					top = posY;
    					right = posX + 1;
    					bottom = posY + 3;								
    					break ;
    				case 5:
    				case 8:
    				{
    					int length = aInputStream.readUnsignedByte();
    					int phase = aInputStream.readUnsignedByte();
    					int width = aInputStream.readUnsignedByte();
    					int group = aInputStream.readUnsignedByte();
    					entity[5] = length<<3;
    					entity[6] = phase<<3;
    					entity[8] = width<<3;
    					entity[9] = group;
    					left = posX-5;
    					top = posY;
    					right = posX+length+5;
    					bottom = posY+2;
    					break ;
    				}
    				case 6:
    				case 9:
    				{
    					int length = aInputStream.readUnsignedByte();
    					int phase = aInputStream.readUnsignedByte();
    					int width = aInputStream.readUnsignedByte();
    					int group = aInputStream.readUnsignedByte();
    					entity[5] = length<<3;
    					entity[6] = phase<<3;
    					entity[8] = width<<3;
    					entity[9] = group;
    					left = posX-5;
    					top = posY;
    					right = posX+5;
    					// Same fields as types 5 and 8, but the length extends the box downward
    					// instead of to the right.
    					bottom = posY+length+2;								
    					break ;
    				}
    				case 7:
    					// This byte is stored as read, without the multiply by 8 the length fields
    					// get.
    					entity[6] = aInputStream.readUnsignedByte();
    					left = posX - 1;
    					top = posY - 1;
    					right = posX;
    					bottom = posY;
    					break ;
    				case 10:
    				{
    					int length = aInputStream.readUnsignedByte();
    					int group = aInputStream.readUnsignedByte();
    					entity[8] = length<<3;
    					entity[9] = group;
    					left = posX - 5;
    					top = posY;
    					right = posX + 5;
    					bottom = posY + length + 2;								
    					break ;
    				}
    				case 11:
    				{
    					int length = aInputStream.readUnsignedByte();
    					int start = aInputStream.readUnsignedByte();
    					int group = aInputStream.readUnsignedByte();
    					entity[8] = length<<3;
    					// The first extra byte stays unscaled in entity[4], and entity[5] starts
    					// at 0.
    					entity[4] = start;
    					entity[9] = group;
    					entity[5] = 0;
    					left = posX - 10;
    					top = posY - 10;
    					right = posX + 9;
    					bottom = posY + 9;		
    					break ;
    				}
    				case 12:
    					entity[5] = aInputStream.readUnsignedByte();
    					left = posX - 2;
    					top = posY - 3;
    					right = posX + 1;
    					bottom = posY - 1;								
    					break ;
    				case 13:
    				{
    					int length = aInputStream.readUnsignedByte();
    					entity[5] = length<<3;
    					entity[6] = (aRnd.nextInt() & 0x7fffffff) % (entity[5] + 1);
    					entity[8] = aRnd.nextInt() & 1;
    					entity[10] = 0;
    					left = posX - 8;
    					top = posY - 4;
    					right = posX + length + 8;
    					bottom = posY - 1;						
    					break ;
    				}
    				case 14:
    					left = posX-1;
    					top = posY;
    					right = posX;
    					bottom = posY+2;								
    					break ;
    				case 17:
    					entity[5] = aInputStream.readUnsignedByte();
    					left = posX - 1;
    					top = posY - 3;
    					right = posX + 1;
    					bottom = posY - 1;
    					break;				
    				case 18:
    					left = posX - 1;
    					top = posY ;
    					right = posX ;
    					bottom = posY + 2 ;
    					break ;
    				case 19:
    					left = posX - 2;
    					top = posY - 3;
    					right = posX + 1;
    					bottom = posY - 1;								
    					break ;
    				case 20:
    				{
    					int length = aInputStream.readUnsignedByte();
    					entity[5] = length<<3;
    					entity[6] = (aRnd.nextInt() & 0x7fffffff) % (entity[5] + 1);
    					entity[8] = aRnd.nextInt() & 1;
    					left = posX - 2;
    					top = posY;
    					right = posX + 1;
    					bottom = posY + length;
    					break ;
    				}
    				case 22:
    				{
    					int length = aInputStream.readUnsignedByte();
    					entity[5] = length<<3;
    					left = posX - 7;
    					top = posY - length;										
    					right = posX + length + 6;
    					bottom = posY + length;								
    					break ;
    				}
    				case 23:
    				{
    					int length = aInputStream.readUnsignedByte();
    					int value = aInputStream.readUnsignedByte();
    					entity[5] = length<<3;
    					// Only value 1 sets entity[6] and entity[10] to half the scaled length;
    					// other values leave those slots untouched.
    					if(value == 1)
    					{
    						entity[6] = entity[5]>>1;
    						entity[10] = entity[6];
    					}						
    					entity[8] = aRnd.nextInt() & 1;
    					entity[7] = value;						
    					left = posX - 7;
    					top = posY - length;					
    					right = posX + length + 6;						
    					bottom = posY + length;	
    					break ;
    				}
    				case 24:
    				{
    					int length = aInputStream.readUnsignedByte();
    					entity[5] = length<<3;
    					entity[6] = (aRnd.nextInt() & 0x7fffffff) % (entity[5] + 1);
    					entity[8] = aRnd.nextInt() & 1;
    					left = posX - 4;					
    					top = posY - 4;
    					right = posX + length + 3;
    					bottom = posY - 1;
    					break ;
    				}
    				case 25:
    					left = posX - 1;
    					top = posY ;
    					right = posX ;
    					bottom = posY + 2 ;
    					break ;
    				case 26:
    					left = posX - 1;
    					top = posY - 2 ;
    					right = posX ;
    					bottom = posY - 1 ;
    					break ;
    				case 27:
    					// Shifts the stored position by 4, half a file unit, and gives the widest
    					// box here, 15 units to each side.
    					entity[2] += 4;
    					entity[3] += 4;
    					entity[5] = 0;
    					left = posX - 15;
    					top = posY - 2 ;								
    					right = posX + 15 ;
    					bottom = posY + 10 ;								
    					break ;
    				case 28:
    					entity[5] = aInputStream.readUnsignedByte();
    					left = posX - 2;
    					top = posY - 3;
    					right = posX + 1;
    					bottom = posY - 1;	
    					entity[4] = 55;
    					break ;
    				case 29:
    				case 30:
    				case 32:
    					left = posX - 1;
    					top = posY - 2 ;
    					right = posX + 1;
    					bottom = posY - 1 ;
    					break ;
    				case 33:
    				{
    					int direction = aInputStream.readUnsignedByte();
    					int group = aInputStream.readUnsignedByte();
    					entity[5] = direction;
    					entity[8] = group;
    					left = posX - 1;
    					top = posY - 3;
    					right = posX + 1;
    					bottom = posY - 1;						
    					break ;
    				}
    				case 34:
    				case 36:
    				{
    					int first = aInputStream.readUnsignedByte();
    					int second = aInputStream.readUnsignedByte();
    					entity[5] = first;
    					entity[6] = second;
    					left = posX - 1;
    					top = posY - 3;
    					right = posX + 1;
    					bottom = posY - 1;						
    					break ;
    				}
    				case 35:
    				{
    					int first = aInputStream.readUnsignedByte();
    					int second = aInputStream.readUnsignedByte();
    					entity[5] = first<<3;
    					entity[6] = second<<3;
    					left = posX - 5;
    					top = posY;
    					right = posX + 5;
    					bottom = posY + 14;	
    					break ;
    				}
    			}
    			// Shifting right by 3 floors, so a negative edge becomes -1 and is then clamped:
    			// posX 3 with type 0 gives left -4, cell -1, then 0.
    			int cellLeft = left>>3;
    			int cellTop = top>>3;
    			int cellRight = right>>3;
    			int cellBottom = bottom>>3;
    			if(cellLeft < 0)
    				cellLeft = 0;
    			if(cellTop < 0)
    				cellTop = 0;
    			if(cellRight >= gridColumns)
    				cellRight = gridColumns - 1;
    			if(cellBottom >= gridRows)
    				cellBottom = gridRows - 1;
    			// link the entity into the list of every grid cell it covers
    			int cell = cellLeft + cellTop * gridColumns;
    			for(int row = cellTop; row <= cellBottom; row++) {
    				for(int column = cellLeft; column <= cellRight; column++, cell++) {
    					entryEntity[entryCount] = (byte) itemIndex;
    					// Prepends the entry: the old head becomes its successor and the new entry
    					// becomes the cell's head.
    					nextEntry[entryCount] = cellHeads[cell];
    					cellHeads[cell] = (short) entryCount++;
    				}
    				// Jumps from just past cellRight to cellLeft of the next row. With gridColumns
    				// 10, cellLeft 1, cellRight 3 and cellTop 2, row 2 uses cells 21 to 23, cell
    				// ends at 24, and 24 + 10 - 3 gives 31, which is column 1 of row 3.
    				cell += gridColumns - (cellRight - cellLeft + 1);
    			}
    		} 		
    		// Reached only when every item was read; a read failure ends loading silently, keeping
    		// the entities already read and linked.
    		aInputStream.close();
      } catch(Exception e) {
    	
      }
    }
}
