/*
 * Per-frame update-and-draw routines for level objects, each driven by an int array holding one
 * object's state. A typical routine draws the object's current sprite through the shared renderer,
 * advances a frame counter and a patrol offset, then compares its position with the shared
 * playerState array. A close contact either defeats the object (setting the defeated field, bit
 * 0x20 of playerState[11] and usually bumping playerState[18]) or calls
 * startTransition/startFlaggedTransition with the side of contact. Most arrays keep the base
 * position in [2] and [3], a frame counter in [4] and a state code in [9] (the door uses [5]);
 * states run in one order and a final state is no longer drawn.
 */
import java.util.Random;

public class GameModel
{
  public static int cellWidth;
  private static boolean gameOver = false;
  private int animFrame = 0;
  private static int[][] frameTable;
  private static int[][] effectPool;
  private static int effectAcquireIndex;
  private static int gridHeight;
  private static int[][] animTable;
  /**
   * Shared with every routine: [0] and [1] are the positions compared against, [4] must be
   * positive for most contact tests, [3] positive selects the defeating contact, and [11] and [18]
   * receive results.
   */
  private static int[] playerState;
  private static int groundY;
  private static int[] keyStates;
  private static IntroScreen renderer;
  private static int keyLeft = 0;
  private static String[][] messages;
  private static int frameCounter;
  private static Random random;
  private static Random effectRng;
  public static int currentLevel;
  /**
   * updateDoor compares this with playerState[19] to choose the exit branch over the ordinary door
   * branch.
   */
  private static int exitMarker;
  private static int pendingAction;
  int bobPhase = 0;
  String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private int bodyHeight = this.cellWidth + 8;
  /**
   * Read after each contact test to start an object's death state; the routines here only ever set
   * it to true.
   */
  boolean defeated = false;
  /**
   * Set by updateDoor when the player reaches a door; drawStatusBar clears it, which lets the door
   * drop back to state 0.
   */
  private boolean active = false;
  static byte mode;
  static String message = "";

  /**
   * States in [9]: 0 waits, 1 and 2 move on two damped axes ([7],[11] horizontal, [8],[12]
   * vertical), 3 returns, 4 is dead and draws nothing. [10] below 1 mirrors the sprite and sets
   * the horizontal push sign.
   */
  private void updateBouncer(int[] entityState, int sensorId)
  {
    if (entityState[9] == 4) {
      return;
    }

    int drawOffset = 0;
    int displacement = 0;
    
    switch (entityState[9])
    {
    case 0:
      // Sprite 161 shows only when animFrame % 100 is 11 to 14, four frames out of every hundred;
      // otherwise 160.
      this.renderer.drawSprite(entityState[2] + entityState[7], entityState[3] + entityState[8], 160 + ((
        this.animFrame % 100 > 10) && (this.animFrame % 100 < 15) ? 1 : 0), 0, entityState[10] < 1 ? 4 : 0);
    
      int bzDx = entityState[2] + entityState[7] - this.playerState[0];
      int bzDy = entityState[3] + entityState[8] - this.playerState[1];
      // Wakes when the player is inside an 80-pixel box on both axes around the drawn position.
      if ((this.playerState[4] > 0) && (bzDx > -80) && (bzDx < 80) && (bzDy > -80) && (bzDy < 80))
        entityState[9] = 1;
      break;
    case 1:
    case 2:
      this.renderer.drawSprite(entityState[2] + entityState[7], entityState[3] + entityState[8], 162 + ((
        this.animFrame >> 2) % 3), 0, entityState[10] < 1 ? 4 : 0);
    
      if (++entityState[4] >= 15) {
        entityState[4] = 0;
      }
      if (entityState[9] == 1) {
        // Leg 1 ends once the horizontal offset falls below half of [5], using an arithmetic
        // shift, or the vertical offset goes negative.
        if ((entityState[7] < entityState[5] >> 1) || (entityState[8] < 0))
          entityState[9] = 2;
      }
      else if (entityState[9] == 2) {
        // Leg 2 ends past the left edge or below [6]; [10] = 1 flips the horizontal push so state
        // 3 drives back right.
        if ((entityState[7] < 0) || (entityState[8] > entityState[6]))
        {
          entityState[10] = 1;
          entityState[9] = 3;
        }
      }
      // Velocities carry 8 fractional bits and lose 1/16 each frame, so they settle at 16 times
      // the push: with push -30, v tends to -480 and the step ((-480 + 128) >> 8) becomes -2
      // pixels per frame.
      entityState[11] = (entityState[11] * 15 >> 4) + (entityState[10] < 1 ? -30 : 30);
      // Adding 128 before the shift rounds to the nearest pixel, and + binds tighter than >>, so
      // this is (v + 128) >> 8.
      entityState[7] += (entityState[11] + 128 >> 8);
      entityState[12] = (entityState[12] * 15 >> 4) + (entityState[9] == 2 ? 20 : -20);
      entityState[8] += (entityState[12] + 128 >> 8);

      break;
    case 3:
      this.renderer.drawSprite(entityState[2] + entityState[7], entityState[3] + entityState[8], 162 + ((
        this.animFrame >> 2) % 3), 0, entityState[10] < 1 ? 4 : 0);
    
      if (entityState[7] > entityState[5])
      {
        entityState[10] = 0;
        entityState[9] = 1;
      }
      entityState[11] = (entityState[11] * 15 >> 4) + (entityState[10] < 1 ? -70 : 70);
      entityState[7] += (entityState[11] + 128 >> 8);
    }

    int nearDx = entityState[2] + entityState[7] - this.playerState[0];
    int nearDy = entityState[3] + entityState[8] - this.playerState[1];
    // The contact window is 32 pixels wide and spans nearDy 6 to 29; only its lowest band, 25 to
    // 29, with playerState[3] positive counts as defeating.
    if ((this.playerState[4] > 0) && (nearDx > -16) && (nearDx < 16) && (nearDy > 5) && (nearDy < 30)) {
      if ((nearDy > 24) && (this.playerState[3] > 0)) {
        this.defeated = true;
        this.playerState[11] |= 0x20;
        this.playerState[18]++;
      } else {
        startTransition(this.animFrame, nearDx < 0);
      }
    }
    // Enters state 4 first, so later frames return at the top and the effects below are spawned
    // only once.
    if (this.defeated) {
      entityState[9] = 4;
      addEffect(22, 0, entityState[2] + entityState[7], entityState[3] + entityState[8], 0, 20);
    
      // Here + binds tighter than <<, so the full drawn position is scaled to 8 fractional bits;
      // effect 22 above takes plain pixels.
      addEffect(12, 0, entityState[2] + entityState[7] << 8, entityState[3] + entityState[8] << 8, entityState[10], -320);
    
      // Random velocities: (nextInt() & 0x1FF) - 256 spans -256 to 255 horizontally and -256 -
      // (0..255) spans -511 to -256 vertically.
      for (int debrisIndex = 0; debrisIndex < 3; debrisIndex++)
        addEffect(17, 0, entityState[2] + entityState[7] << 8, entityState[3] + entityState[8] << 8, (this.random.nextInt() & 0x1FF) - 256, -256 - (this.random.nextInt() & 0xFF));
    }
  }

  /**
   * States in [9]: 0 patrols with [6] offset, [7] velocity and [8] direction; 4 recoils after
   * touching the player; 1 is knocked down; 2 is a short squash after a second contact. [10] marks
   * a first defeat already counted.
   */
  private void updateHopper2(int[] entityState)
  {
    switch (entityState[9])
    {
    case 0:
    {
      // 267031808 packs 2-bit frame offsets, one per animation step
      int shift = entityState[4] << 1;
      this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] - 7, 
        99 + (267031808 >> shift & 0x3), 
        0, entityState[8] == 0 ? 4 : 0);
    
      // The counter wraps at 12 so the shift above stays within the packed frame table.
      if (++entityState[4] >= 12)
        entityState[4] = 0;
      if (entityState[8] == 0) {
        if (entityState[6] < 0)
          entityState[8] = 1;
      }
      else if (entityState[6] > entityState[5])
        entityState[8] = 0;
      // Push is [8] * 80 - 40, so -40 heading left and +40 heading right; terminal velocity 640
      // gives steps of +3 right and -2 left after rounding.
      entityState[7] = (entityState[7] * 15 >> 4) + entityState[8] * 80 - 40;
      entityState[6] += (entityState[7] + 128 >> 8);
      int xPosition = entityState[2] + entityState[6] - this.playerState[0]; int yPosition = entityState[3] - this.playerState[1];
      // Contact spans 32 pixels wide and yPosition 8 to 40; above 28 with playerState[3] positive
      // it defeats the object instead of hurting the player.
      if ((this.playerState[4] > 0) && (xPosition > -16) && (xPosition < 16) && (yPosition >= 8) && (yPosition <= 40))
      {
        if ((yPosition > 28) && (this.playerState[3] > 0)) {
          this.defeated = true;
          this.playerState[11] |= 0x20;
          // The score only rises while [10] is 0, so a hopper knocked down before and revived
          // cannot be counted again.
          if (entityState[10] == 0)
          {
            this.playerState[18]++;
          }
        }
        else if ((this.playerState[11] & 0x8) == 0) {
          // Ignored while bit 0x8 of playerState[11] is set; otherwise the hopper enters the
          // 24-frame recoil state.
          startFlaggedTransition(this.animFrame, xPosition < 0, true); entityState[4] = 0; entityState[9] = 4;
        }
      }
      break;
    }
    case 1:
      // A fresh defeat restarts the 100-frame knocked-down timer. Case 1 has no break, so it also
      // runs the body of case 2.
      if (this.defeated) {
        entityState[4] = 0;
      }
      if (entityState[4] < 100) {
        this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] - 16, 209 + ((
          this.animFrame >> 1) & 0x3), 0, 0);
      }
    // In state 2 the counter stops at 8 and the state drops to 1 without a reset, so state 1 runs
    // from 8 to 100; state 1 reaching 100 resets to 0 and returns to patrol.
    case 2:
      if (entityState[4] < 4)
        this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] - 7, 104, 0, entityState[8] == 0 ? 4 : 0);
      else {
        this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] - 7, 105, 0, entityState[8] == 0 ? 4 : 0);
      }
      entityState[4] += 1;
      if (((entityState[9] == 1) && (entityState[4] == 100)) || ((entityState[9] == 2) && (entityState[4] == 8)))
      {
        if ((entityState[9] != 2) || (entityState[4] != 8))
          entityState[4] = 0;
        entityState[9] -= 1;
      }
      entityState[7] = (entityState[7] * 15 >> 4);
      entityState[6] += (entityState[7] + 128 >> 8);
      int hx = entityState[2] + entityState[6] - this.playerState[0]; int hy = entityState[3] - this.playerState[1];
      // While knocked down, a contact in the lower band with playerState[3] positive only restarts
      // the squash and sets bit 0x40 of playerState[11]; it never hurts the player.
      if ((this.playerState[4] <= 0) || (hx <= -16) || (hx >= 16) || (hy <= 28) || (hy >= 40)) break;
      if (this.playerState[3] <= 0) break;
      entityState[4] = 0;
      entityState[9] = 2;
      this.playerState[11] |= 0x40; break;
    case 4:
      hx = entityState[2] + entityState[6] - this.playerState[0]; hy = entityState[3] - this.playerState[1];
      int frameShift = entityState[4] << 1;
      // Facing is chosen by hx, so the recoiling sprite always turns toward the player.
      this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] - 7, 106 + ((267031808 >> frameShift) % 2), 0, hx > 0 ? 4 : 0);
    
      if (entityState[10] == 0) {
        this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] - 7, 107, 0, hx > 0 ? 4 : 0);
      }
    
      // After 24 frames the hopper resumes patrol from counter 0.
      if (++entityState[4] >= 24) {
        entityState[4] = 0; entityState[9] = 0;
      }
      if ((this.playerState[4] <= 0) || (hx <= -16) || (hx >= 16) || (hy < 8) || (hy > 40))
        break;
      if ((hy > 28) && (this.playerState[3] > 0)) {
        this.defeated = true;
        this.playerState[11] |= 0x20;
        if (entityState[10] == 0)
        {
          this.playerState[18]++;
        }
        break;
      }
      if ((this.playerState[11] & 0x8) != 0) break;
      startFlaggedTransition(this.animFrame, hx < 0, true); entityState[4] = 0; entityState[9] = 4; break;
    default:
      break;
    }

    // Knocks the hopper down on every defeat; the effect and [10] latch happen only on the first.
    if (this.defeated)
    {
      if (entityState[10] == 0) {
        addEffect(22, 0, entityState[2] + entityState[6], entityState[3], 0, 20);
        entityState[10] = 1;
      }
      entityState[4] = 0; entityState[9] = 1;
    }
  }

  /**
   * [7] picks the slope: 1 moves x and the vertical offset [10] together, 0 moves them opposite,
   * any other value holds still. Reaching 0 or [5] on [6] reverses [8].
   */
  private void updateWalker(int[] entityState)
  {
    switch (entityState[9])
    {
    case 0:
      if (entityState[7] == 1)
        this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] + entityState[10], 79 + ((
          this.animFrame >> 2) & 0x1), 0, entityState[8] == 0 ? 2 : 0);
      else
        this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] + entityState[10], 79 + ((
          this.animFrame >> 2) & 0x1), 0, entityState[8] == 0 ? 1 : 3);
      if (++entityState[4] >= 12)
        entityState[4] = 0;
      if (entityState[8] == 0)
      {
        if (entityState[7] == 1) {
          entityState[6] -= 1;
          entityState[10] -= 1; } else {
          if (entityState[7] == 0) {
            entityState[6] -= 1;
            entityState[10] += 1;
          }
        }
        if (entityState[6] < 0) entityState[8] = 1;
      }
      else {
        if (entityState[7] == 1) {
          entityState[6] += 1;
          entityState[10] += 1; } else {
          if (entityState[7] == 0) {
            entityState[6] += 1;
            entityState[10] -= 1;
          }
        }
        if (entityState[6] > entityState[5]) {
          entityState[8] = 0;
        }
      }
      int xPosition = entityState[2] + entityState[6] - this.playerState[0]; int yPosition = entityState[3] + entityState[10] - this.playerState[1];
      // Same contact rule as the bouncer, but the vertical window starts at -9 and a hit uses the
      // flagged transition.
      if ((this.playerState[4] > 0) && (xPosition > -16) && (xPosition < 16) && (yPosition > -10) && (yPosition < 30)) {
        if ((yPosition > 24) && (this.playerState[3] > 0)) {
          this.defeated = true;
          this.playerState[11] |= 0x20;
          this.playerState[18]++;
        }
        else {
          startFlaggedTransition(this.animFrame, xPosition < 0, true); }
      }
      // Switches to the 6-frame death state; the effect is added once because state 0 is not run
      // again.
      if (this.defeated) {
        entityState[4] = 0; entityState[9] = 1;
        addEffect(22, 0, entityState[2] + entityState[6], entityState[3] + entityState[10], 0, 20);
      }

      break;
    case 1:
      this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] + entityState[10], 81 + entityState[4] / 3, 0, 0);
      // Draws 81 for counts 0 to 2 and 82 for 3 to 5, then state 2, which no case draws.
      if (++entityState[4] < 6) break;
      entityState[4] = 0; entityState[9] = 2;
    }
  }

  /**
   * Kind [0] == 20 hangs from a line and moves along y; kind 21 moves along x. Both patrol [6]
   * between 0 and [5] one pixel per frame.
   */
  private void updateFlyer(int[] entityState)
  {
    int xPosition = 0; int yPosition = 0;
    switch (entityState[9])
    {
    case 0:
      if (entityState[0] == 20) {
        // The first drawPrimitive call picks a colour by level before the line to the body is
        // drawn.
        if (this.currentLevel < 6)
          this.renderer.drawPrimitive(255, 0, 0, 0, 0);
        else {
          this.renderer.drawPrimitive(255, 166, 162, 162, 0);
        }
        this.renderer.drawPrimitive(entityState[2], entityState[3], entityState[2], entityState[3] + entityState[6], 1);
        this.renderer.drawSprite(entityState[2], entityState[3] + entityState[6], 70 + ((this.animFrame >> 2) & 0x1), 0, 0);
      }
      else if (entityState[0] == 21) {
        this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3], 74 + ((
          this.animFrame >> 2) % 3), 0, entityState[8] == 0 ? 4 : 0);
      }
      if (++entityState[4] >= 12)
        entityState[4] = 0;
      if (entityState[8] == 0) {
        if (--entityState[6] < 0)
          entityState[8] = 1;
      }
      else if (++entityState[6] > entityState[5])
        entityState[8] = 0;
      if (entityState[0] == 21) {
        xPosition = entityState[2] + entityState[6] - this.playerState[0];
        yPosition = entityState[3] - this.playerState[1]; } else {
        xPosition = entityState[2] - this.playerState[0];
        yPosition = entityState[3] + entityState[6] - this.playerState[1];
        // While descending with the player within 32 pixels horizontally, the hanging kind gains 4
        // more pixels, 5 per frame in all.
        if ((this.playerState[4] > 0) && (xPosition > -32) && (xPosition < 32) && (entityState[8] == 1))
          entityState[6] += 4;
      }
      if ((this.playerState[4] > 0) && (xPosition > -16) && (xPosition < 16) && (yPosition > 5) && (yPosition < 30))
        if ((yPosition > 24) && (this.playerState[3] > 0)) {
          this.defeated = true;
          this.playerState[11] |= 0x20;
          this.playerState[18]++;
        }
        else {
          startTransition(this.animFrame, xPosition < 0);
        }
      if (!this.defeated) break;
      entityState[4] = 0; entityState[9] = 1;
      if (entityState[0] == 20) {
        addEffect(22, 0, entityState[2], entityState[3] + entityState[6], 0, 20); break;
      }
      addEffect(22, 0, entityState[2] + entityState[6], entityState[3], 0, 20);

      break;
    case 1:
      if (entityState[0] == 20)
        this.renderer.drawSprite(entityState[2], entityState[3] + entityState[6], 72 + entityState[4] / 3, 0, 0);
      else if (entityState[0] == 21) {
        this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3], 77 + entityState[4] / 3, 0, 0);
      }
      // After six death frames the state becomes 2 and the flyer is no longer drawn.
      if (++entityState[4] < 6) break;
      entityState[4] = 0; entityState[9] = 2;
    }
  }

  /**
   * States in [9]: 0 patrols, 3 pauses 12 frames after each turn, 1 is knocked down, 2 is a
   * squash. Unlike the other stompable objects it never increments playerState[18].
   */
  private void updateDropper(int[] entityState)
  {
    switch (entityState[9])
    {
    case 0:
      this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] - 15, 169 + entityState[4] / 3, 0, entityState[8] == 0 ? 4 : 0);
    
      if (++entityState[4] >= 15)
        entityState[4] = 0;
      // Each turn also enters state 3 with the counter reset, so the dropper stops at both ends
      // before moving again.
      if (entityState[8] == 0) {
        if (entityState[6] < 0) {
          entityState[8] = 1; entityState[9] = 3; entityState[4] = 0;
        }
      }
      else if (entityState[6] > entityState[5]) {
        entityState[8] = 0; entityState[9] = 3; entityState[4] = 0;
      }
    
      // Same damped motion as the hopper: push ±40, velocity with 8 fractional bits, rounded pixel
      // steps.
      entityState[7] = (entityState[7] * 15 >> 4) + entityState[8] * 80 - 40;
      entityState[6] += (entityState[7] + 128 >> 8);
      int xPosition = entityState[2] + entityState[6] - this.playerState[0];
      int yPosition = entityState[3] - this.playerState[1] - 8;
      if ((this.playerState[4] > 0) && (xPosition > -25) && (xPosition < 25) && (yPosition > 15) && (yPosition <= 40)) {
        if ((yPosition > 4) && (this.playerState[3] > 0)) {
          this.defeated = true;
          this.playerState[11] |= 0x20;
        } else {
          startFlaggedTransition(this.animFrame, xPosition < 0, true);
        }
      }
      if (!this.defeated) break;
      entityState[4] = 0; entityState[9] = 1;
    
      break;
    case 1:
      // Case 1 falls through into case 2; a defeat restarts the count, and the marker above is
      // drawn only while the count is under 75.
      if (this.defeated) {
        entityState[4] = 0; 
      }
      if (entityState[4] < 75) {
        // The marker shifts by [8] * 16 - 8, so -8 or +8 pixels toward the facing side, and sits
        // one sprite-169 height above the base.
        this.renderer.drawSprite(entityState[2] + entityState[6] + entityState[8] * 16 - 8, entityState[3] - this.renderer.spriteSizes[169][1], 209 + ((
          this.animFrame >> 1) & 0x3), 0, 0);
      }
    case 2:
      this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] - 15, 169 + (entityState[9] == 1 ? 5 : 6), 0, entityState[8] == 0 ? 4 : 0);
    
      entityState[4] += 1;
      // State 1 ends at count 100 and state 2 at 8; both reset the count and step down, so a
      // squash returns to the knocked-down state.
      if (((entityState[9] == 1) && (entityState[4] == 100)) || ((entityState[9] == 2) && (entityState[4] == 8)))
      {
        entityState[4] = 0; entityState[9] -= 1; }
      entityState[7] = (entityState[7] * 15 >> 4);
      entityState[6] += (entityState[7] + 128 >> 8);
      xPosition = entityState[2] + entityState[6] - this.playerState[0]; yPosition = entityState[3] - this.playerState[1];
      // The lower band (yPosition 29 to 39) is measured without the 8-pixel lift used in states 0
      // and 3.
      if ((this.playerState[4] <= 0) || (xPosition <= -25) || (xPosition >= 25) || (yPosition <= 28) || (yPosition >= 40)) break;
      if (this.playerState[3] <= 0) break;
      entityState[4] = 0; entityState[9] = 2;
      this.playerState[11] |= 0x40; break;
    case 3:
      this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] - 14, 169, 0, entityState[8] == 0 ? 4 : 0);
    
      entityState[4] += 1;
      // Ends the 12-frame pause and resumes patrol; damping keeps slowing the body during the
      // pause.
      if (entityState[4] == 12) {
        entityState[4] = 0; entityState[9] = 0;
      }
      entityState[7] = (entityState[7] * 15 >> 4);
      entityState[6] += (entityState[7] + 128 >> 8);
      xPosition = entityState[2] + entityState[6] - this.playerState[0]; yPosition = entityState[3] - this.playerState[1] - 8;
      if ((this.playerState[4] > 0) && (xPosition > -16) && (xPosition < 16) && (yPosition > 15) && (yPosition <= 40)) {
        if ((yPosition > 4) && (this.playerState[3] > 0)) {
          this.defeated = true;
          this.playerState[11] |= 0x20;
        } else {
          startFlaggedTransition(this.animFrame, xPosition < 0, true);
        }
      }
      if (!this.defeated) break;
      entityState[4] = 0; entityState[9] = 1;
    }
  }

  /**
   * Draws the panel opened by updateDoor; holding the key tested by isKey8Held closes it and
   * clears input.
   */
  private void drawStatusBar()
  {
    this.renderer.drawPanel(this.renderer.panelImage, this.renderer.panelOverlay, 5, 0, 20);

    drawScrollList(messages[8], 4, this.cellWidth << 2, 30);

    drawText(messages[7][24], this.cellWidth << 2, 80, 1, 17, 0);

    if (isKey8Held()) {
      this.active = false;
      clearKeys();
    }
  }

  /**
   * [5] holds the door state: 0 idle, 1 panel open, 2 exit taken; sprite 41 is drawn in every
   * state.
   */
  private void updateDoor(int[] doorState)
  {
    int xPosition = doorState[2] - this.playerState[0];
    int yPosition = doorState[3] - this.playerState[1];

    this.renderer.drawSprite(doorState[2], doorState[3], 41, 0, 0);

    switch (doorState[5])
    {
    case 0:
      // Matching playerState[19] to exitMarker takes priority and leads to the exit state instead
      // of opening the panel.
      if ((this.playerState[19] == this.exitMarker) && (xPosition > -22) && (xPosition < 22) && (yPosition >= 0) && (yPosition <= 40))
      {
        doorState[5] = 2; doorState[4] = 0;
        onPause();
        break;
      }
      // The same 44-pixel-wide box opens the panel when the exit condition fails.
      if ((xPosition <= -22) || (xPosition >= 22) || (yPosition < 0) || (yPosition > 40))
        break;
      doorState[5] = 1; 
      doorState[4] = 0; 
      this.active = true; 
      keyLeft = 0;
      break;
    // Repeats every frame once reached: gameOver stays set, input is cleared and playerState[14]
    // is zeroed.
    case 2:
      gameOver = true;
      clearKeys();
      this.playerState[14] = 0;
      break;
    }

    // Resets only after the panel is closed and the player is over 35 pixels away, wider than the
    // 22-pixel trigger, so standing at the door does not reopen it at once.
    if ((!this.active) && (doorState[5] == 1) && ((xPosition < -35) || (xPosition > 35))) {
      doorState[5] = 0;
    }
  }

  /**
   * A patrolling guard with the hopper's damped motion; any contact ends the game, with no
   * defeating case.
   */
  private void updateGuard(int[] entityState)
  {
    switch (entityState[9])
    {
    case 0:
      this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] - 22, 156 + entityState[4] / 3, 0, entityState[8] == 0 ? 4 : 0);
    
      if (++entityState[4] >= 12)
        entityState[4] = 0;
      if (entityState[8] == 0) {
        if (entityState[6] < 0) {
          entityState[8] = 1; entityState[4] = 0;
        }
      }
      else if (entityState[6] > entityState[5]) {
        entityState[8] = 0; entityState[4] = 0;
      }
    
      entityState[7] = (entityState[7] * 15 >> 4) + entityState[8] * 80 - 40;
      entityState[6] += (entityState[7] + 128 >> 8);

      int xPosition = entityState[2] + entityState[6] - this.playerState[0]; int yPosition = entityState[3] - this.playerState[1] - 8;
      // Unlike the other tests this one ignores playerState[4], so the guard catches the player in
      // any state.
      if ((xPosition > -16) && (xPosition < 16) && (yPosition >= 15) && (yPosition <= 40))
      {
        entityState[9] = 1; entityState[4] = 0; onPause();
      }
      break;
    // Has no exit: each later frame draws sprite 159 and sets gameOver again.
    case 1:
      this.renderer.drawSprite(entityState[2] + entityState[6], entityState[3] - 22, 159, 0, 0);
      gameOver = true;
      clearKeys();
      this.playerState[14] = 0;
    }
  }

  /**
   * Runs a 110-frame cycle on [4]: counts 1 to 39 animate and emit particles, the rest draw the
   * still sprite 84, and 110 restarts the count.
   */
  private void updateExplosion(int[] entityState)
  {
    if (++entityState[4] < 40) {
      // Every fourth frame emits four particles from 8 pixels above the base, two upward and two
      // sideways.
      if (entityState[4] % 4 == 0) {
        int j = entityState[2]; int k = entityState[3] - 8;
        // At count 4 the first particle gets (-200, -872), at 36 it gets (-136, -1128): the upward
        // speed grows and the spread narrows through the burst.
        addSprite(6, 0, j << 8, k << 8, -200 + (entityState[4] - 4 << 1), -1000 - (entityState[4] - 20 << 3));
    
        addSprite(6, 0, j << 8, k << 8, 200 - (entityState[4] - 4 << 1), -1000 - (entityState[4] - 20 << 3));
    
        addSprite(6, 0, j + 8 << 8, k << 8, -606 + (entityState[4] - 4 << 2), -400 - (entityState[4] - 20 << 1));
    
        addSprite(6, 0, j - 8 << 8, k << 8, 606 - (entityState[4] - 4 << 2), -400 - (entityState[4] - 20 << 1));
    
        this.renderer.drawSprite(entityState[2], k, 86 + ((this.animFrame >> 1) & 0x1), 0, 0);
    
        this.renderer.drawSprite(entityState[2] - 8, k, 86 + ((this.animFrame >> 1) & 0x1), 0, 0);
    
        this.renderer.drawSprite(entityState[2] + 8, k, 86 + ((this.animFrame >> 1) & 0x1), 0, 0);
      }
    
      this.renderer.drawSprite(entityState[2], entityState[3], 84 + ((this.animFrame >> 1) & 0x1), 0, 0);
    }
    else {
      this.renderer.drawSprite(entityState[2], entityState[3], 84, 0, 0);
    }
    if (entityState[4] == 110) entityState[4] = 0; 
  }

  /**
   * [4] runs a loop: counts 4 to 23 play a throw animation toward side [5], then 24 to 100 wait
   * for the player; 100 jumps back to 3.
   */
  private void updateCheckpoint(int[] entityState)
  {
    this.renderer.drawSprite(entityState[2], entityState[3] - (this.renderer.spriteSizes[147][1] >> 1), 147, 0, 0);
    this.renderer.drawSprite(entityState[2], entityState[3], 148, 0, 0);

    if (entityState[4] == 100) {
      entityState[4] = 3;
    }

    // The increment runs every frame even when playerState[4] is 0, so the cycle keeps moving
    // while nothing is drawn or tested.
    if ((++entityState[4] < 24) && (this.playerState[4] != 0)) {
      if (entityState[4] == 12) {
        this.renderer.drawSprite(entityState[2] + (entityState[5] == 0 ? -19 : 19), entityState[3] - 16, 152, 0, entityState[5] == 1 ? 0 : 4);
      }
      else
      {
        if (entityState[4] == 13) {
          // Spawned once per cycle, at count 13, with velocity ±800 horizontally toward side [5]
          // and -800 vertically.
          addSprite(7, entityState[5], entityState[2] + (entityState[5] == 0 ? -28 : 28) << 8, entityState[3] - 10 << 8, entityState[5] == 1 ? 800 : -800, -800);
        }
      }
    
      // Counts 4 to 23 give c >> 2 values 1 to 5, so the frame offset runs 2, 1, 0, 1, 2.
      this.renderer.drawSprite(entityState[2] + (entityState[5] == 0 ? -2 : 2), entityState[3] - 8, 149 + 
        Math.abs(3 - (entityState[4] >> 2)), 0, entityState[5] == 0 ? 0 : 4);
    
    }
    else if (this.playerState[4] != 0)
    {
      int xPosition = entityState[2] - this.playerState[0];
      int yPosition = entityState[3] - this.playerState[1];
      // Touching it during the waiting phase zeroes playerState[4], which also disables the other
      // objects' contact tests until it is set again.
      if ((xPosition > -16) && (xPosition < 16) && (yPosition > 0) && (yPosition < 40)) {
        this.playerState[4] = 0;
        // Stores animFrame - 26 in playerState[9], then spawns effect 9 from 19 pixels above the
        // base.
        this.playerState[9] = this.animFrame - 26;
        addEffect(9, 0, entityState[2] << 8, entityState[3] - 19 << 8, 0, 0);
      }
    }
  }

}
