/*
 * Runs one frame of gameplay for enemies and projectiles, short-lived effects, a gliding cursor,
 * projectile hits on shootable entities, and a swinging boss. Enemies and effects each live in a
 * fixed pool of 32 int arrays. Element 0 of each array is the type, and for enemies 0 means the
 * slot is free. Positions and speeds are mostly 8.8 fixed point, shifted right by 8 to get pixels.
 * Each update moves an object, tests it against the pixel position in playerState, spawns
 * follow-up effects through addEffect, frees the slot and draws through the shared renderer. The
 * defeated flag links collideWithEnemies to updateBoss, and these methods only ever set it to
 * true.
 */
import java.util.Random;

public class GameModel {
    public boolean active2 = true;

    /**
     * Screen size in 8-pixel cells; the code multiplies by 8 (or shifts left by 3) to get the
     * visible width and height in pixels.
     */
    public static int cellWidth;
    public static int cellHeight;

    /**
     * Blink counter for the cursor; bit 1 flips the cursor sprite every two calls.
     */
    private static int blinkCounter = 32;
    /**
     * Frame tick used to alternate sprite images; for example, (animFrame >> 1 & 1) swaps between
     * two images every two ticks.
     */
    private int animFrame = 0;
    /**
     * Holds 32 enemy and projectile slots. [0] is the type, with 0 meaning empty, and [1] selects
     * the flip. [2]/[3] are x/y and [4]/[5] are x/y speeds, all in 8.8 fixed point. [6] is a
     * counter whose use depends on the type.
     */
    private static int[][] frameTable;
    /**
     * Holds 32 effect slots. [0] is the type and [1] is an age that updateEffects raises every
     * frame. The units of [2]-[5] depend on the type.
     */
    private static int[][] effectPool;
    private static int[][] animTable;
    /**
     * Shared player data. Here [0]/[1] are read as pixel x/y, and [4] > 0 is required before any
     * contact counts. [11] holds bit flags, while [18] and [19] are counters.
     */
    private static int[] playerState;
    /**
     * Ground line in cells; groundY << 11 is groundY * 8 pixels in 8.8 fixed point, so 20 becomes
     * 160 pixels, stored as 40960.
     */
    private static int groundY;
    private static int[] keyStates;
    private static IntroScreen renderer;
    private static int frameCounter;

    /**
     * Shared generator for particle jitter and spawn speeds.
     */
    private static Random random;

    private static int stateCounter;
    
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";



    /**
     * Written with animFrame when a type-4 enemy is hit, or with animFrame + 16 when a type-11
     * effect lands.
     */
    int fallSpeed = -16;
    /**
     * Cursor offset from the camera; updateCursor eases x toward 48 and y toward 12.
     */
    private int tokenX = 0;
    private int tokenY = 0;

    private boolean tokenFlying;
    
    /**
     * Set by collideWithEnemies and by a stomp in updateBoss; nothing here clears it, so
     * updateBoss also acts on a value left by an earlier collideWithEnemies call.
     */
    boolean defeated = false;
    
    int contactCount = 0;


    static byte mode;


    static String message = "";


    
  //update enemies
    private void updateEnemies() {
        // Every slot is visited each frame, and free slots (type 0) are skipped.
        for (int i = 0; i < 32; i++) {
            int[] e = frameTable[i];
            if (e[0] != 0) {

                boolean hit = false;
                
     //hitcheck           
                int spr = collideObjects(animFrame, e[2] >> 8, e[3] >> 8, 0x5);
                hit = spr < 0;

                switch (e[0]) {
                    case 7:
                    case 6:
                    // Types 3, 6 and 7 share one contact box. It reaches 24 px either side of the
                    // player on x, and on y from 4 less to 24 more than the player.
                    case 3: {
                        int ydiff = 0;
                        int x6Diff = (e[2] >> 8) - playerState[0];
                        int y8Diff = (e[3] >> 8) - playerState[1];
                        if (playerState[4] > 0 && x6Diff > -24 && x6Diff < 24) {
                            if (y8Diff > -4 && y8Diff < 24) {
                                hit = true;
                                startTransition(animFrame, x6Diff < 0);
                                // Records that the player's touch caused the hit rather than
                                // collideObjects; type 7 uses this to choose effect 5 over effect
                                // 4.
                                ydiff = 1;
                            }
                        }
                        // On a hit the type picks its follow-up effect, then the slot is freed so
                        // the object is neither moved nor drawn this frame.
                        if (hit) {
                            if (e[0] == 6) {
                                addEffect(2, 0, e[2] >> 8, e[3]);
                            } else if (e[0] == 7 && ydiff == 0) {
                                addEffect(4, e[1], e[2] >> 8, e[3]);
                            } else if (e[0] == 7) {
                                addEffect(5, e[1], e[2] >> 8, e[3]);
                            } else {
                                addEffect(2, 0, e[2] >> 8, e[3]);
                            }
                            releaseSprite(i);
                        } else {
                            if (e[0] == 7) {
                                // Type 7 falls with gravity 128 per frame, half a pixel per frame
                                // squared, and type 6 with 64; type 3 keeps a constant vertical
                                // speed.
                                e[5] += 128 ;
                            } else if (e[0] == 6) {
                                e[5] += 64;
                            }
                            
                            if(e[0] != 3) {	//type 3 does not move sideways
                                e[2] += e[4];	
                            }
                            e[3] += e[5];
                            if (e[0] == 7) {
                                // Flip flag 4 is used when e[1] is zero, so e[1] picks which way
                                // the sprite faces.
                                renderer.drawSprite(e[2] >> 8, e[3] >> 8, 0x99, 0, e[1] != 0 ? 0 : 4);
                            }else if (e[0] == 6){
                                renderer.drawSprite(e[2] >> 8, e[3] >> 8, 0x5b + (animFrame >> 1 & 1), 0, 0);
                            } else {
                                renderer.drawSprite(e[2] >> 8, e[3] >> 8, 0xb5, 0, 0);
                            }
                        }
                        break;
                    }
                    // Type 1 is a projectile, and its hit probe sits 15 px below its position.
                    case 1:
                        hit = collideObjects(animFrame, e[2] >> 8, (e[3] >> 8) + 15, 0x5) < 0;
                        if (hit) {
                            // In e[2] + 10 >> 8 the addition binds first, so the offset is 10/256
                            // of a pixel before the shift.
                            addEffect(20, 0, e[2] + 10 >> 8, e[3] - 10 >> 8);
                            releaseSprite(i);
                        } else {
                            // The projectile is freed once it is more than 16 px beyond either
                            // side edge of the view, which is cellWidth * 8 pixels wide.
                            if (e[2] >> 8 > renderer.cameraX + (cellWidth << 3) + 16 || e[2] >> 8 < renderer.cameraX - 16) {
                                releaseSprite(i);
                            } else {
                                e[5] += 32;
                                e[2] += e[4];
                                e[3] += e[5];
                                renderer.drawSprite(e[2] + 10 >> 8, e[3] - 10 >> 8, 0x19, 0, (animFrame >> 1 & 1) == 0 ? 4 : 0);
                            }
                        }
                        break;
                    // Type 2 moves in a straight line with no gravity and has a narrower contact
                    // half-width of 12 px.
                    case 2: {
                        int xdiff = (e[2] >> 8) - playerState[0];
                        int targetYDiff = (e[3] >> 8) - playerState[1];
                        if (playerState[4] > 0 && xdiff > -12 && xdiff < 12) {
                            if (targetYDiff > -4 && targetYDiff < 24) {
                                hit = true;
                                startTransition(animFrame, xdiff < 0);
                            }
                        }
                        if (hit) {
                            addEffect(2, 0, e[2] >> 8, e[3]);
                            releaseSprite(i);
                        } else {
                            e[2] += e[4];
                            e[3] += e[5];
                            renderer.drawSprite(e[2] >> 8, e[3] >> 8, 0x74, 0, e[1] == 0 ? 4 : 0);
                        }
                        break;
                    }
                    // Type 4 falls with gravity 150 and can be hit over a taller 40 px range; e[6]
                    // counts its frames alive.
                    case 4: {
                        int targetXDiff = (e[2] >> 8) - playerState[0];
                        int targetYDiff = (e[3] >> 8) - playerState[1];
                        if (playerState[4] > 0 && targetXDiff > -12 && targetXDiff < 12) {
                            if (targetYDiff > -4 && targetYDiff < 40) {
                                hit = true;
                                startTransition(animFrame, targetXDiff < 0);
                            }
                        }
                        if (hit) {
                            addEffect(3, 0, e[2] >> 8, e[3] >> 8);
                            fallSpeed = animFrame;
                            releaseSprite(i);
                        } else {
                            e[5] += 150;
                            e[6]++;
                            e[3] += e[5];
                            // Drawn at a fixed y of 80 pixels whatever e[3] holds; its y position
                            // only feeds the contact test.
                            renderer.drawSprite(e[2] >> 8, 80, 0x6c, 0, 0);
                            // random values are drawn but not used
                            for (int ii = 0; ii < e[6] + 4; ii++) {
                                int xx, yy;
                                xx = random.nextInt() % (7 * e[6] + 14);
                                yy = random.nextInt() % (3 * e[6] + 14);
                                Math.abs(random.nextInt() % 2);
                            }
                            for (int ii = 0; ii < 10; ii++) {
                                int xx, yy;
                                xx = random.nextInt() % 10;
                                yy = random.nextInt() % 14;
                                Math.abs(random.nextInt() % 2);
                            }
                        }
                        break;
                    }
                    // Type 5 bounces along the ground; touching the player frees it at once, and
                    // break leaves the switch before any movement.
                    case 5: {
                        int targetXDiff = (e[2] >> 8) - playerState[0];
                        int targetYDiff = (e[3] >> 8) - playerState[1];
                        if (playerState[4] > 0 && targetXDiff > -12 && targetXDiff < 12) {
                            if (targetYDiff > -4 && targetYDiff < 40) {
                                hit = true;
                                startTransition(animFrame, targetXDiff < 0);
                                addEffect(2, 0, e[2] >> 8, e[3]);
                                releaseSprite(i);
                                break;
                            }
                        }
                        
                        int canHit = 10;
                        // Probes collideObjects along this frame's fall in steps of 96 units; with
                        // e[5] = 200 it tests offsets 0, 96, 192 and 288. When e[5] is -96 or
                        // lower the loop does not run and canHit stays 10, so a rising bouncer
                        // never lands.
                        for (int step = 0; step < e[5] + 96; step += 96) {
                            canHit = collideObjects(animFrame, e[2] + e[4] >> 8, e[3] + step >> 8, 0x5);
                            if (canHit <= 0) {
                                break;
                            }
                        }
                        
                        if (canHit <= 0) {
                            // Each bounce is weaker than the last, keyed by the bounce count in
                            // e[6]. Bounce 1 gives -1540 and bounce 5 gives -340, and from bounce
                            // 6 on the value is -140.
                            e[5] = -1840 + (++e[6] < 6 ? e[6] * 300 : 1700);
                            e[2] += e[4];
                            e[3] += e[5];
                            int ts = surfaceCoverage(e[2] >> 8, e[3] + e[5] >> 8) >> 4;
                            int y = e[3] >> 8 & 7;
                            int cc = tileType(e[2] >> 8, e[3] + e[5] >> 8);
                            // Landing on a tile of any type other than 0, 1 or 2 ends the bouncer
                            // with effect 2.
                            if (cc != 0 && cc != 1 && cc != 2) {
                                addEffect(2, 0, e[2] >> 8, e[3]);
                                releaseSprite(i);
                                break;
                            }
                        } else {
                            e[5] += 96;
                        }
                        // On a landing frame this is the second move, so the bouncer advances
                        // twice in that frame.
                        e[2] += e[4];
                        e[3] += e[5];
                        renderer.drawSprite(e[2] >> 8, (e[3] >> 8) - 6, 0xba, 0, 0);
                        // Even bounce counts draw 0xbb and odd counts draw 0xbc over the body
                        // sprite.
                        int sprite = 0xbb;
                        int flags = 0;
                        // The flag comes from the bounce count and the direction of travel. For
                        // e[6] = 2 moving right it is (2 - 1) / 2 % 4 - 0 = 0, and moving left it
                        // is |1 - 3| = 2.
                        if (e[6] % 2 == 0) {
                            flags = Math.abs((e[6] - (e[4] > 0 ? 1 : 0)) / 2 % 4 - (e[4] > 0 ? 0 : 3));
                        } else {
                            sprite = 0xbc;
                            flags = Math.abs(e[6] / 2 % 4 - (e[4] > 0 ? 0 : 3));
                        }
                        renderer.drawSprite(e[2] >> 8, (e[3] >> 8) - 6, sprite, 0, flags);
                        break;
                    }
                }
            }
        }
    }
    
  //update effects
    private void updateEffects() {
                // Every slot is processed each frame, free ones included; the age in effect[1]
                // rises after the switch even for a slot released this frame.
                for (int i = 0; i < 32; i++) {
                    int[] effect = effectPool[i];
                    switch (effect[0]) {
                        // Type 1 slides sideways for six frames, showing three images for two
                        // frames each, and flips to face its speed.
                        case 1:
                            effect[2] += effect[4];
                            if (effect[1] >= 6) {
                                releaseEffect(i);
                            } else {
                                renderer.drawSprite(effect[2] >> 8, (effect[3] >> 8) - 12, 0xce + (effect[1] >> 1), 0, effect[4] < 0 ? 0 : 4);
                            }
                            break;
                        case 2:
                            if (effect[1] >= 6) {
                                releaseEffect(i);
                            } else {
                                // x is drawn as stored, in pixels, while y is shifted down from
                                // 8.8.
                                renderer.drawSprite(effect[2], effect[3] >> 8, 0x59 + (effect[1] >> 1), 0, 0);
                            }
                            break;
                        case 3: {
                            // Type 3 lasts eight frames and shows its sprite 22 px above its point
                            // only during the first four.
                            if (effect[1] >= 8) {
                                releaseEffect(i);
                            } else {
                                if (effect[1] < 4) {
                                    renderer.drawSprite(effect[2], effect[3] - 22, 0x6d + (effect[1] >> 1), 0, 0);
                                }
                                // random values are drawn but not used
                                for (int ii = 0; ii < 10; ii++) {
                                    int xx, yy;
                                    xx = random.nextInt() % 50;
                                    yy = random.nextInt() % 60;
                                    Math.abs(random.nextInt() % 2);
                                }
                                for (int ii = 0; ii < 20 + 10 * effect[1]; ii++) {
                                    int xx, yy;
                                    xx = random.nextInt() % (40 * effect[1] + 10);
                                    yy = random.nextInt() % (30 * effect[1] + 10);
                                    Math.abs(random.nextInt() % 2);
                                }
                            }
                            break;
                        }
                        case 4:
                            if (effect[1] >= 4) {
                                releaseEffect(i);
                            } else {
                                renderer.drawSprite(effect[2], effect[3] >> 8, 0x9a, 0, 0);
                            }
                            break;
                        case 5:
                            // Type 5 lives two frames and draws two sprites at the same point.
                            if (effect[1] >= 2) {
                                releaseEffect(i);
                            } else {
                                renderer.drawSprite(effect[2], effect[3] >> 8, 0x98, 0, 0);
                                renderer.drawSprite(effect[2], effect[3] >> 8, 0x9b, 0, 0);
                            }
                            break;
                        case 7:
                            // Type 7 falls with gravity 60 until it passes groundY * 8 pixels.
                            effect[5] += 60;
                            effect[3] += effect[5];
                            if (effect[3] > groundY << 11) {
                                releaseEffect(i);
                            } else {
                                renderer.drawSprite(effect[2] >> 8, effect[3] >> 8, 0xb2, 0, effect[4] == 0 ? 4 : 0);
                            }
                            break;
                        case 8:
                            effect[5] += 60;
                            effect[3] += effect[5];
                            // Operator precedence makes this (4 + groundY) << 11, so type 8 falls
                            // 32 pixels further than type 7.
                            if (effect[3] > 4 + groundY << 11) {
                                releaseEffect(i);
                            } else {
                                renderer.drawSprite(effect[2] >> 8, effect[3] >> 8, 0xc3, 0, (animFrame & 4) == 0 ? 4 : 0);
                            }
                            break;
                        case 9:
                        case 10:
                            // Types 9 and 10 step through three queued images, four frames each,
                            // over twelve frames; type 10 adds a second overlay.
                            if (effect[1] >= 12) {
                                releaseEffect(i);
                            } else {
                                queueDraw(effect[2] >> 8, (effect[3] >> 8) - 4, 0x20 + effect[1] / 4, (animFrame & 2) == 0 ? 4 : 0);
                                if (effect[0] == 10) {
                                    queueDraw(effect[2] >> 8, (effect[3] >> 8) - 4, 0x24 + effect[1] / 4, (animFrame & 2) == 0 ? 4 : 0);
                                }
                            }
                            break;
                        case 11: {
                            // Gravity of 80 with 31/32 damping gives a terminal speed of 2480,
                            // about 9.7 px per frame, because (2480 + 80) * 31 / 32 = 2480.
                            effect[5] = (effect[5] + 80) * 31 >> 5;
                            effect[3] += effect[5];
                            if (effect[3] > 4 + groundY << 11) {
                                // On landing, the fixed-point position passes straight to a new
                                // type-19 effect, which reads it with >> 8.
                                fallSpeed = animFrame + 16;
                                addEffect(19, 0, effect[2], effect[3], 0, 0);
                                releaseEffect(i);
                            } else if (effect[3] >> 8 >= renderer.cameraY + ((cellHeight - 3) << 3)) {
                                queueDraw(effect[2] >> 8, effect[3] >> 8, 0x1f, effect[4] == 0 ? 4 : 0);
                            } else {
                                queueDraw(effect[2] >> 8, effect[3] >> 8, 0x1d + (animFrame >> 1 & 1), effect[4] == 0 ? 4 : 0);
                            }
                            break;
                        }
                        case 12:
                            effect[5] += 60;
                            effect[3] += effect[5];
                            if (effect[3] > groundY << 11) {
                                releaseEffect(i);
                            } else {
                                renderer.drawSprite(effect[2] >> 8, effect[3] >> 8, 0xa3, 0, effect[4] == 0 ? 4 : 0);
                            }
                            break;
                        case 13:
                            if (effect[1] >= 9) {
                                releaseEffect(i);
                            } else {
                                renderer.drawSprite(effect[2], effect[3], 0xcc + (effect[1] >> 1 & 1), 0, (effect[1] >> 1 & 1) == 0 ? 0 : 4);
                                renderer.drawSprite(effect[2] - 4 + (((effect[1] >> 1) & 1) << 3), effect[3] - (effect[1] << 2), 0xca + (effect[1] >> 2), 0, (effect[1] >> 1 & 1) == 0 ? 0 : 4);
                            }
                            break;
                        case 14:
                            // Each frame adds a random horizontal drift of -64 to 63 plus gravity
                            // 16. The particle is released once collideObjects returns a negative
                            // value or it drops more than 32 px below the view's bottom edge.
                            effect[4] += (random.nextInt() & 0x7f) - 64;
                            effect[5] += 16;
                            effect[2] += effect[4];
                            effect[3] += effect[5];
                            if (collideObjects(animFrame, effect[2] >> 8, effect[3] >> 8, 0x1) >= 0
                                    && effect[3] >> 8 <= renderer.cameraY + cellHeight * 8 + 32) {
                                // Adding the slot index offsets each particle's cycle so particles
                                // do not animate in step; the flip applies in one of four phases.
                                renderer.drawSprite(effect[2] >> 8, effect[3] >> 8, 0xb6 + (animFrame + i >> 2 & 1), 0, (animFrame + i >> 2 & 3) == 2 ? 4 : 0);
                            } else {
                                releaseEffect(i);
                            }
                            break;
                        case 15:
                            // Types 15 and 16 move like type 14 but with smaller jitter (-16..15
                            // and -8..7), and type 16 uses gravity 32; neither draws anything.
                            effect[4] += (random.nextInt() & 0x1f) - 16;
                            effect[5] += 16;
                            effect[2] += effect[4];
                            effect[3] += effect[5];
                            if (collideObjects(animFrame, effect[2] >> 8, effect[3] >> 8, 0x1) >= 0
                                    && effect[3] >> 8 <= renderer.cameraY + cellHeight * 8 + 32) {
                            } else {
                                releaseEffect(i);
                            }
                            break;
                        case 16:
                            effect[4] += (random.nextInt() & 0xf) - 8;
                            effect[5] += 32;
                            effect[2] += effect[4];
                            effect[3] += effect[5];
                            if (collideObjects(animFrame, effect[2] >> 8, effect[3] >> 8, 0x1) >= 0
                                    && effect[3] >> 8 <= renderer.cameraY + cellHeight * 8 + 32) {
                            } else {
                                releaseEffect(i);
                            }
                            break;
                        case 17:
                            effect[4] += (random.nextInt() & 0x7f) - 64;
                            effect[5] += 16;
                            effect[2] += effect[4];
                            effect[3] += effect[5];
                            if (collideObjects(animFrame, effect[2] >> 8, effect[3] >> 8, 0x1) >= 0 && effect[3] >> 8 <= renderer.cameraY + cellHeight * 8 + 32) {
                                renderer.drawSprite(effect[2] >> 8, effect[3] >> 8, 0xa7 + (animFrame + i >> 2 & 1), 0, (animFrame + i >> 2 & 3) == 2 ? 4 : 0);
                            } else {
                                releaseEffect(i);
                            }break;
                        case 19: {
                            // Rises with an upward push of 250 per frame for 20 frames, drawing
                            // 0xd6 for ages 0-14 and 0xd7 for ages 15-19.
                            effect[5] -= 250;
                            effect[3] += effect[5];
                            if (effect[1] >= 20) {
                                releaseEffect(i);
                            } else {
                                int k = 0;
                                if (effect[1] / 15 > 3) {
                                    k = 2;
                                } else if (effect[1] / 15 > 0) {
                                    k = 1;
                                }
                                queueDraw(effect[2] >> 8, effect[3] >> 8, 0xd6 + k, 0);
                            }
                            break;
                        }
                        case 20:
                            if (effect[1] >= 12) {
                                releaseEffect(i);
                            } else {
                                renderer.drawSprite(effect[2] + 10, effect[3] - 10, 26 + (effect[1] >> 2 & 3), 0, 0);
                            }
                            break;
                        case 21:
                            // Type 21 rises faster each frame for 15 frames and queues two sprites
                            // at the same point.
                            effect[5] -= 200;
                            effect[3] += effect[5];
                            if (effect[1] >= 15) {
                                releaseEffect(i);
                            } else {
                                queueDraw(effect[2] >> 8, effect[3] >> 8, 0x2c, 0);
                                queueDraw(effect[2] >> 8, effect[3] >> 8, 0x2a, 0);
                            }
                            break;
                        case 22:
                            // Type 22 is floating text. effect[4] is its rising speed in 1/256 px,
                            // effect[3] is already in pixels, and effect[5] is the number shown,
                            // such as the 20 that updateBoss passes.
                            effect[4] -= 50;
                            effect[3] += effect[4] >> 8;
                            if (effect[1] >= 30) {
                                releaseEffect(i);
                            } else {
                                // The text goes into screen coordinates by subtracting the camera
                                // position.
                                drawText("" + effect[5], effect[2] - renderer.cameraX, effect[3] - renderer.cameraY, 0, 17, 1);
                            }
                            break;

                    }


                    // Age advances once per frame for every slot, and the lifetimes above compare
                    // against it.
                    effect[1]++;
                }
    }
    
      //update cursor
    private void updateCursor() {
        // The cursor glides to (48, 12) relative to the camera. On every call made while it sits
        // there, tokenFlying is cleared and playerState[19] is raised by one.
        blinkCounter++;
        // y moves 4 px per call while it is more than 4 above the stop, then 1 px at a time; 30
        // goes 26, 22, 18, 14, 13, 12. A value of 12 or less snaps to 12.
        if (tokenY - 4 > 12) {
            tokenY -= 4;
        } else if (tokenY > 12) {
            tokenY--;
        } else {
            tokenY = 12;
        }
        // x moves in 8 px steps until it is within 8 of 48, then 1 px at a time; from 0 it goes 8,
        // 16 and so on to 40, then 41 up to 48.
        if (48 > tokenX + 8) {
            tokenX += 8;
        } else if (48 > tokenX) {
            tokenX++;
        } else if (48 < tokenX - 8) {
            tokenX -= 8;
        } else if (48 < tokenX) {
            tokenX--;
        }
        if (tokenY <= 12 && 48 == tokenX) {
            tokenFlying = false;
            playerState[19]++;
        } else {
            renderer.drawSprite(renderer.cameraX + tokenX, renderer.cameraY + tokenY, 0x36, 0, (blinkCounter >> 1) % 2 > 0 ? 0 : 4);
        }
    }

    /**
     * Builds a hit box around the entity from its type and offsets, then tests every type-1
     * projectile in frameTable against it. The first projectile strictly inside marks the entity
     * defeated and is freed with effect 20. For types not listed, or when a guard fails, the box
     * stays a single point, and the strict comparisons never match.
     */
    private void collideWithEnemies(int[] entity) {

        int x1 = entity[2];	//entity x position
        int y1 = entity[3];	//entity y position
        int x2 = entity[2];	//entity x position (again)
        int y2 = entity[3];	//entity y position (again)
        int contactRadius = 8;

        switch (entity[0]) {
            case 31:
            // Types 2 and 31 centre a box 16 wide on the body offset in [7]/[8], spanning y from
            // 16 above to 8 below. [9] == 4 is the state updateBoss sets after a defeat, so a
            // defeated body gets no box.
            case 2: {
                if (entity[9] != 4) {
                    x1 += entity[7] - contactRadius;
                    y1 += entity[8] - contactRadius * 2;
                    x2 += entity[7] + contactRadius;
                    y2 += entity[8] + contactRadius * 2 - 8;
                }
                break;
            }
            case 3: {
                // Type 3's box extends only upward: it is 16 px wide and runs from 28 px above its
                // y down to its y.
                x1 += entity[6] - contactRadius;
                y1 -= contactRadius * 3 + 4;
                x2 += entity[6] + contactRadius;
                break;
            }
            case 24:
                if (entity[9] != 3) {
                    x1 += entity[6] - contactRadius;
                    y1 -= contactRadius * 3;
                    x2 += entity[6] + contactRadius;
                }
                break;
            case 12:
                if (entity[6] != 3) {
                    x1 -= contactRadius;
                    y1 -= contactRadius * 3;
                    x2 += contactRadius;
                    y2 += contactRadius * 3;
                }
                break;
            case 13:
                x1 += entity[6] - contactRadius;
                y1 -= contactRadius * 3;
                x2 += entity[6] + contactRadius;
                y2 += contactRadius * 2;
                break;
            case 21:
                if (entity[9] == 0) {
                    x1 += entity[6] - contactRadius;
                    y1 -= contactRadius * 3;
                    x2 += entity[6] + contactRadius;
                }
                break;
            case 20:
                // Type 20 swaps the axes: the [6] offset applies to y, and x runs from 24 px left
                // to 16 px right.
                if (entity[9] == 0) {
                    y1 += entity[6] - contactRadius * 2;
                    x1 -= contactRadius * 3;
                    y2 += entity[6] + contactRadius;
                    x2 += contactRadius * 2;
                }
                break;
            case 23:
                if (entity[9] == 0) {
                    x1 += entity[6] - contactRadius;
                    x2 += entity[6] + contactRadius;
                    y1 += entity[10] - contactRadius * 2;
                    y2 += entity[10] + contactRadius;
                }

                break;
            case 26:
                if (entity[5] == 0) {
                    x1 -= contactRadius;
                    y1 -= contactRadius * 3;
                    y2 += contactRadius * 3;
                    x2 += contactRadius;
                }
                break;
        }
        for (int i = 0; i < 32; i++) {
            int[] e = frameTable[i];
            if (e[0] == 1) {
                int pox = e[2] >> 8;
                int poy = 4 + (e[3] >> 8);
                if (pox > x1 && pox < x2) {
                    if (poy > y1 && poy < y2) {	//inside box?
                        defeated = true;
                        // Only these types, plus type 13 when [10] is 0, raise playerState[18];
                        // every hit sets bit 10 of playerState[11].
                        if (entity[0] == 2 || entity[0] == 31 || entity[0] == 24 || entity[0] == 20
                                || entity[0] == 21 || entity[0] == 23 || entity[0] == 12) {
                            playerState[18]++;
                        } else if (entity[0] == 13) {
                            if (entity[10] == 0) {
                                playerState[18]++;
                            }
                        }
                        playerState[11] |= 1 << 10;
                        addEffect(20, 0, e[2] + 10 >> 8, e[3] - 10 >> 8);
                        releaseSprite(i);
                        // Stops after the first projectile, so one call uses up at most one shot.
                        break;
                    }
                }
            }
        }
    }
    /**
     * t is the boss record. [2]/[3] are a pixel anchor and [7]/[8] the body's offset from it,
     * while [5] and [6] bound the swing. [9] is the state and [10] the direction. [11]/[12] are
     * x/y speeds in 1/256 px, and [4] is a shot timer.
     */
    private void updateBoss(int[] t, int n) {
        int xdiff, ydiff;
        renderer.drawShape(255, 0, 0, 0, 0);
        // The chain hangs from the anchor, offset by half of [5] on x, and runs 54 pixels down
        // with a sprite at each end.
        renderer.drawShape(t[2] + (t[5] >> 1), t[3] + (renderer.spriteSizes[0xb1][1] >> 1), t[2] + (t[5] >> 1), t[3] + (renderer.spriteSizes[0xb1][1] >> 1) + 54, 1);
        renderer.drawSprite(t[2] + (t[5] >> 1), t[3] + (renderer.spriteSizes[0xb1][1] >> 1), 0xb9, 0, 0);
        renderer.drawSprite(t[2] + (t[5] >> 1), t[3] + (renderer.spriteSizes[0xb8][1] >> 1) + 54, 0xb8, 0, 0);
        // State 4 means defeated: only the chain is drawn and nothing moves.
        if (t[9] != 4) {
            switch (t[9]) {
                case 0: {
                    renderer.drawSprite(t[2] + t[7], t[3] + t[8], 0xb0, 0, t[10] < 1 ? 4 : 0);
                    xdiff = t[2] + t[7] - playerState[0];
                    ydiff = t[3] + t[8] - playerState[1];
                    // State 0 waits until the player is within 90 px on x and 80 on y, then starts
                    // the swing.
                    if (playerState[4] > 0 && xdiff > -90
                            && xdiff < 90 && ydiff > -80 && ydiff < 80) {
                        t[9] = 1;
                    }
                    break;
                }
                case 1:
                case 2:
                    if (playerState[4] > 0) {
                        xdiff = t[2] + t[7] - playerState[0];
                        ydiff = t[3] + t[8] - playerState[1];
                        // Spawns one shot per 15-frame cycle, when the timer reads 10, if the
                        // player is 6 to 66 px beyond the body on y and within 40 on x. Positions
                        // go to addSprite converted to 8.8.
                        if (xdiff > -40 && xdiff < 40 && ydiff > -66 && ydiff < -6 && t[4] == 0xa) {
                            addSprite(3, 0, t[2] + t[7] << 8, t[3] + t[8] << 8, t[2], t[3] + 0x900);
                        }
                    }
                    renderer.drawSprite(t[2] + t[7], t[3] + t[8], 0xb1 + (animFrame >> 2) % 3, 0, t[10] < 1 ? 4 : 0);
                    if (++t[4] >= 15) {
                        t[4] = 0;
                    }
                    // State 1 becomes 2 once the body passes half of t[5] or rises above the
                    // anchor. State 2 reverses direction and enters 3 when x drops below 0 or y
                    // passes t[6].
                    if (t[9] == 1) {
                        if (t[7] < t[5] >> 1) {
                            t[9] = 2;
                        }
                        if (t[8] < 0) {
                            t[9] = 2;
                        }
                    } else if (t[9] == 2 && (t[7] < 0 || t[8] > t[6])) {
                        t[10] = 1;
                        t[9] = 3;
                    }
                    // Speeds decay by 15/16 each frame before the push is added, so x speed
                    // settles near -480 or +480. Motion is (v + 128) >> 8 pixels per frame: -352
                    // >> 8 is -2, and 608 >> 8 is 2.
                    t[11] = 15 * t[11] >> 4;
                    t[11] += t[10] < 1 ? -30 : 30;
                    t[7] += t[11] + 128 >> 8;
                    t[12] = 15 * t[12] >> 4;
                    // The y push is +20 only in state 2, so y speed settles near ±320, which moves
                    // 1 pixel per frame either way.
                    t[12] += t[9] == 2 ? 20 : -20;
                    t[8] += t[12] + 128 >> 8;
                    break;
                // State 3 sweeps back with a stronger push of 70, settling near 1120, about 4
                // pixels per frame, until x passes t[5]; then it returns to state 1.
                case 3: {
                    renderer.drawSprite(t[2] + t[7], t[3] + t[8], 0xb1 + (animFrame >> 2) % 3, 0, t[10] < 1 ? 4 : 0);
                    if (t[7] > t[5]) {
                        t[10] = 0;
                        t[9] = 1;
                    }
                    t[11] = 15 * t[11] >> 4;
                    t[11] += t[10] < 1 ? -70 : 70;
                    t[7] += t[11] + 128 >> 8;
                    break;
                }
            }
            xdiff = t[2] + t[7] - playerState[0];
            ydiff = t[3] + t[8] - playerState[1];
            // Contact reaches 16 px on x and -10..30 on y. When ydiff exceeds 24 and
            // playerState[3] is positive the boss is defeated. Any other contact calls
            // startTransition with the side the player is on.
            if (playerState[4] > 0 && xdiff > -16 && xdiff < 16 && ydiff > -10 && ydiff < 30) {
                if (ydiff > 24 && playerState[3] > 0) {
                    defeated = true;
                    playerState[11] |= 1 << 5;
                    playerState[18]++;
                } else {
                    startTransition(animFrame, xdiff < 0);
                }
            }
            // Defeat sets state 4 and spawns floating score text showing 20. It also spawns a
            // falling body (type 7, starting at -320, facing from t[10]) and three particles.
            if (defeated) {
                t[9] = 4;
                addEffect(22, 0, t[2] + t[7], t[3] + t[8], 0, 20);
                addEffect(7, 0, t[2] + t[7] << 8, t[3] + t[8] << 8, t[10], -320);
                for (int j = 0; j < 3; j++) {
                    // Each particle gets an x speed of -256..255 and a y speed of -256 to -511.
                    addEffect(14, 0, t[2] + t[7] << 8, t[3] + t[8] << 8, ((random.nextInt()) & (512-1))-256, (-(256))-((random.nextInt()) & 255));
                }
            }
        }
    }

}
