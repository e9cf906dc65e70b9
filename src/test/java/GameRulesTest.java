/*
 * Checks single rules of play and of the helper classes: which tiles count as free, how picks
 * match, how a pair's score falls with time, the all-clear bonus, the name and score tables, and
 * the font and image bank used directly. Board tests deal kinds through Game on the first level's
 * board. The font and image tests end the frame loop first, so nothing else draws or loads while
 * they rebuild ImageBank and SpriteFont.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The rules that play rests on
public class GameRulesTest extends GameFixture {

    @Test
    public void freeTileIsUncoveredAndOpenOnOneSide() throws Exception {
        game = Game.startNew();
        game.startPlay(0);
        // Coordinates are x, layer, y on the first level's board: (4, 2, 2) lies under (4, 3, 2),
        // and (6, 0, 2) has tiles on both sides.
        assertTrue(isFree(2, 0, 2));
        assertTrue(isFree(4, 3, 2));
        assertFalse("covered from the layer above", isFree(4, 2, 2));
        assertFalse("closed on both sides", isFree(6, 0, 2));
    }

    @Test
    public void mismatchedSecondTileDropsTheFirst() throws Exception {
        game = Game.startNew();
        game.startPlay(0);
        int[][] free = game.freeTiles();
        // Kinds 3 and 4 on the first two free tiles cannot match; a diamond goes on free tile 16
        // and kind 2 on every other tile.
        game.deal(game.kindsWith(2, new int[][] {free[0], free[1], free[16]}, 3, 4, 0));
        game.waitFor(6, 1, 2);
        game.moveTo(free[0]);
        game.press(Game.FIRE);
        // selectedX holds the first pick's x, and becomes -1 once a mismatched second pick drops
        // it without clearing anything.
        assertEquals(free[0][0], game.boardValue("selectedX"));
        game.moveTo(free[1]);
        game.press(Game.FIRE);
        assertEquals(-1, game.boardValue("selectedX"));
        assertEquals(44, game.board.tileCount);
        assertEquals(0, game.board.getScore());
    }

    @Test
    public void pairScoresLessAsTimePassesDownTo220() throws Exception {
        game = Game.startNew();
        game.startPlay(0);
        int[][] free = game.dealDiamonds(16);
        // A pair taken at 100 seconds scores 880, and at 160 seconds it scores 220, the floor the
        // test's name gives.
        assertEquals(880, pairScoreAt(100, free[0], free[1]));
        assertEquals(220, pairScoreAt(160, free[2], free[3]));
    }

    @Test
    public void clearingEveryTileWinsTheBigBonus() throws Exception {
        game = Game.startNew();
        game.startPlay(0);
        int[][] free = game.dealDiamonds(1, 16);
        // Each round clears two free non-diamond tiles, preferring those on the highest layers.
        // Every non-diamond tile is kind 2, so any two of them match. Once only the two diamonds
        // remain, they are cleared last.
        while (game.board.tileCount > 2) {
            int[] first = null;
            int[] second = null;
            for (int[] tile : game.freeTiles()) {
                if (game.kindAt(tile) != 0 && (first == null || tile[1] > first[1])) {
                    second = first;
                    first = tile;
                } else if (game.kindAt(tile) != 0 && (second == null || tile[1] > second[1])) {
                    second = tile;
                }
            }
            game.clearPair(first, second);
        }
        game.clearPair(free[1], free[16]);
        game.waitFor(6, 1, 3);
        assertEquals(0, game.board.tileCount);
        // Clearing all 44 tiles makes 22 pairs of at least 220 each, on top of the 100000 bonus.
        assertTrue(game.board.getScore() >= 100000 + 22 * 220);
    }

    @Test
    public void nameConfirmedEmptyIsStoredAsPlayer1() throws Exception {
        game = Game.startNew();
        game.winLevelGame();
        game.press(Game.FIRE);
        game.waitFor(6, 1, 8);
        // Confirming with no letters typed stores the default name bytes in the level table's last
        // row.
        game.press(Game.LEFT_SOFT);
        game.waitFor(6, 1, 9);
        byte[] player1 = {25, 21, 10, 34, 14, 27, 1, 36};
        assertArrayEquals(player1, ((byte[][]) Game.get(game.screen, "nameTable2"))[4]);
    }

    @Test
    public void insertScoreRanksByScoreThenByShorterTime() throws Exception {
        game = Game.startNew();
        int[] scores = {500, 400, 300, 200, 100};
        int[] times = {10, 20, 30, 40, 50};
        byte[][] names = new byte[5][8];
        for (int rank = 0; rank < 5; ++rank) {
            names[rank][0] = (byte) (rank + 1);
        }
        // Tables are sorted by score, then by shorter time. A tie in both does not enter: 100 in
        // 50 equals the last row. 450 enters at rank 1, and scores and names shift down with the
        // last row dropping out, while row 1 keeps the name it had. 300 in 25 beats the stored 300
        // in 30 and lands at rank 3, pushing 30 down and 40 out. A second 300 in 30 then ties rank
        // 4 and is refused.
        assertEquals(-1, game.screen.insertScore(100, 50, scores, names, times));
        assertEquals(1, game.screen.insertScore(450, 60, scores, names, times));
        assertArrayEquals(new int[] {500, 450, 400, 300, 200}, scores);
        assertArrayEquals(new byte[] {1, 2, 2, 3, 4}, new byte[] {names[0][0], names[1][0], names[2][0], names[3][0], names[4][0]});
        assertEquals(3, game.screen.insertScore(300, 25, scores, names, times));
        assertArrayEquals(new int[] {10, 60, 20, 25, 30}, times);
        assertEquals(-1, game.screen.insertScore(300, 30, scores, names, times));
    }

    @Test
    public void spriteFontWrapsWordsAtTheAreaAndMeasuresWithoutDrawing() throws Exception {
        game = Game.startNew().toMenu();
        // The frame loop is ended so that no paint uses ImageBank or SpriteFont while the test
        // rebuilds them.
        game.endLoop();
        synchronized (game.screen) {
            ImageBank.init(60);
            SpriteFont.init(1);
            int font = SpriteFont.loadFont("/font.cpk");
            SpriteFont.loadStrings("/texts.bin", -1);
            // Each character is 7 pixels wide, so an area 35 wide holds five.
            assertEquals(7, SpriteFont.charWidth(font));
            SpriteFont.setAreaWidth(35);
            SpriteFont.setAreaHeight(100);
            // With true the text is only measured, and the result is the y below its last line at
            // 12 pixels per line: text 0 starting at y 10 takes three lines at width 35 and ends
            // at 46.
            assertEquals(10 + 3 * 12, SpriteFont.drawText(0, 0, 10, true, 0));
            assertEquals(2 * 12, SpriteFont.drawText(1, 0, 0, true, 0));
            SpriteFont.setAreaWidth(70);
            assertEquals(12, SpriteFont.drawText(0, 0, 0, true, 0));
            // Starting at x 35 in an area 70 wide leaves 35 pixels, so text 0 again wraps to three
            // lines.
            assertEquals(3 * 12, SpriteFont.drawText(0, 35, 0, true, 0));
            Image screen = Image.createImage(70, 12);
            Graphics g = screen.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 70, 12);
            ImageBank.setGraphics(g);
            // Measuring draws nothing, so the black image stays black. Drawn with the last
            // argument 1, the two-character text is centred and starts between x (70 - 14) / 2 =
            // 28 and 34.
            SpriteFont.drawText(2, 0, 0, true, 1);
            assertEquals(-1, firstLitColumn(screen));
            SpriteFont.drawText(2, 0, 0, false, 1);
            assertTrue(firstLitColumn(screen) >= (70 - 2 * 7) / 2 && firstLitColumn(screen) < (70 - 2 * 7) / 2 + 7);
        }
    }

    @Test
    public void imageBankHandsOutIdsInOrderAndCutsSheets() throws Exception {
        game = Game.startNew().toMenu();
        game.endLoop();
        synchronized (game.screen) {
            ImageBank.init(10);
            // init resets the count, so ids start from 0 and follow the loading order, whichever
            // loader is used.
            assertEquals(0, ImageBank.loadImage("/gone1###.png"));
            assertEquals(1, ImageBank.loadImage("/gone2###.png"));
            assertEquals(150, ImageBank.widthOf(ImageBank.loadPackedImage("/title###.bak")));
            ImageBank.openSheet("/bartex##.png");
            assertEquals(72, ImageBank.sheetHeight());
            // The sheet is cut into strips 64 by 18, the second starting 18 pixels down, and each
            // cut takes the next id.
            int top = ImageBank.cutImage(0, 0, 64, 18);
            int second = ImageBank.cutImage(0, 18, 64, 18);
            ImageBank.closeSheet();
            assertEquals(64, ImageBank.widthOf(second));
            assertEquals(18, ImageBank.heightOf(second));
            // Each strip's top-left pixel tells the two cuts apart.
            assertEquals(0x203060, colourOf(top));
            assertEquals(0x305090, colourOf(second));
        }
    }

    /**
     * A tile is free when it is among the tiles the cursor visits.
     */
    private boolean isFree(int x, int layer, int y) {
        for (int[] tile : game.freeTiles()) {
            if (tile[0] == x && tile[1] == layer && tile[2] == y) {
                return true;
            }
        }
        return false;
    }

    // The score of a pair picked when the given seconds of play have passed
    private int pairScoreAt(int seconds, int[] first, int[] second) {
        int before = game.board.getScore();
        game.moveTo(first);
        game.press(Game.FIRE);
        game.moveTo(second);
        // elapsed is set in ticks just before the second pick, under the screen's lock, so the
        // pair is scored as taken at that time: 100 seconds are 1500 ticks.
        synchronized (game.screen) {
            Game.set(game.board, "elapsed", seconds * BaseCanvas.ticksPerSecond());
        }
        int tiles = game.board.tileCount;
        game.press(Game.FIRE);
        Game.waitUntil("the pair has gone", () -> game.board.tileCount == tiles - 2);
        return game.board.getScore() - before;
    }

    /**
     * Scans column by column and returns the first x holding any non-black pixel, ignoring alpha,
     * or -1 when the image is all black.
     */
    private static int firstLitColumn(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int x = 0; x < image.getWidth(); ++x) {
            for (int y = 0; y < image.getHeight(); ++y) {
                if ((pixels[y * image.getWidth() + x] & 0xFFFFFF) != 0) {
                    return x;
                }
            }
        }
        return -1;
    }

    /**
     * Draws the picture into a 1 by 1 image so that only its top-left pixel is read, as RGB
     * without alpha.
     */
    private static int colourOf(int id) {
        Image image = Image.createImage(1, 1);
        ImageBank.setGraphics(image.getGraphics());
        ImageBank.draw(id, 0, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }
}
