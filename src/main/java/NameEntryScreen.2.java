/**
 * Animates a text banner over a tile-map renderer and reads or clears entries of the shared
 * gameCanvas.flags array. Each drawBanner call moves the static score 8 pixels along until it
 * passes tilesWide<<2, then sets energy to 99, which fixes the text there and turns off the letter
 * bobbing in drawString. drawString places each glyph at a fixed pitch of 13 pixels for size 1 and
 * 8 otherwise. The static renderer and gameCanvas must be set before any of these methods run.
 */
public final class NameEntryScreen
{
    private static boolean cameraDetached;
    private static int bestScore;
    private static int cameraOffsetY;
    private static int tilesWide;
    private static int tilesHigh;
    private static boolean busy = false;
    private static TileMap renderer;
    private static MainCanvas gameCanvas;
    private static String[][] labels;
    String label = "";
    char fillChar = ' ';
    int bestDistance = 999;
    byte mode2 = 0;
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public int energy = 99;
    public int score = 0;
    private int frameCount = 0;
    private static int blink = 0;

    // position 17 centres the text on x, 36 lifts it above y, 40 right-aligns it on x and lifts it above y
    private int drawString(String s, int x, int y, int dmode, int position, int size)
    {
        int x2 = 0;
        int yOffset = 0;

        if (position == 17)
        {
            if (s.length() % 2 == 0)
            {
                // With an even length the text moves left by half its width, so "ABCD" at size 1
                // starts 2*13 = 26 pixels left of x.
                x = x - (s.length() / 2) * (size == 1 ? 13 : 8);
            }
            else
            {
                // An odd length also moves left by half a glyph, so "ABC" at size 1 moves by 13 +
                // 13/2 = 19 pixels, with integer division.
                x = x - (s.length() / 2) * (size == 1 ? 13 : 8) - (size == 1 ? 13 : 8) / 2;
            }
        }
        else if (position == 36)
        {
            y -= size == 1 ? 14 : 16;
        }
        else if (position == 40)
        {
            x = x - s.length() * (size == 1 ? 13 : 8);
            y -= size == 1 ? 14 : 16;
        }

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            yOffset = 0;

            // large letters bob up and down while the banner is animating
            if (energy != 99 && size == 1)
            {
                // Gives 4,3,2,1,0,1,2,3 over each cycle of 8, and adding i shifts the phase per
                // letter, so the letters form a wave.
                yOffset = Math.abs(4 - (frameCount + i) % 8);
            }

            renderer.drawChar(x, y + yOffset, c, dmode, size);
            x += size == 1 ? 13 : 8;
        }

        return x2;
    }

    private static boolean hasTargetUp()
    {
        return gameCanvas.flags[1] == true;
    }

    private static boolean hasTargetRight()
    {
        return gameCanvas.flags[5] == true;
    }

    private static boolean hasTargetDown()
    {
        return gameCanvas.flags[2] == true;
    }

    private static boolean hasTargetLeft()
    {
        return gameCanvas.flags[6] == true;
    }

    private static boolean hasTargetAll()
    {
        return gameCanvas.flags[8] == true;
    }

    private static boolean isFlag14()
    {
        return gameCanvas.flags[14] == true;
    }

    private static void clearFlags()
    {
        // Resets every flag, whatever the array length.
        for (int i = 0; i < gameCanvas.flags.length; i++)
        {
            gameCanvas.flags[i] = false;
        }
    }

    private static void drawTitle()
    {
        renderer.drawImage(renderer.originX, renderer.originY, 19, 0, 20);
    }

    private void drawBanner(String s, int mode)
    {
        // Any exception, such as a short label reaching the substring calls, ends this frame's
        // drawing silently.
        try
        {
            renderer.drawImage(renderer.originX + 175, renderer.originY + 176, 25, 0, 20);

            // Example with tilesWide = 30: the limit is 120, so score climbs from 0 by 8 per call
            // and passes 120 on the 16th call, at 128.
            if (Math.abs(score) <= tilesWide << 2)
            {
                score = score + 8;
            }
            else
            {
                energy = 99;
            }

            int x = score;

            // Once settled, the banner is pinned at the centre and frameCount is reset.
            if (energy == 99)
            {
                frameCount = 0;
                x = tilesWide << 2;
            }
            else
            {
                frameCount = frameCount + 1;

                if (energy == 1)
                {
                    // Mirrors the motion about tilesWide<<2, so with tilesWide = 30 and score 8 the
                    // text sits at 240 - 8 = 232 and moves left toward the centre.
                    x = (tilesWide << 3) - score;
                    renderer.drawImage(renderer.originX + 185, renderer.originY + 200, 24, 0, 20);
                }
            }

            // This label is split over two lines, and the character at index 5 is dropped between
            // them.
            if (s.equals(labels[4][1]))
            {
                drawString(s.substring(0, 5), x, (tilesHigh << 3) - 71 - 5 + 15 - 3, mode == 0 ? 0 : 1, 17, 1);
                drawString(s.substring(6), x, (tilesHigh << 3) - 71 - 5 - 3 + 15 + 14, mode == 0 ? 0 : 1, 17, 1);
            }
            else
            {
                drawString(s, x, (tilesHigh << 3) - 71 - 5 + 15 + 3, mode == 0 ? 0 : 1, 17, 1);
            }

            // Covers the left and right halves, each drawn in passes 1 and 2.
            renderer.drawPanel(renderer.originX, renderer.originY, tilesWide << 2, tilesHigh << 3, 1);
            renderer.drawPanel(renderer.originX, renderer.originY, tilesWide << 2, tilesHigh << 3, 2);
            renderer.drawPanel(renderer.originX + (tilesWide << 2), renderer.originY, tilesWide << 2, tilesHigh << 3, 1);
            renderer.drawPanel(renderer.originX + (tilesWide << 2), renderer.originY, tilesWide << 2, tilesHigh << 3, 2);

            if (energy == 99)
            {
                // (blink >> 1 & 1) is 0 or 1, so each pair of sprites shifts one pixel; the left
                // pair moves left and the right pair moves right.
                renderer.drawSprite(renderer.originX + renderer.spriteSizes[3][0] + 5 + 7 + 10 - (blink >> 1 & 1), renderer.originY + (tilesHigh << 3) - 18 - 25 - 5, 3, 0, 3);
                renderer.drawSprite(renderer.originX + renderer.spriteSizes[3][0] + 5 + 10 - (blink >> 1 & 1), renderer.originY + (tilesHigh << 3) - 18 - 25 - 5, 3, 0, 3);
                renderer.drawSprite(renderer.originX + (tilesWide << 3) - renderer.spriteSizes[3][0] - 10 - 10 + (blink >> 1 & 1), renderer.originY + (tilesHigh << 3) - 18 - 25 - 5, 3, 0, 1);
                renderer.drawSprite(renderer.originX + (tilesWide << 3) - renderer.spriteSizes[3][0] - 10 - 10 - 7 + (blink >> 1 & 1), renderer.originY + (tilesHigh << 3) - 18 - 25 - 5, 3, 0, 1);
            }
        }
        catch (Exception e)
        {
        }
    }

}
