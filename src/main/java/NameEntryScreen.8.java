/*
 * Runs one frame of player physics and drawing, draws the health HUD, reads text groups from a
 * packed resource and runs a timed menu loop. The player's state lives between frames in the
 * shared playerState slots. updatePlayer copies those slots into fields, unpacks the flag word and
 * applies gravity, pixel-by-pixel collision, slope push, camera follow and platform contact. It
 * then picks and queues a sprite and writes everything back. playerState, renderer, levelBytes,
 * the entity tables and, in music mode 1, music must be set before updatePlayer runs, because any
 * exception abandons the frame.
 */
import java.io.DataInputStream;
import javax.microedition.media.Player;

public final class NameEntryScreen
{
    /**
     * Flipped each time input bit 1024 arrives; while true, updatePlayer zeroes the input word
     * every frame.
     */
    private static boolean cameraDetached;
    private static int bestScore;
    private static int cameraOffsetY;
    /**
     * Used as the camera follow margin in updatePlayer, and shifted left by 2 or 3 for x positions
     * on the menu screen.
     */
    private static int tilesWide;
    /**
     * Shifted left by 3, minus 7, gives the y of the bottom text row on the menu screen.
     */
    private static int tilesHigh;

    private static byte[] levelBytes2;
    private static int loadedAreaId;
    private static int lastTick;
    private static int lastAreaId;
    private static int[][] entityLinks;
    private static short[] cellHead;
    private static int[][] entityTable;
    /**
     * Slots read here: 0 x, 1 y, 2 horizontal and 3 vertical speed in 1/256 pixel, 4 energy, 7, 9
     * last hit frame, 10 animation counter, 11 flag word, 12, 13, 14 input bits, 19.
     */
    private static int[] playerState;
    /**
     * Counted in 8-pixel rows: the player dies once y passes mapHeight*8 - 32, for example 208
     * when mapHeight is 30.
     */
    private static int mapHeight;
    private static int entityCount;
    /**
     * Only the first entityCount indices are visited; each one selects a row of entityTable.
     */
    private static int[] activeEntities;
    private static boolean busy = false;
    /**
     * Indexed by the low 15 bits of a foot tile value to get its type, which decides slope push.
     */
    private static byte[] levelBytes;

    private static TileMap renderer;
    private static GameCanvas canvas;
    public static int loadProgress;

    int bestDistance = 999;
    byte mode2 = 0;
    private int frameCounter = 0;

    public int energy = 99;
    /**
     * When 1, updatePlayer restarts cueId each frame the Player is not in the STARTED (400) state.
     */
    private static int musicMode;
    private static int saveVersion;
    private static int hudLives;
    private static int blink = 0;
    private static int menuItemCount = 0;
    private static int menuSelection = 0;

    /**
     * Polled every frame while musicMode is 1, so it must exist then or the whole frame is
     * abandoned.
     */
    private Player music;

    /**
     * Camera look-ahead offset, kept between minus and plus twice tilesWide and eased toward the
     * side the player faces.
     */
    private static int followX;
    /**
     * Eased toward 56 while input bit 4 is held on the ground and eased back to zero otherwise.
     */
    private static int bonusTimer;

    /**
     * While true, all input bits are cleared for the frame.
     */
    private boolean isGrounded = false;
    private int animFrame = 0;
    private int cueId = 0;
    /**
     * Air-control amount: set to 712 on a jump, then lowered by 36 per airborne frame while above
     * 140.
     */
    private int respawnTimer = 0;
    private int hitboxX;
    private int hitboxY;
    private int hitboxW;
    /**
     * Despite the hitbox names, these four hold slots 0 to 3: x, y and the two speeds in 1/256
     * pixel units.
     */
    private int hitboxH;
    private int alive;
    private int hurtTimer;
    private int lastHitTime;
    private int animState;
    /**
     * Free pixels below the feet as reported by probeCollision; a negative value means overlap.
     */
    private int groundDistance;
    /**
     * Holds input bits from slot 14: 1 jump, 2 right, 8 left, 4, 16, 64, 128 and 1024 trigger the
     * other actions below.
     */
    private int enemyCount;
    /**
     * Ground distance saved after vertical movement but before horizontal movement, used to detect
     * stepping off a ledge.
     */
    private int bossPhase;
    /**
     * True when the tile 24 pixels below has low byte 51, which ends the life like falling out of
     * the map.
     */
    private boolean hasKey;
    /**
     * True only on the frame a jump impulse is applied, and selects sprite 156.
     */
    private boolean hasShield;
    /**
     * Added to the ground acceleration: 328 + 300 = 628 on flat ground, 40 + 300 = 340 on a slope.
     */
    private int jumpBoost = 300;

    /**
     * Set by runIntro to 13 or 0 depending on rankScore.
     */
    @SuppressWarnings("WeakerAccess")
    public static int exitCode = 0;

    private static String lastLoadedName = "";
    private static String bottomText = "";

    private void drawHealthBar()
    {
        int playerEnergyPoints = playerState[4];

        // 57 units per energy point: 2 points give 114 and 3 give 171, just past the 170 of the
        // backdrop rectangle.
        @SuppressWarnings("PointlessArithmeticExpression") int width = 19 * 3 * playerEnergyPoints;
        // A colour call followed by a rectangle; the fill rectangle differs from this backdrop
        // only in its fourth argument.
        renderer.queuePrimitive(0xFF, 0x00, 0x00, 0, 0);
        renderer.queuePrimitive(renderer.viewX + 12, renderer.viewY + 12, 230, 170, 10);

        // The fill colour depends on energy: below 2, exactly 2, or 3 and above.
        if (playerState[4] < 2)
        {
            renderer.queuePrimitive(0xFF, 0xFF, 0x00, 0, 0);
        }
        else if (playerState[4] < 3)
        {
            renderer.queuePrimitive(0xFF, 0xFF, 0xFF, 0, 0);
        }
        else
        {
            renderer.queuePrimitive(0xFF, 0x00, 0xFF, 0, 0);
        }

        renderer.queuePrimitive(renderer.viewX + 12, renderer.viewY + 12, 230, width, 10);
        renderer.queueSprite(renderer.viewX, renderer.viewY, 0, 0, 0);
        // Lives left are hudLives minus slot 19.
        @SuppressWarnings("StringBufferReplaceableByString") String r = new StringBuffer().append("").append(hudLives - playerState[19]).toString();
        drawString(r, 78, 18, 0, 36, 1);
    }

    private void updatePlayer()
    {
        try
        {
            // Restarting here keeps the cue going after it stops; a null music throws and skips
            // the rest of the frame.
            if (musicMode == 1 && music.getState() != 400)
            {
                playMusic(cueId, -1);
            }

            // Everything is worked on in fields and locals and only written back at the end, so an
            // exception leaves the slots as they were.
            hitboxX = playerState[0];
            hitboxY = playerState[1];
            hitboxW = playerState[2];
            hitboxH = playerState[3];
            alive = playerState[4];
            hurtTimer = playerState[7];
            lastHitTime = playerState[9];
            animState = playerState[10];
            // Unpack the state bits kept in playerState[11]
            int packedFlags = playerState[11];
            boolean isJumping = (packedFlags & 1) != 0;
            boolean isAttacking = (packedFlags & 2) != 0;
            boolean isHurt = (packedFlags & 4) != 0;
            boolean isInvincible = (packedFlags & 8) != 0;
            boolean isOnGround = (packedFlags & 16) != 0;
            boolean isDead = (packedFlags & 32) != 0;
            boolean levelComplete = (packedFlags & 64) != 0;
            boolean screenTransition = (packedFlags & 128) != 0;
            boolean isFalling = (packedFlags & 256) != 0;
            // Cleared every frame so that it marks only the frame on which an impulse is given.
            hasShield = false;
            enemyCount = playerState[14];

            // Input bit 64 or the static screenId flag starts a screen transition once; the static
            // flag is cleared so it fires one time only.
            if (((!screenTransition && (enemyCount & 64) != 0) || GameCanvas.GameState.screenId))
            {
                GameCanvas.GameState.screenId = false;
                screenTransition = true;
                stopMusic();
            }

            if (isGrounded)
            {
                enemyCount = 0;
            }

            // Toggling clears the input word so no other input bit acts on the same frame.
            if ((enemyCount & 1024) != 0)
            {
                cameraDetached = !cameraDetached;
                bestScore = 0;
                cameraOffsetY = 0;
                enemyCount = 0;
                clearFlags();
            }

            if (cameraDetached)
            {
                enemyCount = 0;
            }

            // With zero energy the whole simulation is skipped and only the flag word is rebuilt.
            if (alive != 0)
            {
                // A negative result means the body overlaps solid ground; a positive result is the
                // free drop below.
                groundDistance = probeCollision(hitboxX, hitboxY, 0);

                if (!isInvincible && !isHurt)
                {
                    // Input bit 16 while ground-flagged and with slot 7 above zero starts the
                    // isHurt sequence that spawns projectiles, from animation step 0.
                    if (isOnGround && (enemyCount & 16) != 0 && hurtTimer > 0)
                    {
                        animState = 0;
                        isHurt = true;
                    }
                }

                // A pending flag is consumed in one frame and becomes an upward impulse; -3880
                // gives (-3880 + 200) >> 8 = -15 pixels on that frame.
                if (isDead)
                {
                    hitboxH = -3880;
                    isDead = false;
                    hasShield = true;
                }

                if (levelComplete)
                {
                    hitboxH = -3248;
                    levelComplete = false;
                    hasShield = true;
                }
                else if (hitboxH >= 0 && groundDistance <= 0)
                {
                    if (!isHurt && isOnGround && (enemyCount & 1) != 0)
                    {
                        // Restarts air control at 712 only for this jump, not for the two flag
                        // impulses above.
                        respawnTimer = 712;
                        hitboxH = -2980;
                        hasShield = true;
                    }
                    else
                    {
                        isOnGround = true;
                        hitboxH = 0;
                    }
                }
                else
                {
                    // Gravity adds 178 and keeps 31/32: from 0 this gives 172, and the speed
                    // settles at 5518, which is 22 pixels per frame.
                    hitboxH = (hitboxH + 128 + 50) * 31 >> 5;
                }

                // Adding 200 before the shift rounds the 1/256 speed to whole pixels.
                int vSteps = hitboxH + 200 >> 8;

                if (vSteps < 0)
                {
                    hitboxY += vSteps;

                    // After moving up, the body is pushed down one pixel at a time until it no
                    // longer overlaps.
                    while ((groundDistance = probeCollision(hitboxX, hitboxY, 0)) < 0)
                    {
                        hitboxY++;
                    }
                }
                else
                {
                    // Downward moves are clamped to the free drop so the body never sinks into
                    // ground; the free drop is then reduced by the same amount.
                    if (vSteps > groundDistance)
                    {
                        vSteps = groundDistance;
                    }

                    hitboxY += vSteps;
                    groundDistance -= vSteps;
                }

                int collisionTile = getCollisionAt(hitboxX, hitboxY + 24);
                hasKey = false;

                if ((collisionTile & 255) == 51)
                {
                    hasKey = true;
                }

                // A death is triggered by falling below the map, input bit 128 or the tile marked
                // 51; the timer entry gets a fixed-point position (shifted by 8).
                if (hitboxY > (mapHeight << 3) - 8 - 24 || (enemyCount & 128) != 0 || hasKey)
                {
                    alive = 0;
                    int animId, frame, x, y, facing, vy;

                    if (hasKey)
                    {
                        lastHitTime = frameCounter - 26;
                        animId = 10;
                        frame = 0;
                        x = hitboxX << 8;
                        y = hitboxY + 8 << 8;
                        facing = 0;
                        vy = 0;
                    }
                    else
                    {
                        lastHitTime = frameCounter - 26;
                        stopMusic();
                        animId = 11;
                        frame = 0;
                        x = hitboxX << 8;
                        y = hitboxY << 8;
                        // Passes the facing: 0 when facing left, 1 when facing right.
                        facing = (isJumping) ? 0 : 1;
                        vy = 0;
                    }

                    addTimerEntry(animId, frame, x, y, facing, vy);
                }

                bossPhase = groundDistance;
                // 27 pixels below the feet; 0xFFFF and 0xFFFE are skipped, bit 15 mirrors the
                // slope and the low 15 bits index levelBytes.
                int tileAtFoot = getTileAt(hitboxX, hitboxY + 27);
                // 3 means no slope; plus or minus 1 is the direction in which a slope pushes.
                int deltaHSign = 3;

                if (tileAtFoot != 0xFFFF && tileAtFoot != 0xFFFE)
                {
                    switch (levelBytes[tileAtFoot & 0x7FFF])
                    {
                        case 3:
                        case 11:
                        case 17:
                        case 18:
                        case 19:
                            deltaHSign = 1;
                            if ((tileAtFoot & 0x8000) != 0)
                            {
                                deltaHSign = -1;
                            }
                            break;
                        case 8:
                            deltaHSign = -1;
                            if ((tileAtFoot & 0x8000) != 0)
                            {
                                deltaHSign = 1;
                            }
                            break;
                    }
                }

                int facingDir = deltaHSign;

                // Friction on flat ground or in the air is 23/32: 1000 becomes 718. On a slope,
                // speed keeps 61/64 and gains 24 toward the downhill side.
                if (isOnGround)
                {
                    if (groundDistance > 0 || facingDir == 3)
                    {
                        int friction = 23;
                        hitboxW = hitboxW * friction >> 5;
                    }
                    else
                    {
                        hitboxW = (hitboxW * 61 >> 6) + facingDir * 24;
                    }
                }

                // Direction input counts only while not in the isHurt sequence and ground-flagged;
                // holding both directions cancels.
                boolean leftHeld = (!isHurt && isOnGround && (enemyCount & 8) != 0);
                boolean rightHeld = (!isHurt && isOnGround && (enemyCount & 2) != 0);


                if (leftHeld ^ rightHeld)
                {
                    if (!isAttacking && !isHurt)
                    {
                        animState = 0;
                    }

                    // isAttacking marks walking: it selects the step frames 152 to 155 and the
                    // 14-step cycle.
                    isAttacking = true;

                    if (leftHeld)
                    {
                        // isJumping is what records facing: true after left, false after right; it
                        // drives flipX, projectile direction and camera look-ahead.
                        isJumping = true;
                        // On the ground, both probes 12 pixels ahead (16 and 3 pixels up) must be
                        // free or the speed is zeroed; in the air no probe is made.
                        if (groundDistance > 0 || probeCollision(hitboxX - 12, hitboxY - 16, 0) > 0)
                        {
                            if (groundDistance <= 0 || probeCollision(hitboxX - 12, hitboxY - 3, 0) > 0)
                            {
                                if (groundDistance > 0)
                                {
                                    // Air control fades: 712 drops by 36 each airborne frame to
                                    // 136, then stays there, for example 676 on the first such
                                    // frame.
                                    int maxSlopeStep = 140;
                                    int slopeDiff = 36;
                                    respawnTimer -= (respawnTimer > maxSlopeStep) ? slopeDiff : 0;
                                    hitboxW -= respawnTimer;
                                }
                                else if (facingDir == 3)
                                {
                                    hitboxW -= 328 + jumpBoost;
                                }
                                else
                                {
                                    hitboxW -= 40 + jumpBoost;
                                }
                            }
                            else
                            {
                                hitboxW = 0;
                            }
                        }
                        else
                        {
                            // A blocked upper probe also stops the walk state, so the frame shows
                            // the standing sprite.
                            hitboxW = 0;
                            isOnGround = true;
                            isAttacking = false;
                        }
                    }
                    else
                    {
                        isJumping = false;

                        if (groundDistance > 0 || probeCollision(hitboxX + 12, hitboxY - 16, 0) > 0)
                        {
                            if (groundDistance <= 0 || probeCollision(hitboxX + 12, hitboxY - 3, 0) > 0)
                            {
                                if (groundDistance > 0)
                                {
                                    int maxSlopeStep = 140;
                                    int slopeDiff = 36;
                                    respawnTimer -= (respawnTimer > maxSlopeStep) ? slopeDiff : 0;
                                    hitboxW += respawnTimer;
                                }
                                else if (facingDir == 3)
                                {
                                    hitboxW += 328 + jumpBoost;
                                }
                                else
                                {
                                    hitboxW += 40 + jumpBoost;
                                }
                            }
                            else
                            {
                                hitboxW = 0;
                            }
                        }
                        else
                        {
                            hitboxW = 0;
                            isOnGround = true;
                            isAttacking = false;
                        }
                    }
                }
                else
                {
                    isAttacking = false;
                }

                // Speed is rounded to whole pixels and applied one pixel at a time, so a wall
                // stops movement at the exact pixel where it begins.
                int movePixels = hitboxW + 128 >> 8;
                int moveDir = movePixels > 0 ? 1 : -1;

                while (movePixels != 0)
                {
                    int nextGroundDist = probeCollision(hitboxX + moveDir, hitboxY - 1, 0);

                    if (nextGroundDist < 0)
                    {
                        hitboxW = 0;
                        break;
                    }

                    hitboxX += moveDir;

                    // A drop below 3 snaps the body down onto the slope (2 moves it down 1); a
                    // larger drop leaves it airborne.
                    if (nextGroundDist < 3)
                    {
                        hitboxY += nextGroundDist - 1;
                        groundDistance = 0;
                    }
                    else
                    {
                        groundDistance = nextGroundDist - 1;
                    }

                    movePixels -= moveDir;
                }

                // Standing before the horizontal move but not after, with no vertical speed, means
                // a ledge was walked off, and a small -640 rise is given.
                if (bossPhase != 0)
                {
                }
                else if (groundDistance != 0)
                {
                    if (hitboxH == 0)
                    {
                        hitboxH = -640;
                    }
                }

                int safeMargin = tilesWide;
                int camSpeed;

                // With a margin of 20 and facing right from 0, the step is (-40 - 6 + 0) / 8 = -5,
                // so followX becomes 5; farther out it closes by a sixth of the gap per frame.
                if (isJumping)
                {
                    if (followX <= safeMargin)
                    {
                        int leftLimit = -(safeMargin << 1);

                        if (followX > leftLimit)
                        {
                            int step = (followX + (safeMargin << 1) + (safeMargin / 3)) >> 3;
                            camSpeed = step != 0 ? step : 1;
                            followX -= camSpeed;
                        }
                        else
                        {
                            followX = leftLimit;
                        }
                    }
                    else
                    {
                        camSpeed = (((safeMargin << 1) + (safeMargin >> 1) - followX) / 6);
                        followX -= camSpeed;
                    }
                }
                else if (followX < -safeMargin)
                {
                    camSpeed = ((-(safeMargin << 1) - (safeMargin >> 1) - followX) / 6);
                    followX -= camSpeed;
                }
                else if (followX < (safeMargin << 1))
                {
                    int step = (-(safeMargin << 1) - (safeMargin / 3) + followX) / 8;
                    camSpeed = step != 0 ? step : 0;
                    followX -= camSpeed;
                }
                else
                {
                    followX = (safeMargin << 1);
                }


                if ((enemyCount & 4) != 0 && groundDistance == 0)
                {
                    // Starting at 0, this gives 7, then 13, approaching 56; the decay below can
                    // overshoot to a negative value, which the next frame sets to 0.
                    bonusTimer += (13 * 4 + 4 - bonusTimer) / 8;
                }
                else
                {
                    if (bonusTimer > 0)
                    {
                        bonusTimer -= (13 * 4 + 4 - bonusTimer) / 8 + 1;
                    }
                    else
                    {
                        bonusTimer = 0;
                    }
                }

                // Platform contact is checked only when standing and not rising; the foot line is
                // y + 23 against the entity top at entity[3].
                if (groundDistance == 0 && hitboxH >= 0)
                {
                    for (int i = 0; i < entityCount; i++)
                    {
                        int[] entity = entityTable[activeEntities[i]];

                        switch (entity[0])
                        {

                            case 10:
                                // Type 10 allows 10 pixels of slack at each end and also needs
                                // slot 12 to equal entity[9].
                                if (hitboxX >= entity[2] - 10 && hitboxX <= entity[2] + entity[8] + 10 && hitboxY == entity[3] - 23 && playerState[12] == entity[9])
                                {
                                    entity[7] |= 1;
                                }
                                break;
                            case 5:
                            case 8:
                            {
                                // Types 5 and 8 move their span horizontally by a triangle-wave
                                // offset; types 6 and 9 move it vertically.
                                int offset = triangleWave(entity[4], entity[5], entity[6]);

                                if (hitboxX >= entity[2] + offset && hitboxX <= entity[2] + offset + entity[8] && hitboxY == entity[3] - 23)
                                {
                                    entity[7] |= 1;
                                }
                                break;
                            }

                            case 6:
                            case 9:
                            {
                                int offset = triangleWave(entity[4], entity[5], entity[6]);

                                if (hitboxX >= entity[2] && hitboxX <= entity[2] + entity[8] && hitboxY == entity[3] + offset - 23)
                                {
                                    entity[7] |= 1;
                                }
                                break;
                            }

                            case 11:
                            {
                                // Point on a radius-60 circle; the sine and cosine results are
                                // shifted by 16, so they are 16.16 fixed-point. The span is
                                // widened by 4 on the side behind the player.
                                int angle = entity[4] << 2;
                                int offX = 60 * sinFixed(angle) >> 16;
                                int offY = (60 * cosFixed(angle)) >> 16;
                                offY -= 4;

                                if (hitboxX >= entity[2] + offX - 16 - (isJumping ? 0 : 4) && hitboxX <= entity[2] + offX + 16 + (isJumping ? 4 : 0) && hitboxY == entity[3] + offY - 23)
                                {
                                    entity[6] |= 1;
                                }
                            }
                            break;
                            case 27:
                            {
                                int angle = 0;
                                int sinA = sinFixed(angle);
                                int cosA = cosFixed(angle);

                                // Tests 11 points spaced 6 pixels along a line, each with a box of
                                // plus or minus 3 pixels, shifted left by 4.
                                for (int k = 1; k < 12; k++)
                                {
                                    if (hitboxX >= entity[2] + ((k * 6 * sinA) >> 16) - 3 - 4 && hitboxX <= entity[2] + ((k * 6 * sinA) >> 16) + 3 - 4 && hitboxY >= entity[3] + ((k * 6 * cosA) >> 16) - 3 && hitboxY <= entity[3] + ((k * 6 * cosA) >> 16) + 3)
                                    {
                                        entity[6] |= 1;
                                        playerState[11] |= 512;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }


                if (isHurt)
                {
                    // In the sequence, step 6 fires one projectile at speed 1536 and jumps to 9,
                    // after which the increment gives 10. If bit 4 is held at 6, the count reaches
                    // 9 and the faster 3072 shot fires instead; step 12 ends the sequence.
                    if (animState == 6 && (enemyCount & 4) == 0)
                    {
                        if (isOnGround)
                        {
                            spawnProjectile(1, isJumping ? 0 : 1, hitboxX + (isJumping ? -16 : 16) << 8, hitboxY << 8, isJumping ? -1536 : 1536, -128);
                        }
                        animState = 9;
                    }
                    else if (animState == 9)
                    {
                        if (isOnGround)
                        {
                            spawnProjectile(1, isJumping ? 0 : 1, hitboxX + (isJumping ? -16 : 16) << 8, hitboxY << 8, isJumping ? -3072 : 3072, -128);
                        }
                    }
                    else if (animState == 12)
                    {
                        animState = 0;
                        isHurt = false;
                    }
                }
                else if (isAttacking)
                {
                    if (animState == 14)
                    {
                        animState = 0;
                    }
                }
                else if (animState == 168)
                {
                    animState = 0;
                }

                if (isInvincible)
                {
                    // Invincibility ends 64 frames after the last hit; the knocked state below
                    // ends 24 frames after it.
                    if (frameCounter > lastHitTime + 64)
                    {
                        isInvincible = false;
                    }
                }


                if (!isOnGround)
                {
                    if (frameCounter > lastHitTime + 24)
                    {
                        isOnGround = true;
                    }
                }

                int frameToDraw;
                boolean flipX;

                if (isOnGround)
                {
                    if (isHurt)
                    {
                        // Steps 0 to 5 give frame 159 and steps 6 to 11 give frame 160.
                        frameToDraw = 159 + animState / 6;
                    }
                    else if (hitboxH >= 0 && groundDistance <= 0)
                    {
                        if (isAttacking)
                        {
                            // The constant is read as a table of 2 bits per step, giving a frame
                            // offset of 0 to 3.
                            frameToDraw = 152 + ((267031808 >> (animState << 1)) & 3);
                        }
                        else
                        {
                            // Slot 13 is 0 only when standing idle.
                            playerState[13] = 0;
                            animState = 0;
                            frameToDraw = 151;
                        }
                    }
                    else
                    {
                        if (hasShield)
                        {
                            frameToDraw = 156;
                        }
                        else if (hitboxH <= -128)
                        {
                            // Speed -128 or less (rising) uses 157; falling or near the peak uses
                            // 158.
                            frameToDraw = 157;
                        }
                        else
                        {
                            frameToDraw = 158;
                        }

                        playerState[13] = 1;
                    }

                    flipX = isJumping;
                }
                else
                {
                    frameToDraw = 158;
                    flipX = hitboxW > 0;
                }

                // Slot 11 still holds last frame's flags here; slot 13 keeps its value only if
                // those flags were exactly the ground bit with optional bits 1 and 1024.
                int previousUserFlags = playerState[11];

                if (previousUserFlags == 16 || previousUserFlags == 17 || previousUserFlags == 1040 || previousUserFlags == 1041)
                {
                }
                else
                {
                    playerState[13] = 1;
                }

                // Sprite variant 1 is used from saveVersion 6 upward.
                int count = (saveVersion < 6) ? 0 : 1;

                // The counter stops at 116.
                if (animState <= 115)
                {
                    animState++;
                }

                // Blink while invincible by skipping odd frames
                if (isInvincible && (frameCounter & 1) != 0)
                {
                }
                else
                {
                    renderer.queueSprite(hitboxX, hitboxY, frameToDraw, count, flipX ? 4 : 0);
                }
            }

            // Written back in the same slot order as read, so the next frame and other readers see
            // this frame's result.
            playerState[0] = hitboxX;
            playerState[1] = hitboxY;
            playerState[2] = hitboxW;
            playerState[3] = hitboxH;
            playerState[4] = alive;
            playerState[7] = hurtTimer;
            playerState[9] = lastHitTime;
            playerState[10] = animState;

            // Rebuilt only from the nine local flags, bits 1 to 256.
            int updatedFlags = 0 | (isJumping ? 1 : 0) | (isAttacking ? 2 : 0) | (isHurt ? 4 : 0) | (isInvincible ? 8 : 0) | (isOnGround ? 16 : 0) | (isDead ? 32 : 0) | (levelComplete ? 64 : 0) | (screenTransition ? 128 : 0) | (isFalling ? 256 : 0);

            playerState[11] = updatedFlags;
        }
        catch (Exception ex)
        {
        }
    }

    private String[] loadMessages(int i)
    {
        String[] messages = null;

        try
        {
            messages = null;
            System.gc();

            // The stream layout is a short header size and that many bytes, then 3-byte entries
            // (count byte, offset short) per group.
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("messages"));

            int table_size = 0;
            int string_table_off = 0;

            dataInputStream.skipBytes(0);
            int size = dataInputStream.readShort();

            dataInputStream.skipBytes(size);
            // For i = 8 this skips 24 bytes, then reads the ninth entry.
            dataInputStream.skipBytes(i * 3);

            // The byte is signed, so a count above 127 is negative and the allocation throws,
            // returning null.
            table_size = dataInputStream.readByte();
            string_table_off = dataInputStream.readShort();

            messages = null;
            System.gc();

            messages = new String[table_size];

            // The offset counts from just past the entry read, not from the start of the stream.
            dataInputStream.skipBytes(string_table_off);

            for (int j = 0; j < table_size; j++)
            {
                messages[j] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        catch (Exception ex)
        {
        }

        // This is null if the resource failed before allocation, and holds trailing nulls if
        // reading stopped partway.
        return messages;
    }

    private void clearAnimations()
    {
        try
        {
            // Sprites 151 to 172 inclusive, which cover every player frame chosen in updatePlayer.
            int i = 151;

            while (i < 172 + 1)
            {
                renderer.unloadSprite(i, 0);
                i++;
            }

            animFrame = 0;
        }
        catch (Exception ex)
        {
        }
    }

    private void runIntro()
    {
        try
        {
            // Sprites 56 to 134 inclusive are freed before the menu is shown.
            int i = 56;

            while (i < 134 + 1)
            {
                renderer.unloadSprite(i, 0);
                i++;
            }
        }
        catch (Exception ex)
        {
        }

        System.gc();
        clearFlags();
        blink = 0;

        String messages[] = null;
        // 10 is passed to drawList and used as the full row count for centring.
        menuSelection = 10;
        menuItemCount = 0;

        // Group 8 must load; a null result reaches messages.length below, which is outside any
        // try.
        String[] menuLabels1 = loadMessages(8);
        messages = menuLabels1;

        int posy = 65;

        // Shorter lists are centred: 6 entries move the list down (10 - 6) / 2 = 2 rows of 15, to
        // y 95.
        if (messages.length < menuSelection)
        {
            int length = (menuSelection - messages.length) / 2;
            posy += length * 15;
        }

        setStage(4);

        do
        {
            // Each pass redraws the whole frame, then yields until at least 55 ms have passed
            // since its start.
            long currentTime = System.currentTimeMillis();
            renderer.clearQueue();
            // Counts frames for blinking effects during the loop.
            blink++;
            drawTitle();
            drawList(messages, menuSelection, tilesWide << 2, posy);
            drawString(lastLoadedName, 10, (tilesHigh << 3) - 7, 1, 36, 0);
            drawString(bottomText, (tilesWide << 3) - 20, (tilesHigh << 3) - 7, 1, 40, 0);
            canvas.repaint();
            canvas.serviceRepaints();

            // The loop ends only when one of these two checks holds.
            if (hasTargetAll() || isFlag14())
            {
                break;
            }

            for (long elapsedTime = System.currentTimeMillis() - currentTime; elapsedTime < 55; elapsedTime = System.currentTimeMillis() - currentTime)
            {
                Thread.yield();
            }
        }
        while (true);

        clearFlags();
        setStage(4);
        showResults();

        // rankScore 1 sets exit code 13 and stage 6; any other value sets exit code 0, stage 0 and
        // resets loadProgress.
        if (rankScore() == 1)
        {
            exitCode = 13;
            setStage(6);
            label = "";
        }
        else
        {
            exitCode = 0;
            setStage(0);
            loadProgress = 0;
        }
    }

    /**
     * Cleared when runIntro ends with rankScore 1.
     */
    String label = "";

    long startTime;
}
