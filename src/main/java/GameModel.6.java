/*
 * Per-tick update and drawing for the level's objects, each kept as an int array in which indices
 * 2 and 3 hold the object's position and index 4 usually a frame counter. Each update method
 * measures the object's offset from the player (playerState[0] and [1]) and reacts only while
 * playerState[4] is positive. Reactions go out through startTransition, addEffect, addSprite and
 * the renderer's draw calls. The turning walker publishes its position and row index in
 * contactCount, contactX and contactY, and the dropping hazard reads them back. That means a
 * walker must be updated before the hazard that depends on it.
 */
import java.util.Random;

  public class GameModel {
    public boolean active2 = true;
    private static final int[] emptyInts = new int[0];
    private static boolean gameOver = false;
    private int animFrame = 0;
    private static int effectReleaseIndex;
    private static int frameCounter2;
    private static short[] cellHead;
    /**
     * Rows of object state; updateDroppingHazard uses contactY as a row index here to change a
     * walker's counter and mode.
     */
    private static int[][] animTable;
    /**
     * Shared player record: 0 and 1 are the position, 4 must be positive for any contact to count,
     * and 3 positive plus a vertical offset over 28 turns a touch into a defeat of the enemy
     * instead of a startTransition.
     */
    private static int[] playerState;
    private static int groundY;
    private static int[] keyStates;
    private static IntroScreen renderer;
    private static int keyLeft = 0;
    private static int frameCounter;
    private static int currentSlot;
    private static Random random;
    public static int currentLevel;
    private static int spriteCount;
    int bobPhase = 0;
    private int bodyHeight = cellWidth + 8;
    private int tokenX = 0;
    private int tokenY = 0;
    /**
     * Set when a kind-3 pickup in updateHopper is touched, together with tokenX and tokenY as
     * its screen position.
     */
    private boolean triggered;
    /**
     * Set by the contact checks in the enemy updates and read right after them; nothing shown here
     * clears it.
     */
    boolean defeated = false;
    private boolean active = false;
    int lastScreen = 0;
    /**
     * Written by updateTurningWalker: contactCount holds the walker's current x, contactX its y
     * and contactY its row index i.
     */
    int contactCount = 0;
    int contactX = 0;
    int contactY = 0;
    int cycleCounter = 0;
    static byte mode;
    static String message = "";
    /**
     * Enemy that faces by bit 0 of state[5] and uses state[6] == 3 as its dead mode. While it is
     * alive it fires a spread of three sprites every 64 ticks and draws an overlay frame.
     */
    private void updateWalkingEnemy(int[] state)
  {
    // Horizontal offset for the body: sprite 121's width less 4, negated when bit 0 of state[5] is
    // clear.
    int dir = (state[5] & 1) == 0 ? -(renderer.frameSizes[121][0] - 4) : renderer.frameSizes[121][0] - 4;

    if (state[6] != 3) {
      int dx = state[2] - playerState[0];
      int dy = state[3] - playerState[1];

      // Hit box is 31 pixels wide and needs the enemy 1 to 39 pixels further along y than the
      // player.
      if ((playerState[4] > 0) && (dx > -16) && (dx < 16) && (dy > 0) && (dy < 40)) {
        if ((dy > 28) && (playerState[3] > 0)) {
          this.defeated = true;
          playerState[18] += 1;
          playerState[11] |= 32;
        } else {
          startTransition(this.animFrame, dx < 0);
        }
      }

      if (this.defeated) {
        // Mode 3 makes the whole alive block skip from now on, so state[4] freezes and the body
        // keeps its last frame.
        state[6] = 3;
        // Coordinates are shifted left by 8 here, while the next effect takes unscaled ones.
        addEffect(8, 0, state[2] << 8, state[3] << 8, 0, -640);
        addEffect(22, 0, state[2], state[3], 0, 20);
      }

      // state[4] runs 0 to 63; reaching 64 wraps it and fires the volley once per cycle.
      if (++state[4] == 64) {
        state[4] = 0;

        if ((state[5] & 0x1) == 0) {
          // With bit 0 clear the spawn point is x + dir - 26 and the x velocities are -500, -550
          // and -600. With bit 0 set it is x + dir + 29 and the velocities turn positive.
          int px = state[2] + dir + (state[5] & 0x1) * 12 - 26;
          int py = state[3] - 9;
          addSprite(6, 0, px << 8, py + 2 << 8, (state[5] & 0x1) * 1000 - 500, -500);
          addSprite(6, 0, px + 2 << 8, py - 2 << 8, (state[5] & 0x1) * 1100 - 550, -550);
          addSprite(6, 0, px - 4 << 8, py + 4 << 8, (state[5] & 0x1) * 1200 - 600, -600);
          spawnEffectAt(2, 0, px, py << 8);
        } else if ((state[5] & 0x1) == 1) {
          int px = state[2] + dir + (state[5] & 0x1) * 12 + 17;
          int py = state[3] - 9;
          addSprite(6, 0, px - 2 << 8, py + 2 << 8, (state[5] & 0x1) * 1000 - 500, -500);
          addSprite(6, 0, px - 4 << 8, py - 2 << 8, (state[5] & 0x1) * 1100 - 550, -550);
          addSprite(6, 0, px - 6 << 8, py + 4 << 8, (state[5] & 0x1) * 1200 - 600, -600);
          spawnEffectAt(2, 0, px, py << 8);
        }
      }

      if ((state[5] & 0x1) == 0) {
        // Overlay steps through frames 197 to 201 in 10-tick bands and shows 197 again for ticks
        // 51 to 63. It sits at x + 19 with last argument 4 when bit 0 is clear, or at x - 8 with 0
        // when it is set.
        if (state[4] <= 10) {
          renderer.drawSprite(state[2] + 19, state[3] - 7, 197, 0, 4);
        } else if ((state[4] > 10) && (state[4] <= 20)) {
          renderer.drawSprite(state[2] + 19, state[3] - 7, 198, 0, 4);
        } else if ((state[4] > 20) && (state[4] <= 30)) {
          renderer.drawSprite(state[2] + 19, state[3] - 7, 199, 0, 4);
        } else if ((state[4] > 30) && (state[4] <= 40)) {
          renderer.drawSprite(state[2] + 19, state[3] - 7, 200, 0, 4);
        } else if ((state[4] > 40) && (state[4] <= 50)) {
          renderer.drawSprite(state[2] + 19, state[3] - 7, 201, 0, 4);
        } else {
          renderer.drawSprite(state[2] + 19, state[3] - 7, 197, 0, 4);
        }
      } else if ((state[5] & 0x1) == 1) {
        if (state[4] <= 10) {
          renderer.drawSprite(state[2] - 8, state[3] - 7, 197, 0, 0);
        } else if ((state[4] > 10) && (state[4] <= 20)) {
          renderer.drawSprite(state[2] - 8, state[3] - 7, 198, 0, 0);
        } else if ((state[4] > 20) && (state[4] <= 30)) {
          renderer.drawSprite(state[2] - 8, state[3] - 7, 199, 0, 0);
        } else if ((state[4] > 30) && (state[4] <= 40)) {
          renderer.drawSprite(state[2] - 8, state[3] - 7, 200, 0, 0);
        } else if ((state[4] > 40) && (state[4] <= 50)) {
          renderer.drawSprite(state[2] - 8, state[3] - 7, 201, 0, 0);
        } else {
          renderer.drawSprite(state[2] - 8, state[3] - 7, 197, 0, 0);
        }
      }
    }

    ++this.lastScreen;

    if ((state[5] & 0x1) == 4) {
      if (state[4] <= 7) {
        renderer.drawSprite(state[2] + dir + 3, state[3] + 3, 124, 0, (state[5] & 0x1) == 0 ? 4 : 0);
      } else if ((state[4] > 7) && (state[4] <= 14)) {
        renderer.drawSprite(state[2] + dir + 3, state[3] + 3, 122, 0, (state[5] & 0x1) == 0 ? 4 : 0);
      } else if ((state[4] > 14) && (state[4] <= 21)) {
        renderer.drawSprite(state[2] + dir + 3, state[3] + 3, 123, 0, (state[5] & 0x1) == 0 ? 4 : 0);
      } else if ((state[4] > 21) && (state[4] <= 28)) {
        renderer.drawSprite(state[2] + dir + 3, state[3] + 3, 121, 0, (state[5] & 0x1) == 0 ? 4 : 0);
      } else if ((state[4] > 28) && (state[4] <= 63)) {
        renderer.drawSprite(state[2] + dir + 3, state[3] + 3, 121, 0, (state[5] & 0x1) == 0 ? 4 : 0);
      }
    }
    else if (state[4] <= 7) {
      renderer.drawSprite(state[2] + dir + 3, state[3] + 3, 124, 0, (state[5] & 0x1) == 0 ? 4 : 0);
    } else if ((state[4] > 7) && (state[4] <= 14)) {
      renderer.drawSprite(state[2] + dir + 3, state[3] + 3, 122, 0, (state[5] & 0x1) == 0 ? 4 : 0);
    } else if ((state[4] > 14) && (state[4] <= 21)) {
      renderer.drawSprite(state[2] + dir + 3, state[3] + 3, 123, 0, (state[5] & 0x1) == 0 ? 4 : 0);
    } else if ((state[4] > 21) && (state[4] <= 28)) {
      renderer.drawSprite(state[2] + dir + 3, state[3] + 3, 121, 0, (state[5] & 0x1) == 0 ? 4 : 0);
    } else if ((state[4] > 28) && (state[4] <= 63))
      renderer.drawSprite(state[2] + dir + 3, state[3] + 3, 121, 0, (state[5] & 0x1) == 0 ? 4 : 0);
  }

  /**
   * Walker that swings its offset state[6] between 0 and state[5] from base x state[2]. state[9]
   * selects the mode: 0 walking, 1 the sequence started by a dropping hazard, 2 knocked, 3 dead.
   */
  private void updateTurningWalker(int[] state, int i)
  {
    if (state[9] != 3) {
      if (playerState[4] > 0) {
        int dx = state[2] + state[6] - playerState[0];
        int dy = state[3] - playerState[1];

        if ((dx > -16) && (dx < 16) && (dy > 0) && (dy < 40)) {
          if ((dy > 28) && (playerState[3] > 0)) {
            this.defeated = true;
            playerState[18] += 1;
            playerState[11] |= 32;
          } else if (state[9] != 2) {
            startTransition(this.animFrame, dx < 0);
          }
        }
      }

      if (this.defeated) {
        // A walker with state[10] of zero dies; one with state[10] set only drops into the knocked
        // mode 2 with a fresh counter.
        if (state[10] == 0) {
          state[9] = 3;
          addEffect(8, 0, state[2] + state[6] << 8, state[3] << 8, 0, -640);
          addEffect(22, 0, state[2] + state[6], state[3], 0, 20);
        } else {
          state[4] = 0;
          state[9] = 2;
        }
      }

      switch (state[9]) {
      case 0:
        // the constants pack 2-bit animation offsets, one per frame
        int phase = state[4] << 1;
        renderer.drawSprite(state[2] + state[6], state[3] - 7, 189 + (267031808 >> phase & 0x3), 0, state[8] == 0 ? 4 : 0);

        // A second sprite, 195, is overlaid only when state[10] is set, offset by two more packed
        // 2-bit tables and placed on the side given by state[8].
        if (state[10] != 0)
          renderer.drawSprite(state[2] + state[6] + (state[8] * 2 - 1) * (1392810 >> phase & 0x3), state[3] + (88085760 >> phase & 0x3) - 7, 195, 0, state[8] == 0 ? 4 : 0);
        // Direction flips to 1 when the offset goes negative and back to 0 once it passes
        // state[5], so the walker patrols between the two.
        if (state[8] == 0) {
          if (state[6] < 0)
            state[8] = 1;
        }
        else if (state[6] > state[5]) {
          state[8] = 0;
        }

        // Velocity in 1/256 pixel: halved, then pushed by +412 or -412. The offset gains it
        // rounded to the nearest pixel. From rest with state[8] = 1, the velocity goes 412 then
        // 618, moving 2 pixels each tick, and settles near 824, or 3 pixels.
        state[7] = (state[7] >> 1) + state[8] * 824 - 412;
        state[6] += state[7] + 128 >> 8;

        // Walking animation has 14 steps, 0 to 13, matching the 2-bit slots read from the packed
        // constants.
        if (++state[4] >= 14) {
          state[4] = 0;
        }

        // Published every walking tick for updateDroppingHazard, which must run after this walker
        // to see current values.
        this.contactCount = (state[2] + state[6]);
        this.contactX = state[3];
        this.contactY = i;
        break;
      case 1:
        // Over 19 ticks the frames go 195, 196, then 197 for the middle, then 196 and 195 again.
        // The walker then resumes walking at step 4.
        if (state[4] < 6)
          renderer.drawSprite(state[2] + state[6], state[3] - 7, 195 + state[4] / 3, 0, 0);
        else if (state[4] > 12) {
          renderer.drawSprite(state[2] + state[6], state[3] - 7, 195 + (18 - state[4]) / 3, 0, 0);
        } else {
          renderer.drawSprite(state[2] + state[6], state[3] - 7, 197, 0, 0);
        }

        if (++state[4] >= 19) {
          state[4] = 4;
          state[9] = 0;
        }
        break;
      case 2:
        renderer.drawSprite(state[2] + state[6], state[3] - 7, 195, 0, state[8] == 0 ? 4 : 0);

        if (++state[4] >= 8) {
          // Same velocity rule as walking with a push of 1012, giving one larger shove before
          // returning to mode 0 at step 4.
          state[7] = (state[7] >> 1) + state[8] * 2024 - 1012;
          state[6] += state[7] + 128 >> 8;
          state[4] = 4;
          state[9] = 0;
        }
      }
    }
  }

  /**
   * Object that waits while state[5] is 0. It fires when the last published walker is 1 to 15
   * pixels further along y and within 3 pixels in x, and the player is near.
   */
  private void updateDroppingHazard(int[] state)
  {
    if (state[5] == 0)
    {
      if (playerState[4] > 0) {
        int dx = state[2] - this.contactCount;
        int dy = state[3] - this.contactX;
        int px = state[2] + state[6] - playerState[0];
        int py = state[3] - playerState[1];

        if ((dy > 0) && (dy < 16) && (dx > -4) && (dx < 4) && (py > -102) && (py < 24)) {
          // Within 25 pixels horizontally it launches sprite 5 with x velocity +200 or -200 by the
          // player's side. It then disarms itself and puts the walker's row into mode 1 with
          // counter 0.
          if ((px > -26) && (px < 26)) {
            addSprite(5, 0, state[2] << 8, state[3] + 16 << 8, px < 0 ? 200 : -200, 0);

            state[5] = 1;
            animTable[this.contactY][4] = 0;
            animTable[this.contactY][9] = 1;
          } else if ((px > -64) && (px < 64)) {
            animTable[this.contactY][4] = 0;
            animTable[this.contactY][9] = 2;

            // Between 26 and 63 pixels it knocks the walker into mode 2 and flips its own offset
            // between 0 and 1 each tick, making it jitter.
            state[6] = Math.abs(state[6] - 1);
          }
        } else {
          state[6] = 0;
        }
      }

      renderer.drawSprite(state[2] + state[6], state[3] - 5, 186, 0, 0);
      renderer.drawSprite(state[2] + state[6], state[3] - 5, 187, 0, 0);
    }
  }

  /**
   * Object that shows for a few ticks, then hides. state[5] is the mode: 0 for visible, 1 or 2 for
   * hidden.
   */
  private void updatePuff(int[] state) {
    switch (state[5]) {
    case 0:
      // Visible only for counter values 1 to 4. On the fifth tick it switches to hidden mode with
      // the counter reset.
      if (++state[4] < 5) {
        int offset = (state[4] - 6) % 40 / 2;
        int x = state[2];
        int y = state[3];

        renderer.drawSprite(x, y, 137, 0, 0);

        int dx = state[2] - playerState[0];
        int dy = state[3] - playerState[1];

        if ((playerState[4] > 0) && (dx > -20) && (dx < 20) && (dy >= 0) && (dy < 40)) {
          if ((dy > 28) && (playerState[3] > 0)) {
            this.defeated = true;
            playerState[11] |= 32;
          } else {
            startTransition(this.animFrame, dx < 0);
          }
        }

        if (this.defeated) {
          state[4] = 0;
          state[5] = 1;
        }
      } else {
        state[4] = 0;
        state[5] = 1;
      }
      break;
    case 1:
    case 2:
      // Post-increment draws frames 141 to 144 two ticks each while the old count is 0 to 7. The
      // object returns to mode 0 once the count reaches 71.
      if (state[4]++ < 8) {
        renderer.drawSprite(state[2], state[3], 141 + (state[4] - 1 >> 1), 0, 0);
      }
      if (state[4] > 70) {
        state[4] = 0;
        state[5] = 0;
      }
    }
  }

  /**
   * One-shot spawner: while state[5] is 0 it draws sprite 108 at 73 below its y. When the player
   * is near enough it spawns sprite 4 once.
   */
  private void updateIdleSpawner(int[] state) {
    if (state[5] == 0) {
      int flag = 0;

      if (playerState[4] > 0) {
        int dx = state[2] - playerState[0];

        // Outer test requires the player to be under 24 along y and within 39 horizontally. The
        // spawn itself needs the tighter 23-pixel range.
        if ((state[3] - playerState[1] < 24) && (dx > -40) && (dx < 40)) {
          if ((dx > -24) && (dx < 24)) {
            addSprite(4, 0, state[2] << 8, state[3] + 24 + 50 << 8, 0, 0);
            state[5] = 1;
          }
          int r = random.nextInt() % 2;
        }
      }

      renderer.drawSprite(state[2], state[3] + 8 + 65, 108, 0, 0);

      for (int i = 0; i < 6; ++i) {
        int rollX = random.nextInt() % 14;
        int rollY = random.nextInt() % 14;
        int velX = Math.abs(random.nextInt() % 2);
      }
    }
  }

  private void animateSpinner(int[] state) {
    // Eight frames from 129, two ticks each. Count 16 gives frame 129 again before the reset, so a
    // full cycle is 17 ticks.
    renderer.drawSprite(state[2], state[3], 129 + (state[4] >> 1 & 0x7), 0, 0);

    if (++state[4] > 16)
      state[4] = 0;
  }

  /**
   * Collectible whose kind is state[5] and whose taken flag is state[6]. Kinds 0 to 2 animate and
   * count toward playerState, kind 3 records a screen position, and other kinds set playerState[7]
   * to 9.
   */
  private void updateHopper(int[] state)
  {
    if (state[6] == 0) {
      int frameBase = 0;
      int frameCount = 0;

      if (state[5] == 0)
        frameCount = 2;
      else if (state[5] == 1) {
        frameBase = 3;
        frameCount = 3;
        renderer.drawSprite(state[2], state[3], 47, 0, 0);
      } else if (state[5] == 2) {
        frameCount = 1;
        frameBase = 6;
      }

      int dx = state[2] - playerState[0];
      int dy = state[3] - playerState[1];
      int hit = 0;
      int damage = 5;

      if (state[5] <= 2) {
        // Kinds 0 to 2 use a box 35 wide and from 7 above to 31 below. Kind 3 and the rest use a
        // square of 15 each way.
        if ((playerState[4] > 0) && (dx > -18) && (dx < 18) && (dy > -8) && (dy < 32)) {
          if (state[5] == 0) {
            playerState[15] += 1;
            damage = 5;
          } else if (state[5] == 1) {
            playerState[17] += 1;
            damage = 20;
          } else if (state[5] == 2) {
            playerState[16] += 1;
            damage = 10;
          }
          playerState[6] += 1;
          hit = 1;
          // Every ten pickups in playerState[6] raise playerState[4] by one while it is below 3.
          // Example: at 10 with playerState[4] = 2 it becomes 0 and 3.
          if ((playerState[6] >= 10) && (playerState[4] < 3)) {
            playerState[4] += 1;
            playerState[6] -= 10;
          }
        }
      }
      else if (state[5] == 3) {
        if ((playerState[4] > 0) && (dx > -18) && (dx < 18) && (dy > -16) && (dy < 16)) {
          hit = 1;
        }
      }
      else if ((playerState[4] > 0) && (dx > -18) && (dx < 18) && (dy > -16) && (dy < 16)) {
        playerState[7] = 9;
        hit = 1;
      }

      if (hit != 0) {
        state[6] = 1;
        addEffect(13, 0, state[2], state[3], 0, 0);

        if (state[5] <= 2) {
          addEffect(22, 0, state[2], state[3], 0, damage);
        } else if (state[5] == 3) {
          this.triggered = true;
          this.tokenX = (state[2] - renderer.cameraX);
          this.tokenY = (state[3] - renderer.cameraY);
        }

      }

      // Kinds 0 to 2 animate at two ticks per frame over frameCount frames. For the other kinds
      // frameCount is 0, so the counter keeps rising.
      if (++state[4] == frameCount * 2) {
        state[4] = 0;
      }

      if (state[5] <= 2) {
        renderer.drawSprite(state[2], state[3], 45 + frameBase + (state[4] >> 1) % frameCount, 0, 0);
      } else if (state[5] == 3) {
        int spriteFrame = 0;

        // Kind 3 steps its last argument through 0, 0, 2 and 4 in 4-tick phases while alternating
        // sprites 52 and 53.
        if (state[4] / 4 % 4 < 2)
          spriteFrame = 0;
        else if (state[4] / 4 % 4 == 2) {
          spriteFrame = 2;
        } else if (state[4] / 4 % 4 == 3) {
          spriteFrame = 4;
        }
        renderer.drawSprite(state[2], state[3], 52 + state[4] / 4 % 2, 0, spriteFrame);
      } else {
        renderer.drawSprite(state[2] + 10, state[3] - 10, 25, 0, 0);
      }
    }
  }

  /**
   * Draws only when state[8] is 10 or equals playerState[12], and only with the player within 59
   * pixels on both axes.
   */
  private void drawOrbit(int[] state) {
    if ((state[8] == 10) || (playerState[12] == state[8])) {
      int dx = state[2] - playerState[0];
      int dy = state[3] - playerState[1];

      if ((playerState[4] > 0) && (dx > -60) && (dx < 60) && (dy > -60) && (dy < 60)) {
        if (++state[4] >= 15) {
          state[4] = 0;
        }
        int dirIndex = 0;
        int vx = 0;
        int vy = 0;
        // state[5] picks the direction: 0 is -x, 1 is +x, 2 is -y and 3 is +y. The step is sprite
        // 3's width, and dirIndex is passed as the last draw argument.
        if (state[5] == 2)
        {
          dirIndex = 0;
          vx = 0;
          vy = -renderer.frameSizes[3][0];
        } else if (state[5] == 3)
        {
          dirIndex = 2;
          vx = 0;
          vy = renderer.frameSizes[3][0];
        } else if (state[5] == 0)
        {
          dirIndex = 3;
          vx = -renderer.frameSizes[3][0];
          vy = 0;
        } else if (state[5] == 1)
        {
          dirIndex = 1;
          vx = renderer.frameSizes[3][0];
          vy = 0;
        }

        // Counter 0 to 14 puts the single arrow at 1, 2 or 3 steps out. Counter 7 gives i = 1, so
        // the arrow is two steps away.
        for (int i = 0; i < 3; ++i) {
          if (state[4] / 5 == i) {
            renderer.drawSprite(state[2] + vx * (i + 1), state[3] + vy * (i + 1), 3, 0, dirIndex);
          }
        }
      }
    }
  }

  /**
   * Blinking box marker: while state[7] is 0 it draws for 10 ticks out of every 15. A touch sets
   * state[7] to 1, which stops it for good.
   */
  private void drawHudBar(int[] state)
  {
    int dx = state[2] - playerState[0];
    int dy = state[3] - playerState[1];

    if (state[7] == 0) {
      if (++state[4] >= 15) {
        state[4] = 0;
      }
      if ((playerState[4] > 0) && (dx > -16) && (dx < 16) && (dy > -8) && (dy < 32)) {
        state[7] = 1;
      }
      if (state[4] < 10) {
        renderer.drawBox(255, 255, 0, 0, 0);
        renderer.drawBox((short)state[2], (short)state[3], 30, 30, 2);
        renderer.drawBox((short)(state[5] - 4), (short)state[6] - 2, 40, 14, 4);
      }
    }
  }

  /**
   * One-shot: state[7] goes to 1 on first contact within 19 horizontally and 59 vertically. That
   * raises active and clears keyLeft and the key states.
   */
  private void activateTrap(int[] state) {
    int dx = state[2] - playerState[0];
    int dy = state[3] - playerState[1];

    if ((state[7] == 0) && (playerState[4] > 0) && (dx > -20) && (dx < 20) && (dy > -60) && (dy < 60)) {
      ++state[7];

      this.active = true;
      keyLeft = 0;
      clearKeys();
    }
  }

  /**
   * Directional prompt with the arrow stepping of drawOrbit. Once the key for its direction is
   * held, state[7] advances every tick the player stays in range. After 15 the object is neither
   * drawn nor updated.
   */
  private void updateCounterEnemy(int[] state) {
    int dx = state[2] - playerState[0];
    int dy = state[3] - playerState[1];

    if ((state[7] <= 15) && 
      (playerState[4] > 0) && (dx > -60) && (dx < 60) && (dy > -60) && (dy < 60)) {
      if (++state[4] >= 15) {
        state[4] = 0;
      }

      int dirIndex = 0;
      int vx = 0;
      int vy = 0;
      if (state[5] == 2)
      {
        dirIndex = 0;
        vx = 0;
        vy = -renderer.frameSizes[3][0];

        // After the first matching key press the count runs by itself, so holding the key is
        // needed only once.
        if (state[7] > 0)
          ++state[7];
        else if ((isKey1Held()) && (state[7] == 0))
          ++state[7];
      }
      else if (state[5] == 3)
      {
        dirIndex = 2;
        vx = 0;
        vy = renderer.frameSizes[3][0];

        if (state[7] > 0)
          ++state[7];
        else if ((isKey6Held()) && (state[7] == 0))
          ++state[7];
      }
      else if (state[5] == 0)
      {
        dirIndex = 3;
        vx = -renderer.frameSizes[3][0];
        vy = 0;

        if (state[7] > 0)
          ++state[7];
        else if ((isKey2Held()) && (state[7] == 0))
          ++state[7];
      }
      else if (state[5] == 1)
      {
        dirIndex = 1;
        vx = renderer.frameSizes[3][0];
        vy = 0;

        if (state[7] > 0)
          ++state[7];
        else if ((isKey5Held()) && (state[7] == 0))
          ++state[7];
      }
      else if (state[5] == 4)
      {
        // Kind 4 has no direction and draws no arrow; it blinks its marker and number instead,
        // visible 10 ticks out of 15.
        if (state[7] > 0)
          ++state[7];
        else if ((isKey8Held()) && (state[7] == 0)) {
          ++state[7];
        }
      }

      if (state[5] != 4) {
        renderer.drawSprite(state[2], state[3], 2, 0, 0);
        // The number state[6] is drawn at screen coordinates, meaning world position minus camera.
        drawText(new StringBuffer().append("").append(state[6]).toString(), state[2] - renderer.cameraX, state[3] - renderer.cameraY, 0, 17, 1);
        for (int i = 0; i < 3; ++i) {
          if (state[4] / 5 == i)
            renderer.drawSprite(state[2] + vx * (i + 1), state[3] + vy * (i + 1), 3, 0, dirIndex);
        }
      }
      else {
        if (state[4] < 10) {
          renderer.drawSprite(state[2], state[3], 2, 0, 0);
          drawText(new StringBuffer().append("").append(state[6]).toString(), state[2] - renderer.cameraX, state[3] - renderer.cameraY, 0, 17, 1);
        }
      }
    }
  }

  /**
   * Checkpoint: while state[5] is 0, touching it triggers effect 21, marks it used and calls
   * saveGame. It always draws sprite 44, plus a two-frame overlay on levels 1, 5 and 7.
   */
  private void updateExitMarker(int[] state)
  {
    if (state[5] == 0) {
      int dx = state[2] - playerState[0];
      int dy = state[3] - playerState[1];

      if ((playerState[4] > 0) && (dx > -20) && (dx < 20) && (dy > -25) && (dy < 34)) {
        addEffect(21, 0, state[2] << 8, state[3] << 8, 0, 0);
        state[5] = 1;
        saveGame();
      }

      if ((currentLevel == 1) || (currentLevel == 5)) {
        // Overlay alternates every 5 ticks using the instance's cycleCounter, which wraps at 10;
        // other levels leave the counter alone.
        ++this.cycleCounter;
        if ((this.cycleCounter > 0) && (this.cycleCounter <= 5)) {
          renderer.drawSprite(state[2], state[3], 42, 0, 0);
        }
        else if ((this.cycleCounter > 5) && (this.cycleCounter <= 10)) {
          renderer.drawSprite(state[2], state[3], 43, 0, 0);
          if (this.cycleCounter == 10)
            this.cycleCounter = 0;
        }
      }
      else if (currentLevel == 7) {
        ++this.cycleCounter;
        if ((this.cycleCounter > 0) && (this.cycleCounter <= 5)) {
          renderer.drawSprite(state[2], state[3], 236, 0, 0);
        }
        else if ((this.cycleCounter > 5) && (this.cycleCounter <= 10)) {
          renderer.drawSprite(state[2], state[3], 237, 0, 0);
          if (this.cycleCounter == 10) {
            this.cycleCounter = 0;
          }
        }
      }
      renderer.drawSprite(state[2], state[3], 44, 0, 0);
    }
  }

  /**
   * Three-link chain at 4-pixel spacing with a piece that travels along it over a 36-tick cycle;
   * touching its box calls startTransition.
   */
  private void updateSegmentedChain(int[] state) {
    int dx = state[2] - playerState[0];
    int dy = state[3] - playerState[1];

    if ((playerState[4] > 0) && (dx > -24) && (dx < 16) && (dy > 14) && (dy < 34)) {
      startTransition(this.animFrame, dx < 0);
    }

    if (++state[4] == 36) {
      state[4] = 0;
    }

    for (int i = 0; i < 3; ++i) {
      renderer.drawSprite(state[2] + i * 4, state[3], 117, 0, 0);

      // Ticks 0 to 23 move the piece right to left in 8-tick legs at x + 10 - 4 * leg, turning its
      // last argument 0 to 3. Tick 13 is leg 1 at x + 6 with argument 2.
      if ((state[4] >= i * 8) && (state[4] < (i + 1) * 8)) {
        renderer.drawSprite(state[2] + 8 - state[4] / 8 * 4 + 2, state[3], 120, 0, state[4] % 8 / 2);
      }
    }

    // Ticks 24 to 35 draw sprite 118 or 119, alternating each tick, at x, x + 4 and x + 8 in
    // 4-tick steps.
    if (state[4] > 23)
      renderer.drawSprite(state[2] + (state[4] - 24) / 4 * 4, state[3], 118 + state[4] % 2, 0, 0);
  }
}
