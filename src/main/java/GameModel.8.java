import java.io.DataInputStream;
import java.util.Random;

/**
 * Per-frame game state lives mostly in static fields shared by every method here, so only one
 * player and one screen layout exist at a time.
 */
public class GameModel {

    public boolean enabled = true;
    /**
     * Toggled by the key bit 0x400 in updatePlayer; while it is set, that method clears all input
     * but still runs physics and drawing.
     */
    public static boolean paused;
    private static int pauseScroll;
    private static int pauseCursor;
    public static int screenTilesX;
    public static int screenTilesY;
    private static int gridSize = 32;
    private int frameCount = 0;
    private static int[][] spriteData;
    private static int stage;
    private static int terrainMode;
    private static int cursor;
    private static int[][] frameTable;
    /**
     * Player record indexed by slot: 0-1 position in pixels, 2-3 velocity in 1/256 pixel units, 4
     * alive, 7 energy, 9 frame stamp, 10 animation timer, 11 packed flag bits, 13 an animation
     * flag, 14 key bitmask.
     */
    private static int[] player;
    private static int mapRows;
    private static int[] levelData;
    private static IntroScreen renderer;
    private static GarfieldCanvas canvas;
    public static int progress;
    private static int listOffset = 0;
    private static int visibleLines = 0;
    /**
     * Read by the caller to choose the next screen; runGameLoop2 sets it to 13 or 0 from the
     * results choice.
     */
    public static int nextState = 0;
    private static int originX;
    private static int originY;
    private static Random random;
    public static int level;
    private static int selection;
    /**
     * Horizontal camera offset eased each frame toward plus or minus twice screenTilesX, depending
     * on facing.
     */
    private static int lookAheadX;
    /**
     * Vertical camera offset eased toward 56 while key bit 4 is held on the ground, and back
     * toward 0 otherwise.
     */
    private static int lookDown;
    int markerX = 0;
    int markerY = 0;
    int markerType = 0;
    String statusText = "";
    long startTime;
    private static int blinkTick = 0;
    private boolean busy;
    private boolean inputLocked = false;
    int hitCount = 0;
    static byte mode;
    static String message = "";
    static String footerText = "";

    /**
     * Copies the player record into locals, runs one frame of input, physics, collision, camera
     * and animation, draws the sprite, then writes everything back only if the canvas is not
     * stopped.
     */
    private void updatePlayer()
    {
        int px          = player[0];
        int py          = player[1];
        int vx          = player[2];
        int vy          = player[3];
        int alive       = player[4];
        int energy      = player[7];
        int anchorX     = player[9];
        int stateTimer  = player[10];
        int packed      = player[11];

        // Bit layout of player[11]; the write-back at the end packs the same bits in the same
        // order, so both places must change together.
        boolean facing  = (packed & 1)   != 0;
        int     jumping = (packed & 2)   != 0 ? 1 : 0;
        int     attacking = (packed & 4) != 0 ? 1 : 0;
        int     evading = (packed & 8)   != 0 ? 1 : 0;
        int     grounded= (packed & 16)  != 0 ? 1 : 0;
        int     jumpHeld= (packed & 32)  != 0 ? 1 : 0;
        int     boostHeld=(packed & 64)  != 0 ? 1 : 0;
        int     restart = (packed & 128) != 0 ? 1 : 0;
        int     stuck   = (packed & 256) != 0 ? 1 : 0;
        boolean climbing = (packed & 512) != 0;
        int     spinning= (packed & 1024) != 0 ? 1 : 0;
        int     jumpBoost=0;
        int     keys    = player[14];

        // ── Interrupt request ───────────────────────────────────────
        if ((restart == 0 && (keys & 0x40) != 0) || GarfieldCanvas.midlet.interrupted)
        {
            // The external flag is cleared here so one request triggers only one restart and one
            // stopMusic call.
            GarfieldCanvas.midlet.interrupted = false;
            restart = 1;
            stopMusic();
        }

        // ── Pause ───────────────────────────────────────────────────
        if (inputLocked)
        {
            // Zeroing keys before the pause check means a locked input cannot toggle pause either.
            keys = 0;
        }
        if ((keys & 0x400) != 0)
        {
            System.out.println("ccccccccccccccccccccc");
            paused          = !paused;
            pauseScroll     = 0;
            pauseCursor     = 0;
            // Keys are cleared so nothing later in this frame also reacts to the press that
            // toggled pause.
            keys            = 0;
            clearKeys();
        }
        if (paused) keys = 0;

        // ── Alive block ─────────────────────────────────────────────
        if (alive != 0)
        {
            // The sign of the result drives the rest: a positive value caps how far the player may
            // fall this frame, zero or below counts as standing, and below zero during the upward
            // sweep means overlap.
            int prevGroundCov = collideObjects(frameCount, px, py, 0);
            // Re-read from player[11] after the probe instead of reusing the value unpacked above.
            climbing          = (player[11] & 512) != 0;

            if (evading == 0 && attacking == 0 && !climbing
                    && grounded != 0 && (keys & 0x10) != 0 && energy > 0)
            {
                stateTimer = 0;
                attacking  = 1;
            }

            // ── Jump input ──────────────────────────────────────────
            if (jumpHeld != 0)
            {
                // jumpHeld and boostHeld are one-shot requests: each sets an upward velocity and
                // clears itself, and jumpBoost marks the launch frame for the airborne frame
                // choice.
                vy       = -2680;
                jumpHeld = 0;
                jumpBoost= 1;
            }
            // Because of the else chain, gravity is skipped on a boost frame, while a plain
            // jumpHeld frame still falls into the damping branch below.
            if (boostHeld != 0)
            {
                vy        = -3248;
                boostHeld = 0;
                jumpBoost = 1;
            }
            // ── Gravity / ground contact ────────────────────────────
            else if (vy >= 0 && prevGroundCov <= 0)
            {
                if (attacking == 0 && grounded != 0 && (keys & 1) != 0)
                {
                    // hitCount becomes the horizontal push used while airborne and decays from 512
                    // by 36 per frame while above 140.
                    hitCount  = 512;
                    vy        = -2180;
                    jumpBoost = 1;
                }
                else
                {
                    grounded = 1;
                    vy       = 0;
                }
            }
            else
            {
                // Gravity adds 128 and then damps by 31/32; the velocity settles near 3968, which
                // the rounding below turns into 16 pixels per frame.
                vy = (vy + 128) * 31 >> 5;
            }

            if (attacking == 0 && climbing && grounded != 0)
            {
                // On a climb the vertical speed is fixed: (228 + 200) >> 8 moves the player down
                // exactly 1 pixel per frame.
                vy = 228;
            }

            // ── Y collision sweep ───────────────────────────────────
            int coverage;
            // Adding 200 before the shift biases rounding: vy = -2680 gives -10 pixels, vy = 0
            // gives 0, and vy = 56 already gives 1.
            int intY = vy + 200 >> 8;
            if (intY < 0)
            {
                py += intY;
                // Moving up is applied all at once, then the player is pushed down a pixel at a
                // time until the probe is no longer negative.
                while ((coverage = collideObjects(frameCount, px, py, 0)) < 0)
                {
                    py++;
                }
            }
            else
            {
                // Falling is clamped to the gap reported by the first probe (unless climbing), so
                // the player lands exactly on the surface; the leftover gap becomes coverage.
                if (intY > prevGroundCov && !climbing) intY = prevGroundCov;
                py      += intY;
                coverage = prevGroundCov - intY;
            }

            int surface  = surfaceCoverage(px, py) >> 4;
            int yb       = py & 7;
            int underTile= surfaceCoverage(px, py + 24);

            // ── Death check ─────────────────────────────────────────
            boolean inWater = (underTile & 0xff) == 51;
            // Death is triggered below the map floor (mapRows * 8 - 32, e.g. 208 for 30 rows), by
            // key bit 0x80, or when the tile 24 px below has low byte 51.
            if (py > mapRows * 8 - 8 - 24
                    || (keys & 0x80) != 0
                    || inWater)
            {
                alive     = 0;
                if (inWater)
                {
                    // The death frame stamp goes into anchorX, and on this branch it is set 26
                    // frames earlier than the current frame.
                    anchorX = frameCount - 26;
                    addEffect(10, 0, px << 8, py + 8 << 8, 0, 0);
                }
                else
                {
                    anchorX = frameCount;
                    addEffect(11, 0, px << 8, py << 8, facing ? 0 : 1, 0);
                }
                onDeath();
            }

            int startCoverage = coverage;
            // Values other than 3 are added to vx as slipVelocity * 24 on open ground; 3 selects
            // the stronger acceleration and the edge correction below.
            int slipVelocity = tileDirection(px, py + 27);

            // ── Horizontal friction ─────────────────────────────────
            if (grounded != 0)
            {
                // Ground friction keeps 61/64 of vx (1000 becomes 953 before the slip term); when
                // airborne or on a value of 3 it keeps 23/32.
                if (coverage <= 0 && slipVelocity != 3)
                    vx = (vx * 61 >> 6) + slipVelocity * 24;
                else
                    vx = vx * 23 >> 5;
            }

            // ── Walk left/right ──────────────────────────────────────
            boolean wantRight = attacking == 0 && grounded != 0 && (keys & 8) != 0;
            boolean wantLeft  = attacking == 0 && grounded != 0 && (keys & 2) != 0;

            // XOR makes holding both direction keys count as holding neither.
            if ((wantRight ^ wantLeft) && !climbing)
            {
                if (jumping == 0 && attacking == 0) stateTimer = 0;
                jumping      = 1;
                if (wantRight)
                {
                    // Reversing at speed while standing spawns effect 1 at the player's feet.
                    if (!facing && coverage == 0 && vx > 128)
                        addEffect(1, 0, px + 8 << 8, py + 24 << 8, 512, 0);
                    facing = true;
                    // Each branch probes 12 px to the side; if blocked while standing, movement
                    // stops, and if blocked in the air, only vx is zeroed.
                    if (coverage <= 0
                            && collideObjects(frameCount, px - 12, py - 16, 0) <= 0)
                    {
                        vx      = 0;
                        grounded= 1;
                        jumping = 0;
                    }
                    else if (coverage > 0
                            && collideObjects(frameCount, px - 12, py - 3, 0) <= 0)
                    {
                        vx = 0;
                    }
                    else if (coverage > 0)
                    {
                        int animStart = vx;
                        // While airborne the decaying hitCount is applied as horizontal
                        // acceleration, e.g. 512, then 476, then 440, stopping its decay at 140 or
                        // below.
                        hitCount -= hitCount > 140 ? 36 : 0;
                        vx -= hitCount;
                    }
                    else if (slipVelocity == 3)
                    {
                        // A tile value of 3 gives 328 of acceleration per frame, against 40 on
                        // other ground.
                        vx -= 328;
                    }
                    else
                    {
                        vx -= 40;
                    }
                }
                else   // wantLeft
                {
                    if (facing && coverage == 0 && vx < -128)
                        addEffect(1, 0, px - 8 << 8, py + 24 << 8, -512, 0);
                    facing = false;
                    if (coverage <= 0
                            && collideObjects(frameCount, px + 12, py - 16, 0) <= 0)
                    {
                        vx      = 0;
                        grounded= 1;
                        jumping = 0;
                    }
                    else if (coverage > 0
                            && collideObjects(frameCount, px + 12, py - 3, 0) <= 0)
                    {
                        vx = 0;
                    }
                    else if (coverage > 0)
                    {
                        hitCount -= hitCount > 140 ? 36 : 0;
                        vx += hitCount;
                    }
                    else if (slipVelocity == 3)
                    {
                        vx += 328;
                    }
                    else
                    {
                        vx += 40;
                    }
                }
            }
            else if ((wantRight ^ wantLeft) && climbing && terrainMode == 3 && jumpBoost == 0)
            {
                // Jump off while climbing
                vy        = -980;
                // Leaving a climb pushes vx against the direction of the pressed key bit, and only
                // when terrainMode is 3 and this is not already a launch frame.
                jumpBoost = 1;
                if (wantRight) vx = -980;
                else           vx = 980;
            }
            else
            {
                jumping = 0;
            }

            // ── X collision sweep ────────────────────────────────────
            int absVX    = vx + 128 >> 8;
            int vxSign   = absVX > 0 ? 1 : -1;
            for (; absVX != 0; absVX -= vxSign)
            {
                // The probe is one pixel above the feet; a result of 0, 1 or 2 moves py by -1, 0
                // or +1 so the player follows slopes, while larger results mean airborne.
                int cov = collideObjects(frameCount, px + vxSign, py - 1, 0);
                if (cov < 0) { vx = 0; break; }
                px += vxSign;
                if (cov < 3) { py += cov - 1; coverage = 0; }
                else coverage = cov - 1;
            }

            // ── Ice edge correction ──────────────────────────────────
            if ((vx + 128 >> 8) == 0 && slipVelocity == 3)
            {
                int stuckHere = 0;
                for (int i = 0; i < 12; i++)
                {
                    if (tileType(px + i, py + 20) == 1)
                    {
                        if (collideObjects(frameCount, px + i, py + 20, 6) <= 0)
                        { px -= 12 - i; break; }
                    }
                    else if (tileType(px - i, py + 20) == 1
                            && collideObjects(frameCount, px - i, py + 20, 6) <= 0)
                    { px += 12 - i; break; }
                }
            }

            // ── Walked off a ledge ───────────────────────────────────
            if (startCoverage == 0 && coverage != 0 && vy == 0) vy = -640;

            // ── Camera look-ahead in the facing direction ────────────
            if (facing)
            {
                if (lookAheadX > screenTilesX)
                    lookAheadX -= ((screenTilesX << 1) + (screenTilesX >> 1) - lookAheadX) / 6;
                else
                    lookAheadX = lookAheadX > -(screenTilesX << 1)
                            ? lookAheadX - ((((screenTilesX << 1) + screenTilesX / 3 + lookAheadX) >> 3) != 0
                            ? ((screenTilesX << 1) + screenTilesX / 3 + lookAheadX) >> 3 : 1)
                            : -(screenTilesX << 1);
            }
            else
            {
                if (lookAheadX < -screenTilesX)
                    lookAheadX -= (-(screenTilesX << 1) - (screenTilesX >> 1) - lookAheadX) / 6;
                else
                    lookAheadX = lookAheadX < screenTilesX * 2
                            ? lookAheadX - ((-screenTilesX * 2 - screenTilesX / 3 + lookAheadX) / 8 != 0
                            ? (-screenTilesX * 2 - screenTilesX / 3 + lookAheadX) / 8 : 1)
                            : screenTilesX * 2;
            }

            // ── Camera look-down ─────────────────────────────────────
            if ((keys & 4) != 0 && !climbing && coverage == 0)
            {
                // Easing toward 56 starts fast and slows, e.g. 0, 7, 13; on release 13 drops to 7
                // and then to 0.
                lookDown += (56 - lookDown) / 8;
            } else
            {
                lookDown = lookDown > 0 ? lookDown - (56 - lookDown) / 8 - 1 : 0;
            }

            if (coverage == 0 && vy >= 0)
            {
                // Hits are checked only while standing and not rising.
                checkHits(px, py, facing, climbing);
            }

            // ── Attack animation states ───────────────────────────────
            int speedLimit = 120;
            if (attacking != 0)
            {
                // stateTimer is incremented again at the end of the frame. Jumping it to 9 here
                // makes it 10 next frame, so releasing key bit 4 at tick 6 spawns only the
                // 1536-speed sprite, while holding it lets tick 9 spawn the 3072-speed one.
                if (stateTimer == 6 && (keys & 4) == 0)
                {
                    if (grounded != 0)
                    {
                        addSprite(1, facing ? 0 : 1,
                                px + (facing ? -16 : 16) << 8, py << 8,
                                facing ? -1536 : 1536, -128);
                    }
                    stateTimer = 9;
                }
                else if (stateTimer == 9)
                {
                    if (grounded != 0)
                    {
                        addSprite(1, facing ? 0 : 1,
                                px + (facing ? -16 : 16) << 8, py << 8,
                                facing ? -3072 : 3072, -128);
                    }
                }
                else if (stateTimer == 12)
                {
                    stateTimer = 0;
                    attacking  = 0;
                }
            }
            else if (jumping != 0)
            {
                // The walk cycle wraps after 14 ticks, matching the 2-bit entries read from the
                // packed constant.
                if (stateTimer == 14)
                {
                    stateTimer = 0;
                }
            }
            else if (stateTimer == speedLimit + 88)
            {
                stateTimer = 0;
            }

            // ── Evade timeout ─────────────────────────────────────────
            if (evading != 0 && frameCount > anchorX + 64)
                evading = 0;

            if (grounded == 0 && frameCount > anchorX + 24)
                grounded = 1;

            // ── Frame selection ───────────────────────────────────────
            int frame         = 14;
            int standingClear = 0;
            int spriteID;

            if (grounded == 0)
            {
                frame    = 13;
                spriteID = vx > 0 ? 4 : 0;
            }
            else
            {
                if (player[13] != 0 && spinning != 0) spinning = 0;

                if (attacking != 0)
                {
                    // Attack frames are 23 for ticks 0 to 5 and 24 for ticks 6 to 11; tick 12 has
                    // already ended the attack above.
                    frame = 23 + stateTimer / 6;
                }
                else if (vy >= 0 && coverage <= 0)   // standing on ground
                {
                    if (jumping != 0)
                    {
                        // walk cycle: two bits per step packed into the constant
                        frame = 7 + (267031808 >> (stateTimer << 1) & 3);
                    }
                    else if (player[13] == 0 && spinning != 0)
                    {
                        // The spin lasts 30 ticks (120 >> 2), alternating frames 6 and 7 every 4
                        // ticks.
                        if (stateTimer > speedLimit >> 2) { spinning = 0; stateTimer = 0; }
                        frame = 6 + (stateTimer >> 2) % 2;
                    }
                    else if (player[13] == 0 && !paused)
                    {
                        // idle animation
                        if (stateTimer < 120) {
                            frame = 6;
                        }
                        else if (stateTimer < 124) {
                            frame = 14 + (frameCount >> 2 & 1);
                        }
                        else if (stateTimer < 128) {
                            frame = 16;
                        }
                        else if (stateTimer < 132) {
                            frame = 17;
                        }
                        else if (stateTimer < 136) {
                            frame = 18;
                        }
                        else if (stateTimer < 140) {
                            frame = 19;
                        }
                        else if (stateTimer < 144) {
                            frame = 20;
                        }
                        else if (stateTimer < 148) {
                            int lastFrame = 21;
                            player[13] = 0;
                            // Resetting the timer to 120 makes the idle sequence loop through
                            // ticks 120 to 147 instead of running on.
                            stateTimer = 120;
                            frame = 14;
                        }

                        // The standing position counts as clear only when both probes 19 px to
                        // each side return exactly 0.
                        int leftCov  = collideObjects(frameCount, px - 19, py, 0);
                        int rightCov = collideObjects(frameCount, px + 19, py, 0);
                        standingClear = leftCov == 0 && rightCov == 0 ? 1 : 0;

                        if (standingClear == 0 && stateTimer > speedLimit + 54)
                        {
                            // Frame 22 stops the end-of-frame increment of stateTimer, so this
                            // pose holds until something else resets the timer.
                            frame = 22;
                            if (frame == 19) {
                                stateTimer++;
                            }
                        }
                    }
                    else
                    {
                        player[13] = 0;
                        stateTimer = 0;
                        frame = 6;
                    }
                }
                else
                {
                    // Airborne frames: 11 on a launch frame, 12 while rising at 128 or more,
                    // otherwise 13.
                    if (jumpBoost != 0)        frame = 11;
                    else if (vy <= -128)       frame = 12;
                    else                       frame = 13;
                    player[13] = 1;
                }

                spriteID = facing ? 4 : 0;
            }

            // This reads last frame's packed bits, because the write-back has not happened yet.
            // Only bits 16, 17, 1040 and 1041 (grounded, optionally with facing and spinning)
            // leave player[13] unchanged.
            int state = player[11];
            if (state != 16 && state != 17 && state != 1040 && state != 1041)
            {
                player[13] = 1;
            }

            // ── Final sprite draw ────────────────────────────────────
            int sheet = level < 6 ? 0 : 1;
            // Unless the sides are clear, the timer stops advancing past 155.
            if (frame != 22 && (standingClear != 0 || stateTimer <= speedLimit + 35)) stateTimer++;

            if (climbing)
            {
                renderer.drawFrame(px, py - 7, frame, sheet, spriteID);
            }
            else if (evading == 0 || (frameCount & 1) == 0)
            {
                // blink while evading
                renderer.drawFrame(px, py - 7, frame, sheet, spriteID);
            }

            // ── Attack effect sprite ─────────────────────────────────
            if (attacking != 0 && evading == 0
                    && frame != 23
                    && (stateTimer < 8 && (keys & 0x10) == 0
                    ||  stateTimer < 11))
            {
                renderer.drawFrame(
                        px - (facing ? 20 : -20) + 10,
                        py - 10,
                        25, sheet, !facing ? 4 : 0);
            }
        }

        // ── Write state back ─────────────────────────────────────────
        if (!GarfieldCanvas.stopped)
        {
            player[0]  = px;
            player[1]  = py;
            player[2]  = vx;
            player[3]  = vy;
            player[4]  = alive;
            player[7]  = energy;
            player[9]  = anchorX;
            player[10] = stateTimer;
            player[11] =
                    (facing    ?    1 : 0) |
                            (jumping    != 0 ? 2  : 0) |
                            (attacking  != 0 ? 4  : 0) |
                            (evading    != 0 ? 8  : 0) |
                            (grounded   != 0 ? 16 : 0) |
                            (jumpHeld   != 0 ? 32 : 0) |
                            (boostHeld  != 0 ? 64 : 0) |
                            (restart    != 0 ? 128: 0) |
                            (stuck      != 0 ? 256: 0) |
                            (climbing        ? 512: 0) |
                            (spinning   != 0 ? 1024:0);
        }
    }

    /**
     * Resource layout: a short giving the header length, then one 3-byte entry per set (a count
     * byte and a short offset measured from the end of that entry), then UTF strings. The
     * parameter shadows the static field level. Returns null if any read fails.
     */
    private String[] loadStrings(int level)
    {
        String[] result = null;
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("messages"));

            stream.skipBytes(stream.readShort()); // skip header
            stream.skipBytes(3 * level);           // 3-byte table entries
            byte count = stream.readByte();         // number of strings in the set
            short skip = stream.readShort();        // offset to the set
            result = new String[count];
            stream.skipBytes(skip);
            for (int j = 0; j < count; j++)
                result[j] = stream.readUTF();
            stream.close();
        }
        catch (Exception exception) {}
        return result;
    }

    private void showLevelIntro()
    {
        String[] lines = loadStrings(0);

        // The fill, fill and drawImage sequence redraws the same backdrop and bottom image; it is
        // repeated in every frame of both loops below.
        renderer.fill(255, 255, 150, 0, 0);
        short camX = (short) renderer.viewX;
        short camY = (short) renderer.viewY;
        int widthPx = screenTilesX << 3;
        int heightPx = screenTilesY << 3;
        renderer.fill(camX, camY, widthPx, heightPx, 5);
        renderer.drawImage(
                renderer.viewX + (screenTilesX << 2),
                renderer.viewY + (screenTilesY << 3) - 2,
                19, 0, 33);

        clearKeys();
        // Shows up to 10 list lines starting at the first, before menu 7 is selected.
        visibleLines = 10;
        listOffset   = 0;
        setMenu(7);

        int startX  = 128;
        int startY  = 128;
        int slideX  = (screenTilesX << 1) - 20;
        int slideY2 = (screenTilesY << 1) - 12;
        int centX   = slideX + (renderer.imageSizes[217][0] >> 1);
        int baseY   = 140;
        int iconX   = centX;
        int centY   = baseY + (renderer.imageSizes[217][1] >> 1);
        int centX1  = slideX + startX;
        int centY1  = baseY - 10;
        int FRAME   = 0;
        int firstImage = 217;
        int lastImage  = 223;
        boolean active = true;

        // The first 78 frames draw only the message and footer over the backdrop, with no time
        // limiter between frames.
        while (FRAME < 78)
        {
            renderer.clear();
            renderer.fill(255, 255, 150, 0, 0);
            short frameX = (short) renderer.viewX;
            short frameY = (short) renderer.viewY;
            renderer.fill(frameX, frameY, screenTilesX << 3, screenTilesY << 3, 5);
            renderer.drawImage(renderer.viewX + (screenTilesX << 2),
                    renderer.viewY + (screenTilesY << 3) - 2, 19, 0, 33);
            FRAME++;
            drawText(message, 20, (screenTilesY << 3) - 3, 0, 36, 1);
            drawText(footerText, (screenTilesX << 3) - 20, (screenTilesY << 3) - 3, 0, 40, 1);
            canvas.repaint();
            canvas.serviceRepaints();
        }

        int scrollTicks = 0;
        int listX = slideX;
        setMenu(4);
        while (active)
        {
            renderer.fill(255, 255, 150, 0, 0);
            short frameX = (short) renderer.viewX;
            short frameY = (short) renderer.viewY;
            renderer.fill(frameX, frameY, screenTilesX << 3, screenTilesY << 3, 5);
            renderer.drawImage(renderer.viewX + (screenTilesX << 2),
                    renderer.viewY + (screenTilesY << 3) - 2, 19, 0, 33);

            // x = screenTilesX << 2 is half the screen width in pixels, since tiles are 8 px wide.
            drawScrollList(lines, visibleLines, screenTilesX << 2, 20);
            scrollTicks++;
            drawText(message, 20, (screenTilesY << 3) - 3, 0, 36, 1);
            drawText(footerText, (screenTilesX << 3) - 20, (screenTilesY << 3) - 3, 0, 40, 1);
            canvas.repaint();
            canvas.serviceRepaints();
            if (scrollPageSelect() || isKey14Held())
            { active = false; }
        }
    }

    private void runGameLoop2()
    {
        clearKeys();
        renderer.loadImage(20);
        renderer.loadImage(21);
        renderer.loadImage(22);

        blinkTick = 0;
        int tempWidth = 0;

        visibleLines = 10;
        listOffset   = 0;
        int flashCount    = 0;
        int screenYOffset = 0;
        // String set 8 is shown as a scrolling list once the header animation has flashed three
        // times.
        String[] lines = loadStrings(8);

        int messageY = 25;             // base y for the text list
        // A short list is centred in steps of 15 px, with integer division: 4 lines gives (10 - 4)
        // / 2 * 15 = 45, so y = 70, and 5 lines gives 30.
        if (lines.length < visibleLines)
        {
            // center a short list vertically
            messageY += (visibleLines - lines.length) / 2 * 15;
        }
        setMenu(4);

        while (true)
        {
            long frameStart = System.currentTimeMillis();

            boolean ready = canvas.keyStates[8] | canvas.keyStates[15];

            renderer.clear();

            // ---- Blinking animation ---------------------------------------
            blinkTick++;
            // Every 15 frames the slide offset is set to 117 and the flash counter advances; the
            // panel appears from the third flash, at frame 45.
            if (blinkTick % 15 == 0) {   // every 15 frames
                tempWidth = 117;
                flashCount++;
            }

            renderer.drawImage(renderer.viewX, renderer.viewY, 22, 0, 20);

            renderer.setClip(renderer.viewX + (screenTilesX << 1) - 18,
                    renderer.viewY + (screenTilesY << 1) - 5,
                    117, 116, 1);

            if (tempWidth > 0) {
                renderer.setClip(renderer.viewX + (screenTilesX << 1) - 13,
                        renderer.viewY + (screenTilesY << 2), 22, 28, 1);
                // alternate between two positions every other frame
                renderer.drawImage(
                        renderer.viewX + (screenTilesX << 1) - 13 - 22 * (blinkTick >> 1 & 1),
                        renderer.viewY + (screenTilesY << 2),
                        21, 0, 20);
                renderer.setClip(renderer.viewX + (screenTilesX << 1) - 13,
                        renderer.viewY + (screenTilesY << 2), 22, 28, 2);
            }
            // The slide offset moves this image from x - 4 to x - 121 relative to the centre line
            // once the first flash has happened.
            renderer.drawImage(renderer.viewX + (screenTilesX << 1) - 20 - tempWidth + 16,
                    renderer.viewY + (screenTilesY << 1) - 5,
                    20, 0, 20);

            renderer.setClip(renderer.viewX, renderer.viewY, screenTilesX << 3, screenTilesY << 3, 1);

            if (flashCount > 2) {
                renderer.fill(255, 255, 150, 0, 0);
                short camX = (short) renderer.viewX;
                short camY = (short) renderer.viewY;
                renderer.fill(camX, camY, screenTilesX << 3, screenTilesY << 3, 5);
                renderer.drawImage(
                        renderer.viewX + (screenTilesX << 2),
                        renderer.viewY + (screenTilesY << 3) - 2,
                        19, 0, 33);
                drawScrollList(lines, visibleLines, screenTilesX << 2, messageY);
                drawText(message, 20, (screenTilesY << 3) - 3, 1, 36, 0);
                drawText(footerText, (screenTilesX << 3) - 20, (screenTilesY << 3) - 3, 1, 40, 0);
            }

            // The exit test comes before repaint, so the frame built during this pass is not
            // painted.
            if (scrollPageSelect() || isKey14Held())
            { break; }

            canvas.repaint();
            canvas.serviceRepaints();

            // ---- Frame rate limiter: at least 35 ms per frame --------------
            while (System.currentTimeMillis() - frameStart < 35L)
            {
                Thread.yield();
            }
        }

        clearKeys();
        setMenu(4);
        prepareResults();
        // A results choice of 1 moves on to state 13 with menu 6; anything else returns to state 0
        // with menu 0 and resets progress.
        if (showResults() == 1)
        {
            nextState = 13;
            setMenu(6);
            statusText = "";
        }
        else
        {
            nextState = 0;
            setMenu(0);
            progress = 0;
        }

        renderer.releaseImage(20);
        renderer.releaseImage(21);
        renderer.releaseImage(22);
    }
}
