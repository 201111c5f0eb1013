/*
 * Per-frame updates for several kinds of level entity, plus a text panel and a checkpoint that
 * writes a save record. Each entity is an int[] row: slots 2 and 3 hold a world position and slot
 * 4 an animation timer. Every update method compares the entity with the shared static playerState
 * array and ignores the player while playerState[4] is not positive. Each one queues its sprites
 * through the static renderer and spawns short-lived effects with addTimerEntry. Movement uses
 * fixed point with eight fractional bits: speeds are damped by 15/16 each tick and added to
 * offsets, rounded with (v + 128) >> 8. The stomp flag collided is an instance field shared by
 * updateBullet and updateWalker, which both read it after their own contact tests.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;

// Game logic: entity updates, menus and saving.
public final class NameEntryScreen
{

    // General game control.
    private static boolean stateFlag;
    private static int stateValue;
    private static int stateCounter;
    private static int tilesWide;
    private static int tilesHigh;
    /**
     * Used here only for animation phases and hit calls; for example (frameCounter >> 2) % 3 steps
     * the flying bullet sprite every four values, and it is passed to updatePlayerState on every
     * hit.
     */
    private int frameCounter = 0;
    private static int stageValue;
    /**
     * Entity rows; saveGame treats slot 0 of each row as the entity type and writes only rows
     * below entityCount2.
     */
    private static int[][] entityTable;
    /**
     * Player slots used here: 0 and 1 hold the position, 3 must be positive for a stomp, and 4
     * must be positive for any contact. Slots 6, 15, 16 and 17 are pickup counters and 18 counts
     * defeated enemies. Slot 11 holds bit flags (8 blocks walker damage; 32 and 64 are set on
     * stomps), and 12 is matched against shockwave keys.
     */
    private static int[] playerState;
    private static Renderer renderer;
    /**
     * Text rows; drawMenu shows the row chosen by fireCooldown and the string at labels[7][24].
     */
    private static String[][] labels;
    private static Random random;
    String label = "";
    char fillChar = ' ';
    /**
     * Cleared each time a checkpoint is saved.
     */
    private boolean needsRedraw;
    /**
     * Number of entityTable rows that saveGame serializes.
     */
    private int entityCount2 = 0;
    /**
     * Together with gravity, receives the view-relative position of the last type 3 pickup
     * collected, when active is set true.
     */
    private int jumpCount = 0;
    private int gravity = 0;
    private boolean active;
    long startTime;
    int bestDistance = 999;
    byte mode2 = 0;
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public int energy = 99;
    public int score = 0;

    // Written at the start of the save data.
    private static int saveVersion;

    // Set when the player stomps an entity.
    private boolean collided = false;
    /**
     * Cleared by drawMenu once hasTargetAll returns true.
     */
    private boolean menuOpen = false;

    /**
     * drawMenu uses this as the labels row to show and sets it back to 8 when the panel closes.
     */
    private int fireCooldown = 8;
    /**
     * Set to 1 each time a checkpoint activates in saveGame.
     */
    private int checkpointState = 0;

    // Update bullets.
    private void updateBullet(int[] data)
    {
        // State 4 means the bullet is finished.
        if (data[9] == 4)
        {
            return;
        }

        int offsetX = 0;
        int offsetY = 0;

        // State 0 waits until the player comes near, then switches to 1.
        switch (data[9])
        {
            // The bullet waits at base plus the offsets in slots 7 and 8. Transform 4 flips the
            // sprite while slot 10 is below 1, and the frame is 113 only for frameCounter % 100
            // from 11 to 14, four ticks in every hundred.
            case 0:

                // Draw the waiting bullet.
                renderer.queueSprite(data[2] + data[7], data[3] + data[8], 112 + ((frameCounter % 100 > 10 && frameCounter % 100 < 15) ? 1 : 0), 0, data[10] < 1 ? 4 : 0);

                // Start flying once the player is in range.
                int deltaX = (data[2] + data[7]) - playerState[0];
                int deltaY = (data[3] + data[8]) - playerState[1];
                // This trigger box is 200 by 160 around the player, far larger than the contact
                // box tested below.
                if (playerState[4] > 0 && deltaX > -100 && deltaX < 100 && deltaY > -80 && deltaY < 80)
                {
                    data[9] = 1;
                }
                break;
            // States 1 and 2 share drawing and movement; the vertical push is -20 in state 1 and
            // +20 in state 2, so slot 8 shrinks in state 1 and grows in state 2.
            case 1:
            case 2:

                // Otherwise draw a flying bullet.
                renderer.queueSprite(data[2] + data[7], data[3] + data[8], 114 + ((frameCounter >> 2) % 3), 0, data[10] < 1 ? 4 : 0);

                // Animation timer of 15 ticks.
                data[4]++;
                if (data[4] >= 15)
                {
                    data[4] = 0;
                }

                // State 1 ends when the x offset drops below half the range in slot 5 or the y
                // offset goes negative. State 2 ends when x goes below zero or y passes the limit
                // in slot 6.
                if (data[9] == 1)
                {
                    // Past half of the range or above the start: begin descending.
                    if (data[7] < data[5] >> 1 || data[8] < 0)
                    {
                        data[9] = 2;
                    }
                }
                else if (data[9] == 2)
                {
                    // Out of range: reverse the direction and switch to state 3.
                    if (data[7] < 0 || data[8] > data[6])
                    {
                        // Slot 10 set to 1 makes the x push positive, so state 3 carries the
                        // bullet back toward slot 5.
                        data[10] = 1;
                        data[9] = 3;
                    }
                }

                // Damped x,y speeds with a push depending on direction and state.
                data[11] = ((data[11] * 15) >> 4) + ((data[10] < 1) ? -30 : 30);
                // Worked example for push -30: the speed settles where v = 15v/16 - 30, at -480,
                // and the offset then moves by (-480 + 128) >> 8 = -2 per tick. The arithmetic
                // shift rounds negatives down, so +480 gives only +2 ((480 + 128) >> 8).
                data[7] += (data[11] + 128) >> 8;
                // With a push of 20 the vertical speed settles near ±320, moving slot 8 by +1 or
                // -1 per tick ((320 + 128) >> 8 = 1, (-320 + 128) >> 8 = -1).
                data[12] = ((data[12] * 15) >> 4) + ((data[9] == 2) ? 20 : -20);
                data[8] += (data[12] + 128) >> 8;
                break;

            // State 3 moves only horizontally and leaves slot 8 where state 2 ended. With push 70
            // the speed settles at 1120, or (1120 + 128) >> 8 = 4 pixels per tick, until x passes
            // slot 5 and state 1 resumes.
            case 3:

                // Draw the returning bullet.
                renderer.queueSprite(data[2] + data[7], data[3] + data[8], 114 + ((frameCounter >> 2) % 3), 0, data[10] < 1 ? 4 : 0);

                // Back past the range end: turn around and switch to state 1.
                if (data[7] > data[5])
                {
                    data[10] = 0;
                    data[9] = 1;
                }


                // Damped x speed with a push depending on direction,
                // set the distance.
                data[11] = ((data[11] * 15) >> 4) + ((data[10] < 1) ? -70 : 70);
                data[7] += (data[11] + 128) >> 8;
                break;

            default:
                break;
        }

        // Check bullet collision with the player.
        int diffX = (data[2] + data[7]) - playerState[0];
        int diffY = (data[3] + data[8]) - playerState[1];
        if (playerState[4] > 0 && diffX > -32 && diffX < 32 && diffY > -19 && diffY < 30)
        {
            if (diffY > 24 && playerState[3] > 0)
            {
                collided = true;
                playerState[11] |= 32;

                // Count the defeated enemy.
                playerState[18]++;
            }
            else
            {
                // Unlike the walker's call, this one is not gated on bit 8 of playerState[11] and
                // passes false as its last argument.
                updatePlayerState(frameCounter, diffX < 0, false);
            }
        }

        // Perform collision response.
        if (collided)
        {
            // Set the bullet to expire.
            data[9] = 4;

            // The early return for state 4 at the top keeps the bullet from drawing or colliding
            // again. Effects after the first take coordinates shifted left by 8, matching the
            // fixed-point convention used for speeds.
            addTimerEntry(22, 0, data[2] + data[7], data[3] + data[8], 0, 20);
            addTimerEntry(12, 0, (data[2] + data[7]) << 8, (data[3] + data[8]) << 8, data[10], -320);

            for (int particle = 0; particle < 3; particle++)
            {
                // nextInt() & 511 is 0 to 511, so x speeds run from -256 to 255; y speeds are -256
                // minus 0 to 255, giving -511 to -256.
                addTimerEntry(17, 0, (data[2] + data[7]) << 8, (data[3] + data[8]) << 8, (random.nextInt() & 511) - 256, -256 - (random.nextInt() & 255));
            }
        }
    }

    // Update walker.
    private void updateWalker(int[] data)
    {
        // State 0 patrols, state 1 lies knocked down, and state 2 is a short 8-tick squash when
        // the player lands on a downed walker. Slot 10 records that this walker's defeat was
        // already counted.
        switch (data[9])
        {
            case 0:

                // Animation frame indices packed two bits each in a constant.
                int walkPattern = 267031808 >> (data[4] << 1) & 3;

                // Shift binds tighter than &, so the pattern picks two bits at position 2 * slot
                // 4, and slot 4 runs 0 to 11. That keeps frames within 56 to 59 and overlays
                // within 50 to 53.
                renderer.queueSprite(data[2] + data[6], data[3] - 4, 56 + walkPattern, 0, data[8] == 0 ? 4 : 0);

                // Extra overlay while the walker has not been defeated.
                if (data[10] == 0)
                {
                    renderer.queueSprite(data[2] + data[6], data[3] - 4, 50 + walkPattern, 0, data[8] == 0 ? 4 : 0);
                }

                // Animation timer over 12 ticks.
                data[4]++;
                if (data[4] >= 12)
                {
                    data[4] = 0;
                }

                // Turn around at the ends of the patrol range.
                if (data[8] == 0)
                {
                    if (data[6] < 0)
                    {
                        data[8] = 1;
                    }
                }
                else
                {
                    if (data[6] > data[5])
                    {
                        data[8] = 0;
                    }
                }

                // Damped x speed with a push in the current direction.
                data[7] = ((data[7] * 15) >> 4) + (data[8] * 80) - 40;
                // The push is -40 for direction 0 and +40 for direction 1, and speed settles at
                // -640 or 640. That gives steps of (-640 + 128) >> 8 = -2 and (640 + 128) >> 8 =
                // 3, so the walker moves faster rightward in offset terms.
                data[6] += (data[7] + 128) >> 8;

                // Simple bounding box collision detection with the player.
                int deltaX = (data[2] + data[6]) - playerState[0];
                int deltaY = (data[3] - playerState[1]);
                // The contact box is 32 wide and covers deltaY 8 to 48 inclusive; deltaY above 28
                // with a positive playerState[3] counts as a stomp.
                if (playerState[4] > 0 && deltaX > -16 && deltaX < 16 && deltaY >= 8 && deltaY <= 48)
                {
                    // If the player is on top of the baddie, then smash it.
                    if (deltaY > 28 && playerState[3] > 0)
                    {
                        collided = true;
                        playerState[11] |= 32;

                        // Increment the baddies killed counter.
                        if (data[10] == 0)
                        {
                            playerState[18]++;
                        }
                    }
                    else
                    {
                        // Hurt the player.
                        if ((playerState[11] & 8) == 0)
                        {
                            // While bit 8 of playerState[11] is set, contact from the side causes
                            // no call to updatePlayerState.
                            updatePlayerState(frameCounter, deltaX < 0, true);
                        }
                    }
                }
                break;
            // State 1 has no break, so after its overlay it also runs the state 2 drawing, timing
            // and movement code.
            case 1:

                // Restart the down timer when stomped again.
                if (collided)
                {
                    data[4] = 0;
                }

                // Overlay animation while knocked down.
                if (data[4] < 100)
                {
                    // State 1 is left when the timer reaches 100, so this overlay shows for the
                    // whole knocked-down period.
                    renderer.queueSprite(data[2] + data[6], data[3] - 16, 131 + ((frameCounter >> 1) & 3), 0, 0);
                }

            case 2:
                // Draw first frame of the down animation.
                if (data[4] < 4)
                {
                    renderer.queueSprite(data[2] + data[6], data[3] - 4, 61, 0, data[8] == 0 ? 4 : 0);
                }
                else
                {
                    // Draw the second frame.
                    renderer.queueSprite(data[2] + data[6], data[3] - 4, 62, 0, data[8] == 0 ? 4 : 0);
                }

                // Leave state 1 after 100 ticks and state 2 after 8 ticks.
                data[4]++;
                // Trace: in state 1, reaching 100 resets the timer and drops to state 0. In state
                // 2, reaching 8 drops to state 1 but keeps the timer at 8, so that knocked-down
                // spell lasts 92 more ticks.
                if ((data[9] == 1 && data[4] == 100) || (data[9] == 2 && data[4] == 8))
                {
                    if (data[9] != 2 || data[4] != 8)
                    {
                        data[4] = 0;
                    }
                    data[9]--;
                }

                // There is no push while down, so the speed decays by 15/16 each tick and the
                // walker slides to a stop.
                data[7] = (data[7] * 15) >> 4;
                data[6] += (data[7] + 128) >> 8;

                int diffX = (data[2] + data[6]) - playerState[0];
                int diffY = (data[3] - playerState[1]);
                // Landing on a downed walker restarts the 8-tick state 2 and sets bit 64 in
                // playerState[11]. collided is not set here, so there is no count and no effects.
                if (playerState[4] > 0 && diffX > -16 && diffX < 16 && diffY > 28 && diffY < 48 && playerState[3] > 0)
                {
                    data[4] = 0;
                    data[9] = 2;
                    playerState[11] |= 64;
                }
                break;
            default:
                break;
        }

        // Perform collision response if the baddie was knocked out.
        if (collided)
        {
            // Slot 10 becomes 1 below, so the score effect, particles and defeat count happen once
            // per walker even if it is stomped again while down.
            if (data[10] == 0)
            {
                addTimerEntry(22, 0, data[2] + data[6], data[3], 0, 20);
                // The six particles get x speeds from -128 to 127 and y speeds from -855 to -600.
                addTimerEntry(16, 0, (data[2] + data[6]) << 8, data[3] << 8, 0, -600 - (random.nextInt() & 255));

                for (int particle = 0; particle < 6; particle++)
                {
                    addTimerEntry(15, 0, (data[2] + data[6]) << 8, data[3] << 8, (random.nextInt() & 255) - 128, -600 - (random.nextInt() & 255));
                }
                data[10] = 1;
            }

            // Reset the animation timer.
            data[4] = 0;

            // Set the baddie to enter the down state.
            data[9] = 1;
        }
    }

    // Draw the text panel and close it on a key press.
    private void drawMenu()
    {
        renderer.queuePrimitive(255, 255, 255, 255, 0);
        // The box is inset 30 and 20 from the view origin, with width (tilesWide << 3) - 60 and
        // height (tilesHigh << 2) - 20; tilesWide << 2 is also passed as the x position for the
        // text.
        renderer.queuePrimitive(renderer.viewX + 30, renderer.viewY + 20, (tilesWide << 3) - 60, (tilesHigh << 2) - 20, 7);
        drawList(labels[fireCooldown], 4, tilesWide << 2, 25);

        drawString(labels[7][24], tilesWide << 2, 100, 0, 17, 0);

        // The panel stays up until hasTargetAll returns true; closing then restores the labels row
        // and calls clearFlags.
        if (hasTargetAll())
        {
            menuOpen = false;
            fireCooldown = 8;
            clearFlags();
        }
    }

    // Update various types of pickups.
    private void updatePickup(int[] data)
    {
        // Only while not collected yet.
        if (data[6] == 0)
        {

            // Define the sprites for each pickup type.
            int baseFrame = 0;
            // For types above 2, animationFrames stays 0, so the wrap test below matches only 0.
            // Slot 4 therefore keeps counting, and the type 3 drawing reads it through (data[4] /
            // 4) % 4.
            int animationFrames = 0;

            if (data[5] == 0)
            {
                animationFrames = 2;
            }
            else if (data[5] == 1)
            {
                baseFrame = 3;
                animationFrames = 3;
                // Type 1 additionally queues sprite 9 at the pickup position every tick.
                renderer.queueSprite(data[2], data[3], 9, 0, 0);
            }
            else if (data[5] == 2)
            {
                baseFrame = 6;
                animationFrames = 1;
            }

            // Check for collision with the player.
            int deltaX = data[2] - playerState[0];
            int deltaY = data[3] - playerState[1];
            // This local shadows the stomp field of the same name, so collecting a pickup never
            // changes the flag that updateBullet and updateWalker read.
            boolean collided = false;
            // Type 0 gives 5 points, type 1 gives 20 and type 2 gives 10; each bumps counter 15,
            // 17 or 16 respectively, plus the shared count in playerState[6].
            int pointsToAdd = 5;

            if (data[5] <= 2)
            {
                // Check against the player bounding box.
                if (playerState[4] > 0 && deltaX > -18 && deltaX < 18 && deltaY > -24 && deltaY < 32)
                {
                    // Each type has its own counter and points value.
                    if (data[5] == 0)
                    {
                        playerState[15]++;

                        pointsToAdd = 5;
                    }
                    else if (data[5] == 1)
                    {
                        playerState[17]++;
                        pointsToAdd = 20;
                    }
                    else if (data[5] == 2)
                    {
                        playerState[16]++;
                        pointsToAdd = 10;
                    }
                    playerState[6]++;

                    collided = true;

                    // Every ten items grants an extra life.
                    if (playerState[6] >= 10 && playerState[4] < 3)
                    {
                        // Example: the tenth item with playerState[4] at 2 raises it to 3 and
                        // leaves the count at 0. At 3 the count keeps growing past 10, and a later
                        // grant removes only 10.
                        playerState[4]++;
                        playerState[6] -= 10;
                    }
                }
            }
            else if (data[5] == 3)
            {
                // Type 3 uses a shorter box below the player (deltaY under 16) and gives no
                // points. Types 4 and up use deltaY -16 to 16 and set playerState[7] to 9.
                if (playerState[4] > 0 && deltaX > -18 && deltaX < 18 && deltaY > -24 && deltaY < 16)
                {
                    collided = true;
                }
            }
            else
            {
                if (playerState[4] > 0 && deltaX > -18 && deltaX < 18 && deltaY > -16 && deltaY < 16)
                {
                    playerState[7] = 9;
                    collided = true;
                }
            }

            // Perform collision response.
            if (collided)
            {
                // The whole method sits inside the slot 6 test, so from the next tick on this
                // pickup is neither updated nor drawn.
                data[6] = 1;

                // Spawn the effect with the points value.
                if (data[5] <= 2)
                {
                    addTimerEntry(22, 0, data[2], data[3], 0, pointsToAdd);
                }
                else if (data[5] == 3)
                {
                    // Remember the screen position of the pickup.
                    active = true;
                    jumpCount = data[2] - renderer.viewX;
                    gravity = data[3] - renderer.viewY;
                }
            }

            // Increment the animation timer.
            data[4]++;
            // Each frame lasts two ticks. Type 1 wraps at 6, showing sprites 10, 11 and 12 in
            // turn; type 0 alternates sprites 7 and 8; type 2 always shows 13.
            if (data[4] == animationFrames << 1)
            {
                data[4] = 0;
            }

            // Render sprites.
            if (data[5] <= 2)
            {
                renderer.queueSprite(data[2], data[3], baseFrame + 7 + ((data[4] >> 1) % animationFrames), 0, 0);
            }
            else if (data[5] == 3)
            {
                int transFlags = 0;
                // The phase (data[4] / 4) % 4 changes every 4 ticks. Phases 0 and 1 use no
                // transform, phase 2 uses transform 2 and phase 3 uses transform 4, while the
                // frame alternates between sprites 14 and 15.
                if (((data[4] / 4) % 4) < 2)
                {
                    transFlags = 0;
                }
                else if (((data[4] / 4) % 4) == 2)
                {
                    transFlags = 2;
                }
                else if (((data[4] / 4) % 4) == 3)
                {
                    transFlags = 4;
                }

                renderer.queueSprite(data[2], data[3], 14 + ((data[4] / 4) % 2), 0, transFlags);
            }
            else
            {
                renderer.queueSprite(data[2], data[3], 161, 0, 0);
            }
        }
    }

    // Implementation of one special item.
    static private void updateShockwave(int[] data)
    {
        // Shown when its key is 10 or matches the player's current value.
        if (data[8] == 10 || playerState[12] == data[8])
        {
            int deltaX = data[2] - playerState[0];
            int deltaY = data[3] - playerState[1];
            // Drawn only while the player is within 60 on both axes, and slot 4 advances through 0
            // to 14 only on those ticks.
            if (playerState[4] > 0 && deltaX > -60 && deltaX < 60 && deltaY > -60 && deltaY < 60)
            {
                // Check for next frame.
                data[4]++;
                if (data[4] >= 15)
                {
                    // Reset the timer.
                    data[4] = 0;
                }

                // The direction decides the sprite transform and the step offsets.
                int trans = 0;
                int offsetX = 0;
                int offsetY = 0;

                // Slightly different offsets and transformations for each animation direction.
                if (data[5] == 2)
                {
                    trans = 0;
                    offsetX = 0;
                    // Each step along the track is renderer.spriteHeaders[3][0]: direction 2 steps
                    // along negative y, 3 positive y, 0 negative x and 1 positive x. Any other
                    // direction leaves both offsets 0, so all three positions coincide with the
                    // base.
                    offsetY = -renderer.spriteHeaders[3][0];
                }
                else if (data[5] == 3)
                {
                    trans = 2;
                    offsetX = 0;
                    offsetY = renderer.spriteHeaders[3][0];
                }
                else if (data[5] == 0)
                {
                    trans = 3;
                    offsetX = -renderer.spriteHeaders[3][0];
                    offsetY = 0;
                }
                else if (data[5] == 1)
                {
                    trans = 1;
                    offsetX = renderer.spriteHeaders[3][0];
                    offsetY = 0;
                }

                // Render whatever frame of the waves at each position along the track.
                for (int element = 0; element < 3; element++)
                {
                    // data[4] / 5 is 0, 1 or 2, so exactly one position is drawn each tick, for 5
                    // ticks each, at 1, 2 and then 3 steps from the base.
                    if (data[4] / 5 == element)
                    {
                        renderer.queueSprite(data[2] + offsetX * (element + 1), data[3] + offsetY * (element + 1), 3, 0, trans);
                    }
                }
            }
        }
    }

    // Update the shooting trap.
    private void updateShooter(int[] data)
    {
        // Only while its counter is at most 15 and the player is near.
        int deltaX = data[2] - playerState[0];
        int deltaY = data[3] - playerState[1];
        // Slot 7 is a trigger counter. At 0 it waits for its direction's check; once it is 1 it
        // rises every in-range tick, so after 15 more such ticks it exceeds 15 and the shooter is
        // no longer updated or drawn.
        if (data[7] <= 15 && playerState[4] > 0 && deltaX > -60 && deltaX < 60 && deltaY > -60 && deltaY < 60)
        {
            // Check for next frame.
            data[4]++;
            if (data[4] >= 15)
            {
                // Reset the timer.
                data[4] = 0;
            }

            // The direction decides the sprite transform and the step offsets.
            int trans = 0;
            int offsetX = 0;
            int offsetY = 0;

            // Slightly different offsets and transformations for each animation direction.
            if (data[5] == 2)
            {
                trans = 0;
                offsetX = 0;
                offsetY = -renderer.spriteHeaders[3][0];
                // The step layout matches updateShockwave. Each direction arms on its own check:
                // direction 2 on hasTargetUp, 3 on hasTargetLeft, 0 on hasTargetDown and 1 on
                // hasTargetRight.
                if (data[7] > 0)
                {
                    data[7]++;
                }
                else if (hasTargetUp() && data[7] == 0)
                {
                    data[7]++;
                }
            }
            else if (data[5] == 3)
            {
                trans = 2;
                offsetX = 0;
                offsetY = renderer.spriteHeaders[3][0];
                if (data[7] > 0)
                {
                    data[7]++;
                }
                else if (hasTargetLeft() && data[7] == 0)
                {
                    data[7]++;
                }
            }
            else if (data[5] == 0)
            {
                trans = 3;
                offsetX = -renderer.spriteHeaders[3][0];
                offsetY = 0;
                if (data[7] > 0)
                {
                    data[7]++;
                }
                else if (hasTargetDown() && data[7] == 0)
                {
                    data[7]++;
                }
            }
            else if (data[5] == 1)
            {
                trans = 1;
                offsetX = renderer.spriteHeaders[3][0];
                offsetY = 0;
                if (data[7] > 0)
                {
                    data[7]++;
                }
                else if (hasTargetRight() && data[7] == 0)
                {
                    data[7]++;
                }
            }
            else if (data[5] == 4)
            {
                // Type 4 arms on hasTargetAll and has no wave offsets.
                if (data[7] > 0)
                {
                    data[7]++;
                }
                else if (hasTargetAll())
                {
                    if (data[7] == 0)
                    {
                        data[7]++;
                    }
                }
            }

            // Type 4 only blinks its sprite and counter.
            if (data[5] != 4)
            {
                // Render the sprite and text counter.
                renderer.queueSprite(data[2], data[3], 2, 0, 0);
                // drawString gets coordinates with renderer.viewX and viewY subtracted, whereas
                // queueSprite gets world coordinates. The text shown is slot 6.
                drawString("" + data[6], data[2] - renderer.viewX, (data[3] - 4) - renderer.viewY, 0, 17, 1);

                // Render whatever frame of the waves at each position along the track.
                for (int element = 0; element < 3; element++)
                {
                    if (data[4] / 5 == element)
                    {
                        renderer.queueSprite(data[2] + offsetX * (element + 1), data[3] + offsetY * (element + 1), 3, 0, trans);
                    }
                }
            }
            else if (data[4] < 10)
            {
                // Render the sprite and text counter.
                renderer.queueSprite(data[2], data[3], 2, 0, 0);
                // Type 4 draws while slot 4 is 0 to 9 and is hidden for 10 to 14, so it blinks on
                // a 15-tick cycle.
                drawString("" + data[6], data[2] - renderer.viewX, (data[3] - 4) - renderer.viewY, 0, 17, 1);
            }

        }
    }

    // Update pickup for checkpoints.
    private void saveGame(int[] data)
    {
        // Activate the checkpoint when the player is within a certain distance.
        if (data[5] == 0)
        {
            int deltaX = data[2] - playerState[0];
            int deltaY = data[3] - playerState[1];
            // The activation box is -20 to 20 in x and -25 to 34 in y. Slot 5 becomes 1 here, so
            // the save runs once per checkpoint. The sprite at the end is inside the slot 5 test,
            // so the checkpoint stops drawing after this tick.
            if (playerState[4] > 0 && deltaX > -20 && deltaX < 20 && deltaY > -25 && deltaY < 34)
            {
                addTimerEntry(21, 0, data[2] << 8, data[3] << 8, 0, 0);
                data[5] = 1;

                checkpointState = 1;
                System.gc();
                needsRedraw = false;

                // Write the game state to a byte array and store it.
                try
                {
                    // Record layout: saveVersion, then 14 player ints in the order below, then one
                    // group per entity starting with its type. Only bit 0 of slot 11's flags is
                    // kept.
                    ByteArrayOutputStream outData = new ByteArrayOutputStream();
                    DataOutputStream outStream = new DataOutputStream(outData);
                    outStream.writeInt(saveVersion);
                    outStream.writeInt(playerState[0]);
                    outStream.writeInt(playerState[1]);
                    outStream.writeInt(playerState[6]);
                    outStream.writeInt(playerState[15]);
                    outStream.writeInt(playerState[16]);
                    outStream.writeInt(playerState[17]);
                    outStream.writeInt(playerState[18]);
                    outStream.writeInt(playerState[19]);
                    outStream.writeInt(playerState[7]);
                    outStream.writeInt(playerState[8]);
                    outStream.writeInt(playerState[9]);
                    outStream.writeInt(playerState[10]);
                    outStream.writeInt(playerState[11] & 1);
                    outStream.writeInt(playerState[12]);

                    // Each group's length is fixed by its type: 6 ints for types 24 and 13, 5 for
                    // 2 and 31, 4 for 20 and 21, 3 for 25 and for 5, 6 and 8 to 11, and 2 for 30,
                    // 17 and 12. Other types write nothing.
                    for (int element = 0; element < entityCount2; element++)
                    {
                        int[] entityData = entityTable[element];
                        switch (entityData[0])
                        {
                            case 24:
                                outStream.writeInt(entityData[0]);
                                outStream.writeInt(entityData[6]);
                                outStream.writeInt(entityData[7]);
                                outStream.writeInt(entityData[8]);
                                outStream.writeInt(entityData[9]);
                                outStream.writeInt(entityData[10]);
                                break;
                            case 25:
                                outStream.writeInt(entityData[0]);
                                outStream.writeInt(entityData[5]);
                                outStream.writeInt(entityData[6]);
                                break;
                            case 30:
                                outStream.writeInt(entityData[0]);
                                outStream.writeInt(entityData[5]);
                                break;

                            case 17:
                                outStream.writeInt(entityData[0]);
                                outStream.writeInt(entityData[6]);
                                break;
                            case 20:
                            case 21:
                                outStream.writeInt(entityData[0]);
                                outStream.writeInt(entityData[6]);
                                outStream.writeInt(entityData[8]);
                                outStream.writeInt(entityData[9]);
                                break;
                            case 12:
                                outStream.writeInt(entityData[0]);
                                outStream.writeInt(entityData[6]);
                                break;
                            case 13:
                                outStream.writeInt(entityData[0]);
                                outStream.writeInt(entityData[6]);
                                outStream.writeInt(entityData[7]);
                                outStream.writeInt(entityData[8]);
                                outStream.writeInt(entityData[9]);
                                outStream.writeInt(entityData[10]);
                                break;

                            // Types 2 and 31 write slot 10 before slot 9.
                            case 2:
                            case 31:
                                outStream.writeInt(entityData[0]);
                                outStream.writeInt(entityData[7]);
                                outStream.writeInt(entityData[8]);
                                outStream.writeInt(entityData[10]);
                                outStream.writeInt(entityData[9]);
                                break;
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                outStream.writeInt(entityData[0]);
                                outStream.writeInt(entityData[4]);
                                outStream.writeInt(entityData[7]);
                                break;
                            default:
                                break;
                        }
                    }

                    // The store keeps one record: the first save adds it, and later saves
                    // overwrite record 1, since MIDP record IDs start at 1.
                    byte[] saveData = outData.toByteArray();
                    RecordStore store = RecordStore.openRecordStore("savedata", true);
                    if (store.getNumRecords() == 0)
                    {
                        store.addRecord(saveData, 0, saveData.length);
                    }
                    else
                    {
                        store.setRecord(1, saveData, 0, saveData.length);
                    }
                    store.closeRecordStore();
                    outStream.close();
                    outData.close();
                    System.gc();
                }
                catch (Exception e)
                {
                }
            }

            // Display the checkpoint sprite.
            renderer.queueSprite(data[2], data[3], 172, 0, 0);
        }
    }

    // Update the spinning hazard.
    private void updateSpinner(int[] data)
    {
        int deltaX = data[2] - playerState[0];
        int deltaY = data[3] - playerState[1];
        // Bounds are exclusive, so hurt contact needs deltaX from -23 to 15 and deltaY from 15 to
        // 33, offset to one side of the spinner.
        if (playerState[4] > 0 && deltaX > -24 && deltaX < 16 && deltaY > 14 && deltaY < 34)
        {
            updatePlayerState(frameCounter, deltaX < 0, false);
        }

        // Animation cycle of 36 ticks.
        data[4]++;
        if (data[4] == 36)
        {
            data[4] = 0;
        }

        // Repeat at each of the three positions.
        for (int element = 0; element < 3; element++)
        {
            // Base sprite 63 sits at x offsets 0, 4 and 8.
            renderer.queueSprite(data[2] + (element << 2), data[3], 63, 0, 0);

            // During ticks 0 to 23 one overlay 66 is drawn, in the 8-tick window matching element.
            // Its x is data[2] + 10 - 4 * (data[4] / 8), i.e. +10, +6 and then +2, and (data[4] %
            // 8) / 2 steps its transform through 0 to 3 every two ticks.
            if (data[4] >= element << 3 && data[4] < (element + 1) << 3)
            {
                renderer.queueSprite((data[2] + 8) - ((data[4] / 8) << 2) + 2, data[3], 66, 0, (data[4] % 8) / 2);
            }
        }

        // Last part of the cycle.
        if (data[4] > 23)
        {
            // Ticks 24 to 35 show sprite 64 or 65, alternating each tick, moving through x offsets
            // 0, 4 and 8 every 4 ticks.
            renderer.queueSprite(data[2] + (((data[4] - 24) / 4) << 2), data[3], 64 + (data[4] % 2), 0, 0);
        }
    }
}
