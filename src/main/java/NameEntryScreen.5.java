/*
 * Runs one frame of world animation. updateEntities moves the projectiles in the 16 entities
 * slots, updateActors ages and draws the short-lived effects in the actors slots, updateIntro
 * slides one sprite into place, and checkCollision with updateMissile handles one enemy and the
 * shots that hit it. Every method reads and writes shared static arrays. Positions are mostly kept
 * in fixed point, so a stored 2560 is pixel 10 after >> 8. Nothing is drawn directly: sprites and
 * primitives are queued on renderer. The collided field links the two enemy methods: a shot found
 * by checkCollision sets it, and updateMissile turns it into an explosion by spawning actors
 * through addTimerEntry.
 */
import java.util.Random;

public final class NameEntryScreen {

    /**
     * updateActors loops up to this bound, while the entity loops use a literal 16, so both arrays
     * are indexed from 0 to 15.
     */
    private static final int kMaxActors = 16;  //Quantité d'acteurs maximum pouvant être gérés
 /*-------- Variables statiques --------*/
    private static TileMap renderer;  //Affichage du niveau
    /**
     * Indices read here: 0 and 1 are the player's pixel position, compared against shifted entity
     * coordinates. 4 must be positive for any contact to count. 3 being positive allows a stomp in
     * updateMissile. 18 is incremented on scoring hits, and 19 is incremented when the intro ends.
     */
    private static int[] playerState;	//Etat du joueur
    /**
     * Indexed with a tile value masked to 15 bits (& 0x7fff), so the top bit of a getTileAt result
     * never reaches the array index.
     */
    private static byte[] levelBytes;   //Type de chaque tuile du niveau
    /**
     * Shifted left by 3 to get pixels, so viewX + (tilesWide << 3) is the right edge of the view;
     * for example, 20 tiles gives 160 pixels.
     */
    private static int tilesWide;    //Taille en tuiles du niveau sur 1 écran en horizontal
    private static int tilesHigh;    //Taille en tuiles du niveau sur 1 écran en vertical
    private static int eventHead;
    private static int saveVersion;
    private static byte[] tileBytes;
    /**
     * Each row holds [0] type (0 is empty), [1] age in frames, [2] and [3] position, and [4] and
     * [5] per-type velocity or data. The case in updateActors decides whether [2] and [3] are
     * pixels or fixed point.
     */
    private static int[][] actors; //Liste des acteurs actifs
    /**
     * Each row holds [0] type (0 is free), [1] orientation flag for type 7, [2] and [3] position
     * in fixed point, [4] and [5] velocity added each frame, and [6] bounce count for type 5.
     */
    private static int[][] entities;     //Liste des entités actives
    private static Random random;  //Générateur aléatoire
    /**
     * Starts at 32 and is incremented only in updateIntro, where bit 1 toggles the intro sprite's
     * flip every two frames.
     */
    private static int pulse = 32;    //Cumulateur de temps
    /**
     * mapHeight << 11 turns tile rows into a fixed-point bottom edge: 8 pixels per row, then 256
     * units per pixel. For example, 30 rows gives 61440.
     */
    private static int mapHeight;   //Taille y du niveau
 /*--------Variables d'instances--------*/
    private boolean collided = false;     //L'ennemi a-t-il été touché
    private int gravity = 0;  //Décalage vertical du sprite animé
    private int jumpCount = 0;    //Décalage horizontal du sprite animé
    String label = "";
    public int energy = 99;
    int bestDistance = 999;
    byte mode2 = 0;
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";   //Alphabet
    private boolean active;   //L'animation est-elle active
    /**
     * Read only for animation timing. Tests such as frameCounter >> 1 & 1 alternate every two
     * ticks.
     */
    private int frameCounter = 0;   //Cadencement d'image
    
    
    /**
     * Mettre à jour la position des entités
     */
    private void updateEntities() {
            // Visits every entity slot once per frame, skipping type 0, and moves, draws or
            // retires each one by type. Retiring always pairs scheduleTimer, which spawns an
            // effect, with freeEventSlot, which releases the slot; a retired entity is not drawn
            // that frame.
            int entityIndex, index;
            int tileType, hitMarker;
            boolean inMidAir, playerHit;
            int dx, dy;
            
            for (entityIndex = 0; entityIndex < 16; entityIndex++)
                    {
                    int[] entity;
                    // Fetches and tests the row in one expression, so an empty slot costs a single
                    // read.
                    if ((entity = entities[entityIndex])[0] == 0) continue;

                    //Test du décor à la position de l'entité
                    inMidAir = probeCollision(entity[2] >> 8, entity[3] >> 8, 5) < 0;
                    //
                    switch (entity[0])
                            {
                            // Type 1 is a falling shot. A negative probe 15 pixels below its
                            // position ends it with a type 20 effect.
                            case 1:
                                    hitMarker = probeCollision(entity[2] >> 8, (entity[3] >> 8)+15, 5);
                                    if (hitMarker < 0)
                                            {
                                            // Passes pixel coordinates (>> 8), matching
                                            // updateActors, which draws type 20 with actor[2] and
                                            // actor[3] unshifted.
                                            scheduleTimer(20, 0, entity[2] >> 8, entity[3] >> 8);
                                            freeEventSlot(entityIndex);
                                            }
                                    else
                                            {
                                            //Sorti de l'écran
                                            if ((entity[2] >> 8) > renderer.viewX + (tilesWide << 3) + 16 ||
                                                (entity[2] >> 8) < renderer.viewX - 16)
                                                    {
                                                    // Culls the shot once it is more than 16 pixels past
                                                    // either horizontal edge of the view; the break
                                                    // skips movement and drawing.
                                                    freeEventSlot(entityIndex);
                                                    break;
                                                    }

                                            // Vertical speed grows by 32 units, 1/8 pixel, per
                                            // frame. Velocity is added before the sprite is
                                            // queued, so the sprite shows the new position.
                                            entity[5] += 32;        // Gravité
                                            entity[2] += entity[4]; // Déplacement x
                                            entity[3] += entity[5]; // Déplacement y
                                            // The flip argument alternates between 4 and 0 every
                                            // two frames.
                                            renderer.queueSprite(entity[2] >> 8, entity[3] >> 8, 161, 0, (frameCounter >> 1 & 1) == 0 ? 4 : 0);
                                            }
                                    break;
                            case 3:
                            case 6:
                            case 7:
                                    // Types 3, 6 and 7 share one hit test and one impact path;
                                    // only gravity, horizontal motion and sprite differ.
                                    playerHit = false;
                                    dx = (entity[2] >> 8) - playerState[0];
                                    dy = (entity[3] >> 8) - playerState[1];
                                    
                                    
                                    // Si le joueur est touché
                                    if (playerState[4] > 0 && dx > -24 && dx < 24 && dy > -4 && dy < 24)
                                        {
                                        // The player is hit when the projectile is less than 24
                                        // pixels away on either side and from 3 above to 23 below
                                        // the player's point; the knock direction comes from the
                                        // sign of dx.
                                        updatePlayerState(frameCounter, dx < 0, false);
                                        // Forcing inMidAir true sends a player hit into the same
                                        // impact branch as a scenery hit, so the projectile is
                                        // removed in both cases.
                                        inMidAir = playerHit = true;
                                        }						

                                    // Impact contre le décor ou le joueur
                                    if (inMidAir)
                                        {
                                        // Type 6 spawns a type 2 effect. Type 7 spawns type 4
                                        // after a scenery hit or type 5 after a player hit,
                                        // passing its orientation flag. The y here stays in fixed
                                        // point, matching updateActors, which draws types 2, 4 and
                                        // 5 with actor[3] >> 8 and x unshifted.
                                        if (entity[0] == 6) 
                                            {
                                            scheduleTimer(2, 0, entity[2] >> 8, entity[3]);
                                            }

                                        else if (entity[0] == 7) 
                                            {
                                            if (!playerHit) 
                                                {   
                                                scheduleTimer(4, entity[1], entity[2] >> 8, entity[3]);
                                                }
                                            else
                                                {	
                                                scheduleTimer(5, entity[1], entity[2] >> 8, entity[3]);
                                                }
                                            }
                                        else 
                                            {
                                            scheduleTimer(2, 0, entity[2] >> 8, entity[3]);
                                            }																				  						
                                        freeEventSlot(entityIndex);
                                        }
                                    else
                                        {
                                        // Type 7 falls fastest at 128 per frame, type 6 at 64, and
                                        // type 3 keeps its vertical speed.
                                        if (entity[0] == 7) entity[5] += 128;
                                        else if (entity[0] == 6) entity[5] += 64;
                                        // Type 3 never moves horizontally.
                                        if (entity[0] != 3) entity[2] += entity[4]; //Direction x (dxdir)
                                        entity[3] += entity[5]; //Direction y (dydir)
                                        if (entity[0] == 7)
                                            {
                                            // Type 7 is flipped by entity[1]; type 6 alternates
                                            // between two sprites every two frames.
                                            renderer.queueSprite(entity[2] >> 8, entity[3] >> 8, 105, 0, entity[1] == 0 ? 4 : 0);
                                            }
                                        else if (entity[0] == 6)
                                            {
                                            renderer.queueSprite(entity[2] >> 8, entity[3] >> 8, 48 + (frameCounter >> 1 & 1), 0, 0);
                                            }
                                        else
                                            {
                                            renderer.queueSprite(entity[2] >> 8, entity[3] >> 8, 126, 0, 0); 
                                            }                                      
                                        }
                                    break;

                            // Type 5 bounces along the ground. It hurts the player within 12
                            // pixels horizontally and from 3 above to 39 below, and is then
                            // replaced by a type 2 effect.
                            case 5:
                                    dx = (entity[2] >> 8) - playerState[0];
                                    dy = (entity[3] >> 8) - playerState[1];
                                    
                                    // Si le joueur est touché
                                    if (playerState[4] > 0 && dx > -12 && dx < 12 && dy > -4 && dy < 40)
                                        {
                                        updatePlayerState(frameCounter, dx < 0, false);
                                        scheduleTimer(2, 0, entity[2] >> 8, entity[3]);
                                        freeEventSlot(entityIndex);
                                        }
                                    else
                                        {
                                        // Starts positive so that the bounce branch is skipped and
                                        // gravity applies when the probe loop does not run, which
                                        // happens when entity[5] + 96 <= 0, that is, when moving
                                        // up fast.
                                        hitMarker = 10;
                                        
                                        //Sonder le décor sous l'entité par pas de 96
                                        for (index = 0; index < entity[5] + 96 && (hitMarker = probeCollision(entity[2] + entity[4] >> 8, entity[3] + index >> 8, 5)) > 0; index += 96);
                                        if (hitMarker <= 0)
                                            {
                                            // Bounces weaken: the count is raised first, then the
                                            // speed is -1840 + 300 times the count. The first
                                            // bounce gives -1540, the fifth -340, and from the
                                            // sixth on it stays at -140.
                                            entity[5] = -1840 + (++entity[6] < 6 ? entity[6] * 300 : 1700);
                                            entity[2] += entity[4]; //Déplacement x
                                            entity[3] += entity[5]; //Déplacement y

                                            // Reads the tile where the next step would land. The
                                            // values 0xffff and 0xfffe are kept as they are; since
                                            // they are never 0, 1 or 2, they also end the entity.
                                            hitMarker = getTileAt(entity[2] >> 8, entity[3] + entity[5] >> 8);
                                            tileType = (hitMarker == 0xffff || hitMarker == 0xfffe) ? hitMarker : levelBytes[hitMarker & 0x7fff];
                                            
                                            // Any tile type other than 0, 1 or 2 destroys the
                                            // entity with a type 2 effect.
                                            if (tileType != 0 &&
                                                    tileType != 1 &&
                                                    tileType != 2)
                                                {
                                                scheduleTimer(2, 0, entity[2] >> 8, entity[3]);
                                                freeEventSlot(entityIndex);
                                                break;
                                                }
                                            }
                                        else
                                            entity[5] += 96; //Gravité

                                        // This movement runs in both branches.
                                        entity[2] += entity[4]; //Déplacement x
                                        entity[3] += entity[5]; //Déplacement y
                                        // Queues two sprites 6 pixels above the position: 77
                                        // first, then 78 or 79 chosen by the parity of the bounce
                                        // count.
                                        renderer.queueSprite(entity[2] >> 8, (entity[3] >> 8)-6, 77, 0, 0);
                                        int spriteIndex = 78;

                                        if ((entity[6] % 2) == 0)
                                            {
                                            // Frame index from bounce count and direction. For
                                            // example, a count of 4 moving right gives |(4-1)/2 %
                                            // 4 - 0| = 1, and moving left gives |4/2 % 4 - 3| = 1.
                                            index = Math.abs((entity[6] - (entity[4] > 0 ? 1 : 0)) / 2 % 4 - (entity[4] > 0 ? 0 : 3));
                                            }
                                        else
                                            {
                                            spriteIndex = 79;
                                            index = Math.abs(entity[6] / 2 % 4 - (entity[4] > 0 ? 0 : 3));
                                            }
                                        renderer.queueSprite(entity[2] >> 8, (entity[3] >> 8)-6, spriteIndex, 0, index);
                                        }
                                    break;
                            }
                    }
    }
    
    /**
     * Mettre à jour la position des acteurs
     */
    private void updateActors() {
            // Visits all kMaxActors slots each frame. Types missing from the switch, including the
            // empty type 0, are only aged. Each case either frees its slot once age or position
            // passes a limit, or queues its sprite.
            int actorIndex;
            int[] actor; 

            for (actorIndex = 0; actorIndex < kMaxActors; actorIndex++)
                    {
            //type=0 âge=1 x=2 y=3
            switch ((actor = actors[actorIndex])[0])
                {
                case 2: 
                        // Type 2 lasts six frames, stepping through sprites 46, 47 and 48 every
                        // two frames (age >> 1).
                        if (actor[1] >= 6)
                                freeTimerSlot(actorIndex);
                        else
                                renderer.queueSprite(actor[2], actor[3] >> 8, 46 + (actor[1] >> 1), 0, 0);
                        break;
                // Types 4 and 5 show fixed sprites for four and two frames.
                case 4:
                        if (actor[1] >= 4)
                                freeTimerSlot(actorIndex);
                        else                    
                                renderer.queueSprite(actor[2], actor[3] >> 8, 106, 0, 0);
                        break;
                case 5: 
                        if (actor[1] >= 2)
                                freeTimerSlot(actorIndex);
                        else
                                {
                                renderer.queueSprite(actor[2], actor[3] >> 8, 104, 0, 0);
                                renderer.queueSprite(actor[2], actor[3] >> 8, 107, 0, 0);
                                }
                        break;
                        
                // Types 7, 8 and 12 fall with gravity 60 per frame in fixed point and are freed
                // below the map bottom, with type 8 allowed four extra rows. actor[4] == 0 selects
                // the flipped sprite, and type 8 instead flips every four frames through
                // frameCounter & 4.
                case 7:
                        actor[5] += 60;
                        actor[3] += actor[5];
                        if (actor[3] > mapHeight << 11)
                                freeTimerSlot(actorIndex);
                        else
                                renderer.queueSprite(actor[2] >> 8, actor[3] >> 8, 123, 0, actor[4] == 0 ? 4 : 0);
                        break;
                        
                case 8:
                        actor[5] += 60;
                        actor[3] += actor[5];
                        if (actor[3] > (mapHeight + 4) << 11)
                                freeTimerSlot(actorIndex);
                        else
                                renderer.queueSprite(actor[2] >> 8, (actor[3] >> 8)-7, 86, 0, (frameCounter & 4) == 0 ? 4 : 0);
                        break;
                        
                case 9:
                case 10:
                        // Types 9 and 10 last twelve frames, advancing through sprites 168, 169
                        // and 170 every four frames, drawn 4 pixels higher through addPendingCall
                        // rather than queueSprite.
                        if (actor[1] >= 12)
                                freeTimerSlot(actorIndex);
                        else
                                addPendingCall(actor[2] >> 8, (actor[3] >> 8)-4, 168 + (actor[1] / 4), (frameCounter & 2) == 0 ? 4 : 0);
                        break;
                case 11:
                        // Adds 80, then damps by 31/32, so the speed levels off near 2480, about
                        // 9.7 pixels per frame. From rest, the first frame gives (80 × 31) >> 5 =
                        // 77.
                        actor[5] = ((actor[5] + 80) * 31) >> 5;
                        actor[3] += actor[5];
                        if (actor[3] > (mapHeight + 4) << 11)
                                {
                                freeTimerSlot(actorIndex);
                                break;
                                }
                        // Switches to sprite 167 once within the bottom three tile rows of the
                        // view; the subtraction binds before the shift, so viewY 0 and tilesHigh 20
                        // put the line at pixel 136.
                        if ((actor[3] >> 8) >= renderer.viewY + (tilesHigh - 3 << 3))
                                addPendingCall(actor[2] >> 8, actor[3] >> 8, 167, actor[4] == 0 ? 4 : 0);
                        else
                                addPendingCall(actor[2] >> 8, actor[3] >> 8, 165 + (frameCounter >> 1 & 1), actor[4] == 0 ? 4 : 0);
                        break;
                case 12:
                        actor[5] += 60;
                        actor[3] += actor[5];
                        if (actor[3] > mapHeight << 11)
                                freeTimerSlot(actorIndex);
                        else                            
                                renderer.queueSprite(actor[2] >> 8, actor[3] >> 8, 115, 0, actor[4] == 0 ? 4 : 0);
                        break;
                // Types 14 to 17 are particles. Each frame they get a random horizontal nudge and
                // gravity of 16 (32 for type 16). They are freed when probeCollision turns
                // negative or when they pass 32 pixels below the view's bottom edge.
                case 14:
                        // (nextInt & 0x7f) - 64 gives a nudge from -64 to 63; type 15 uses -16 to
                        // 15 and type 16 uses -8 to 7.
                        actor[4] += (random.nextInt() & 0x7f) - 64;
			actor[5] += 16;				      
			actor[2] += actor[4]; actor[3] += actor[5];
			if(probeCollision(actor[2] >> 8, actor[3] >> 8,1) >= 0&&(actor[3]>>8)<=renderer.viewY+(tilesHigh<<3)+32){
                               // Adding actorIndex to frameCounter offsets each particle's
                               // animation so they do not blink together. The flip is set only
                               // when the phase (>> 2 & 3) is 2, one four-frame stretch in every
                               // sixteen.
                               renderer.queueSprite(actor[2] >> 8, actor[3] >> 8, 127 + ((frameCounter + actorIndex) >> 2 & 1), 0,((frameCounter + actorIndex) >> 2 & 3)==2?4:0);
			} 
			else freeTimerSlot(actorIndex);
                        break;
                case 15:
                        actor[4] += (random.nextInt() & 0x1f) - 16;
                        actor[5] += 16;
                        actor[2] += actor[4]; actor[3] += actor[5];
                        if(probeCollision(actor[2] >> 8, actor[3] >> 8,1) >= 0 &&(actor[3]>>8)<=renderer.viewY+(tilesHigh<<3)+32) renderer.queueSprite(actor[2] >> 8, actor[3] >> 8, 54 + ((frameCounter + actorIndex) >> 2 & 1), 0, ((frameCounter + actorIndex) >> 2 & 3)==2?4:0); else freeTimerSlot(actorIndex);
                        break;
                case 16:
                      actor[4] += (random.nextInt() & 0xf) - 8;
			actor[5] += 32;
			actor[2] += actor[4];
			actor[3] += actor[5];
			 if(probeCollision(actor[2] >> 8, actor[3] >> 8,1) >= 0&&(actor[3]>>8)<=renderer.viewY+(tilesHigh<<3)+32)
                            {
                            // Type 16 draws a cluster of four sprites at fixed offsets around one
                            // point.
                            renderer.queueSprite(actor[2] >> 8, actor[3] >> 8, 50 + ((frameCounter + actorIndex) >> 2 & 1), 0, ((frameCounter + actorIndex) >> 2 & 3)==2?4:0);
                            renderer.queueSprite((actor[2] >> 8)-1, actor[3] >> 8, 54 + ((frameCounter +actorIndex) >> 2 & 1), 0,((frameCounter + actorIndex) >> 2 & 3)==2?4:0);
                            renderer.queueSprite((actor[2] >> 8)-7, (actor[3] >> 8)+4, 54 + ((frameCounter + actorIndex) >> 2 & 1), 0,((frameCounter + actorIndex) >> 2 & 3)==2?4:0);
                            renderer.queueSprite((actor[2] >> 8)+1, (actor[3] >> 8)+5, 54 + ((frameCounter + actorIndex) >> 2 & 1), 0, ((frameCounter +actorIndex) >> 2 & 3)==2?4:0);
                            } 
			 else
                            {
				 freeTimerSlot(actorIndex);
                            }
                    break;
                case 17:
			actor[4] += (random.nextInt() & 0x7f) - 64;
			actor[5] += 16;				      
			actor[2] += actor[4];
			actor[3] += actor[5]; 
			if(probeCollision(actor[2] >> 8, actor[3] >> 8,1) >= 0&&(actor[3]>>8)<=renderer.viewY+(tilesHigh<<3)+32) {
				 renderer.queueSprite(actor[2] >> 8, actor[3] >> 8, 119 + ((frameCounter + actorIndex) >> 2 & 1), 0,((frameCounter + actorIndex) >> 2 & 3)==2?4:0);
                            } 
			 else freeTimerSlot(actorIndex);
			 break;
                // Type 20 uses pixel coordinates directly and steps through sprites 162 to 164
                // every four frames, for twelve frames.
                case 20:
                        if (actor[1] >= 12)
                                freeTimerSlot(actorIndex);
                        else
                                renderer.queueSprite(actor[2], actor[3], 162 + (actor[1] >> 2 & 3), 0, 0);
                        break;
                case 21:
			// Type 21 rises faster each frame, since its vertical speed drops by 200, and lasts
			// fifteen frames.
			actor[5] -= 200;
			actor[3] += actor[5];
			if(actor[1]>=15) freeTimerSlot(actorIndex);
                        else addPendingCall(actor[2] >> 8, actor[3] >> 8, 172, 0);
			break;
		case 22:
			// Type 22 keeps pixel coordinates. actor[4] drops by 50 each frame and its whole-pixel
			// part is added to y. actor[5] is drawn as text relative to the view for thirty
			// frames.
			actor[4] -= 50;
			actor[3] += actor[4] >> 8;
			if(actor[1]>=30) {freeTimerSlot(actorIndex); break;}
			if(saveVersion<6) drawString(""+ actor[5],  actor[2]-renderer.viewX, actor[3]-renderer.viewY, 0, 17,1);
                        else drawString("".concat(""+actor[5]), actor[2]-renderer.viewX, actor[3]-renderer.viewY, 0, 17,1);
                        break;
		}
		// Age advances after the switch for every slot, so a new actor is tested at age 0 on its
		// first frame.
		actor[1]++;
            }
	}
    
    /**
    * Amener le sprite animé à sa position finale
    */
    private void updateIntro() {
            // Eases the intro sprite. The vertical offset drops by 4 while it stays above 18, then
            // by 1, and is set to 18 if it is lower. The horizontal offset moves toward 78 in
            // steps of 8, then 1, from either side; from 0 it goes 8, 16 and so on to 72, then 73
            // through 78.
            pulse++;
            if(gravity-4>18) gravity-=4;
            else if(gravity>18) gravity--;
            else gravity=18;
            if(78>jumpCount+8) jumpCount+=8;
            else if(78>jumpCount) jumpCount++;
            else if(78<jumpCount-8) jumpCount-=8;
            else if(78<jumpCount) jumpCount--;
            // When both offsets settle, that frame queues no sprite, active is cleared and
            // playerState[19] is incremented. Otherwise the flip alternates every two pulse ticks.
            if(gravity<=18&&78==jumpCount){
                    active = false;
                    playerState[19]++;
            } else renderer.queueSprite(renderer.viewX+jumpCount, renderer.viewY+gravity, 16, 0, ((pulse >> 1) % 2) > 0 ? 0 : 4);
    }
    
    
    /**
     * Vérifier si un tir du joueur touche l'ennemi
     * @param attacker ennemi à tester
     */
    private void checkCollision(int[] attacker) {
            // Builds a hit box whose shape depends on the enemy's type and state, then looks for
            // the first type 1 entity whose point (x, y + 4 in pixels) lies strictly inside it.
            // Unlisted types, and states that skip the adjustment, leave a zero-width box that
            // nothing can hit.
            int tx1, ty1, tx2, ty2;
            int x, y, entityIndex;
            tx2 = tx1 = attacker[2];
            ty2 = ty1 = attacker[3];
            //Zone de contact selon le type d'ennemi
            switch(attacker[0]){
            case 2:
                if(attacker[9]!=4){
                    // Types 2 and 31 take offsets [7] and [8] from the base, except in state 4.
                    // For example, base (100, 50) with offsets (10, 20) gives x from 102 to 118
                    // and y from 54 to 94 for type 2.
                    tx1 += attacker[7]-8;  ty1 += attacker[8]-(16);
                    tx2 += attacker[7]+8; ty2 += attacker[8]+(8+16);
                }
                break;
            case 3:
                    tx1 += attacker[6]-8; ty1-=28;
                    tx2 += attacker[6]+8; break;
            case 12:
                if(attacker[6]!=3) { 
                        tx1-=8;   ty1-=24;
                        tx2+=8;   ty2+=24;
                     }break;
            case 13:
                tx1 += attacker[6]-8;  ty1 -= 24;
                tx2 += attacker[6]+8; ty2 += 16; break; 
            case 20:
               if(attacker[9]==0){
                    ty1 += attacker[6]-(16); tx1 -= 24; 
                    ty2 += attacker[6]+8;  tx2 += 16;
                } break;
            case 21:
                if(attacker[9]==0){
                    tx1 += attacker[6]-8; ty1 -= 24;
                    tx2 += attacker[6]+8;
                } break;
            case 24:
              if(	attacker[9]!=3) {
                    tx1 += attacker[6]-8;  ty1 -= 24;
                    tx2 += attacker[6]+8; ty2 += 24;
              }
              break;
            case 26:
                     if(attacker[5]==0){ 
                        tx1-=8;   ty1-=24;
                        ty2+=24;    tx2+=8;
                    } break;
            case 31:
                if(attacker[9]!=4){
                    tx1 += attacker[7]-8;  ty1 += attacker[8]-16;
                    tx2 += attacker[7]+8;  ty2 += attacker[8]+(8+24);
                }
                break;
            }
            for(entityIndex = 0;entityIndex < 16; entityIndex++){
            int[] entity;
            if((entity=entities[entityIndex])[0]==1) {
                    x = (entity[2]>>8);  y = (entity[3]>>8)+4;               
                    // Comparisons are strict, so a shot exactly on the box edge misses.
                    if(x>tx1&&x<tx2&&y>ty1&&y<ty2){
                            collided = true;
                            // A hit on these types, or on type 13 when attacker[10] is 0,
                            // increments playerState[18]; every hit sets collided.
                            if(attacker[0]==20
                               || attacker[0]==21
                               || attacker[0]==2
                               || attacker[0]==31
                               || attacker[0]==24
                               || attacker[0]==12) playerState[18]++;
                            else if(attacker[0]==13&&attacker[10]==0)playerState[18]++;
                            // Only the first shot found is consumed: it becomes a type 20 effect
                            // and the method returns, so one call handles at most one hit.
                            scheduleTimer(20, 0, entity[2]>>8, entity[3]>>8);
                            freeEventSlot(entityIndex);
                            return;
                            }
                     }
                }
        }
    
    
    /**
    * Mettre à jour et afficher l'ennemi
    */
    private void updateMissile(int[] self) {
    // Fields of self as used here: [2] and [3] are the anchor in pixels, [4] is the fire counter,
    // [5] and [6] are limits for the offset, [7] and [8] are the body's offset from the anchor,
    // [9] is the state (4 means destroyed), [10] is the direction flag, and [11] and [12] are
    // fixed-point velocities of the offset.
    int index, dxdir;
    
    // Every frame, even after destruction, draws a 78-pixel vertical line from the anchor between
    // the two end sprites.
    renderer.queuePrimitive(255, 0,0,0, 0);
    renderer.queuePrimitive(self[2]+(self[5]>>1)+2, self[3]+(renderer.spriteHeaders[122][1]>>1),self[2]+(self[5]>>1)+2, self[3]+(renderer.spriteHeaders[122][1]>>1)+54-8+32, 1);
    renderer.queueSprite(self[2]+(self[5]>>1), self[3]+(renderer.spriteHeaders[122][1]>>1),130,0,0);
    renderer.queueSprite(self[2]+(self[5]>>1), self[3]+(renderer.spriteHeaders[129][1]>>1)+54-4+32,129,0,0);
        
    if(self[9]!=4)	{ 	//Vivant
    switch(self[9]){
            case 0:
                    renderer.queueSprite(self[2]+self[7], self[3]+self[8], 121, 0, self[10] < 1 ? 4 : 0);
                    //Joueur à portée
                    index = (self[2] + self[7])-playerState[0]; dxdir = (self[3] + self[8])-playerState[1];
                    // State 0 waits until the player is within 110 pixels in both directions.
                    if(playerState[4]>0&&index>-110&&index<110&&dxdir>-110&&dxdir<110) self[9] = 1;
                    break;
            case 1: case 2: 
                if(playerState[4]>0) {
                        index = (self[2] + self[7])-playerState[0]; dxdir = (self[3] + self[8])-playerState[1]; 
                        // Fires a type 3 entity from the body when the counter is 10 and the
                        // player is within 29 pixels horizontally and between 7 and 97 pixels
                        // below the body. Because self[4] wraps from 11 to 0, shots come at most
                        // once every eleven frames. The position is shifted into fixed point.
                        if(index>-30&&index<30&&dxdir>-98&&dxdir<-6&&self[4]==10)pushEvent(3,0,(self[2]+self[7])<<8,(self[3]+self[8])<<8, self[2], self[3]+3*768);
			
                } 
                renderer.queueSprite(self[2]+self[7], self[3]+self[8], 122 + (frameCounter>>2)%3,0, self[10] < 1 ? 4 : 0);
                if(++self[4]>=11) self[4]=0;
                if(self[9]==1){
                    // State 1 turns to 2 once the offset goes left of half of self[5] or above the
                    // anchor. State 2 turns to 3, flipping the direction flag, once the offset
                    // goes left of 0 or below self[6].
                    if(self[7]<(self[5]>>1)||self[8]<0) self[9]=2;
                } else if(self[9]==2){
                    if(self[7]<0||self[8]>self[6]){
                        self[10]=1; self[9]=3;
                    }
                }
                // Each velocity is cut to 15/16, then gains ±30 (±20 vertically), so it settles
                // near ±480 (±320). Adding 128 before >> 8 rounds, so 480 moves the body 2 pixels
                // per frame.
                self[11] = ((self[11]*15)>>4)+ (self[10]<1? -30:30);
                self[7]+=(self[11]+128)>>8; self[12] = ((self[12]*15)>>4)+(self[9]!=2 ? -20:20);
                self[8]+=(self[12]+128)>>8; break;
            case 3:
                    renderer.queueSprite(self[2]+self[7], self[3]+self[8], 122 + (frameCounter>>2)%3,0, self[10]<1? 4:0);
                    // State 3 runs back with acceleration ±70, settling near 1120, about 4 pixels
                    // per frame. Once past self[5] the flag resets and state 1 restarts.
                    if(self[7]>self[5]) { self[10]=0; self[9]=1; }			

                    self[11] = ((self[11]*15)>>4)+ (self[10]<1? -70:70);
                    self[7]+=(self[11]+128)>>8; 	
                    break;
            }
    
            index = (self[2] + self[7])-playerState[0]; dxdir = (self[3] + self[8])-playerState[1];
            // On contact, if the body is more than 24 pixels below the player's point and
            // playerState[3] is positive, the player destroys it and sets bit 32 of
            // playerState[11]. Otherwise the player is damaged, with the knock direction from the
            // sign of index.
            if(playerState[4]>0&&index>-16&&index<16&&dxdir>-34&&dxdir<30) {
                if(dxdir > 24&&playerState[3] > 0) {
                    collided = true; playerState[11]|=32; playerState[18]++;
                } else {
                    updatePlayerState(frameCounter, index<0, false);
                }
            }
            // collided may come from the stomp above or from checkCollision. State 4 skips all
            // living logic on later frames. The explosion spawns a type 22 text actor, a type 7
            // falling piece and three type 14 particles.
            if(collided){ //Explosion
                    self[9]=4;
                    addTimerEntry(22, 0, self[2] + self[7], self[3] + self[8], 0, 20);
                    addTimerEntry(7, 0, self[2] + self[7] << 8, self[3] + self[8] << 8, self[10],-320);
                    
		    for(index = 0; index < 3; index++)
                        {
			// Horizontal speed ranges from -256 to 255 and vertical from -511 to -256, so
			// particles burst upward before gravity pulls them down.
			addTimerEntry(14, 0, self[2] + self[7] << 8, self[3] + self[8] << 8, (random.nextInt()&0x1ff)-256,-256-(random.nextInt()&0xff));
                        }
            }  
                   
    }	}
    
}
