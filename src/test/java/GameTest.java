/*
 * Drives the whole game end to end. start launches the MIDlet with an in-memory record store,
 * keeps its canvas and reads the device's key code for each game action. press queues a key and
 * then blocks until the event thread has handled it, so every assertion after it sees the finished
 * state change. Tests read state constants and private fields by reflection. They use
 * BoardTest.layout to replace the random board with known groups. stopTimer cancels the MIDlet's
 * timer after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts JarBreakerMIDlet in MicroEmulator's Headless in this JVM and presses keys
 * through the emulator's display, as the phone hands them to the canvas.
 */
public class GameTest
{
    /**
     * These codes go straight to keyPressed, while the action keys below are mapped through
     * getKeyCode.
     */
    private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    
    private JarBreakerMIDlet midlet;
    private GameCanvas canvas;
    /**
     * Filled in by start from canvas.getKeyCode, so they match whatever codes the emulated device
     * uses for each game action.
     */
    private int fire, up, down, left, right;
    
    @Before
    public void start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JarBreakerMIDlet"});
        // Headless.main has just started the MIDlet, so getCurrentMIDlet returns it and its canvas
        // field can be read directly.
        midlet = (JarBreakerMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        await(() -> midlet.display.getCurrent() == canvas);     // startApp runs on the emulator's thread
        fire = canvas.getKeyCode(Canvas.FIRE);
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
    }
    
    /**
     * Each test starts a new MIDlet, so this test's timer is stopped here rather than left to run
     * on into the next test.
     */
    @After
    public void stopTimer() throws Exception
    {
        ((Timer) field(JarBreakerMIDlet.class, "timer").get(midlet)).cancel();
    }
    
    /**
     * Opens private members, such as the MIDlet's timer and the canvas's soundOn flag, to the
     * tests.
     */
    private static Field field(Class<?> type, String name) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
    
    /**
     * State names are looked up on GameCanvas so the tests never copy their values; getInt(null)
     * works only because the fields are static.
     */
    private static int state(String name) throws Exception
    {
        return field(GameCanvas.class, name).getInt(null);
    }
    
    // Queues the key on the emulator's event thread, as the emulator does for a key of the phone
    private void key(int keyCode)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }
    
    // Presses each key and waits until it is handled
    private void press(int... keys) throws Exception
    {
        for (int i = 0; i < keys.length; i++)
        {
            key(keys[i]);
            final CountDownLatch done = new CountDownLatch(1);
            // A serial call runs on the event thread after the key queued before it, so once the
            // latch opens, that key has been fully handled.
            midlet.display.callSerially(done::countDown);
            // A key that hangs the event thread fails the test after five seconds instead of
            // blocking it forever.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }
    
    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Polls at most 250 times, 20 ms apart, about five seconds, and then returns without
        // failing; callers assert afterwards, as waitFor does.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(20);
        }
    }
    
    private void waitFor(String name) throws Exception
    {
        final int wanted = state(name);
        await(() -> canvas.state == wanted);
        assertEquals(wanted, canvas.state);
    }
    
    private void newGame() throws Exception
    {
        // From the title, SOFT_LEFT opens the menu with New Game selected, and fire picks it.
        waitFor("STATE_TITLE");
        press(SOFT_LEFT, fire);
        assertEquals(state("STATE_PLAY"), canvas.state);
    }
    
    // The group of two at (4,4) and (4,5) is the only one; clearing it ends the game for 2 points
    private void playPairToGameOver() throws Exception
    {
        BoardTest.layout(canvas.board, "", "", "", "", "....5", "....5");
        // The first fire marks the pair and the second clears it.
        press(fire, fire);
        waitFor("STATE_STATS");
    }
    
    private static String record(int id) throws Exception
    {
        // Opened without creating it, so this throws if the game has never saved; records 1 to 4
        // each hold one UTF string.
        RecordStore store = RecordStore.openRecordStore("JawBreaker_RMS", false);
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF();
    }
    
    @Test
    public void startShowsSplashThenTitle() throws Exception
    {
        // Checked at once, before the timer moves the splash on to the title.
        assertEquals(state("STATE_SPLASH"), canvas.state);
        assertSame(canvas, midlet.display.getCurrent());
        waitFor("STATE_TITLE");
        assertEquals(20, canvas.tiles.length);
        Timer first = (Timer) field(JarBreakerMIDlet.class, "timer").get(midlet);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();    // the phone pauses and resumes it
        MIDletBridge.getMIDletAccess(midlet).startApp();
        try
        {
            // A java.util.Timer that has been cancelled throws IllegalStateException on schedule,
            // so reaching fail means the restart left the first timer running.
            first.schedule(new TimerTask() { public void run() {} }, 0);
            fail("the timer of the first start still runs");
        }
        catch (IllegalStateException cancelled) {}
    }
    
    @Test
    public void menuOpensOnNewGameAndStopsAtItsEnds() throws Exception
    {
        waitFor("STATE_TITLE");
        press(SOFT_LEFT);
        assertEquals(state("STATE_MENU"), canvas.state);
        assertFalse(canvas.resumeVisible);
        press(down, down, down, down, down, fire);          // stops on About
        assertEquals(state("STATE_ABOUT"), canvas.state);
        press(SOFT_RIGHT, up, up, up, up, up, fire);        // stops on New Game, Resume is hidden
        assertEquals(state("STATE_PLAY"), canvas.state);
        press(SOFT_LEFT);
        key(SOFT_RIGHT);                                    // Exit ends the MIDlet and its events
        // key is used in place of press because the event thread ends with the MIDlet, so press's
        // latch could never open.
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(state("STATE_EXIT"), canvas.state);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
    
    @Test
    public void newGameCursorMovesOnlyOntoTiles() throws Exception
    {
        newGame();
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                assertTrue(canvas.board.getCell(x, y).kind >= 1 && canvas.board.getCell(x, y).kind <= 5);
        assertEquals(4, canvas.cursorCol);
        assertEquals(4, canvas.cursorRow);
        // The cursor starts on (4,4), kind 1. Up finds (4,3) empty and stays put. Left skips the
        // empty cells at columns 3 and 2 and lands on 1. Right goes 1 to 4, then skips the empty
        // column 5 and lands on 6.
        BoardTest.layout(canvas.board, "", "", "", "....0", "..00103");
        press(up);
        assertEquals(4, canvas.cursorRow);
        press(left);
        assertEquals(1, canvas.cursorCol);
        press(right, right);
        assertEquals(6, canvas.cursorCol);
    }
    
    @Test
    public void fireMarksTheGroupUnderTheCursor() throws Exception
    {
        newGame();
        // The group under the cursor is (4,3), (4,4) and (5,4). Its bonus of 6 fits the other
        // tests' scores, which are n times n minus one: a pair gives 2, four give 12 and ten give
        // 90.
        BoardTest.layout(canvas.board, "", "", "", "....5", "....55");
        press(fire);
        assertTrue(canvas.hintShown);
        assertEquals(6, canvas.lastBonus);
        assertTrue(canvas.board.getCell(4, 3).marked && canvas.board.getCell(5, 4).marked);
        // Moving the cursor drops the marks and the hint together.
        press(left);
        assertFalse(canvas.hintShown);
        assertFalse(canvas.board.getCell(4, 4).marked);
        press(fire);                                        // a lone tile
        assertFalse(canvas.hintShown);
        assertFalse(canvas.board.getCell(3, 4).marked);
    }
    
    @Test
    public void fireTwiceClearsTheGroup() throws Exception
    {
        newGame();
        // The group at the cursor is all of column 4 plus (5,8), ten tiles for 90 points. The pair
        // in column 0 stays, so play goes on.
        BoardTest.layout(canvas.board, "5...5", "5...5", "....5", "....5", "....5", "....5", "....5", "....5", "....55");
        press(fire, fire);
        assertEquals(90, canvas.score);
        assertArrayEquals(new String[] {"523403410", "541221230", "123443410", "341221230", "123443410",
            "341221230", "123443410", "341221230", "123443410"}, BoardTest.rows(canvas.board));
        // After the columns close up, the cursor must still stand on a tile.
        assertFalse(canvas.board.getCell(canvas.cursorCol, canvas.cursorRow).isEmpty());
        assertEquals(state("STATE_PLAY"), canvas.state);
    }
    
    @Test
    public void gameOverSavesStatistics() throws Exception
    {
        newGame();
        playPairToGameOver();
        assertEquals(1, canvas.gamesPlayed);
        press(SOFT_RIGHT);                                  // Continue
        assertEquals(state("STATE_PLAY"), canvas.state);
        assertEquals(0, canvas.score);
        // Four in a column give 12 points. That makes the best score 12, the total 2 plus 12, and
        // the average 14 over 2 games, 7.
        BoardTest.layout(canvas.board, "", "", "", "....5", "....5", "....5", "....5");
        press(fire, fire);
        waitFor("STATE_STATS");
        assertEquals(12, canvas.bestScore);
        assertEquals(14, canvas.totalScore);
        assertEquals(2, canvas.gamesPlayed);
        assertEquals(7, canvas.average);
        assertEquals("12", record(1));
        assertEquals("14", record(2));
        assertEquals("2", record(3));
        assertEquals("7", record(4));
        press(SOFT_LEFT);                                   // Menu
        assertEquals(state("STATE_MENU"), canvas.state);
    }
    
    @Test
    public void statisticsAreReadBack() throws Exception
    {
        // Before any game, the store yields four zeros and then "end"; only the first five entries
        // are compared.
        assertArrayEquals(new String[] {"0", "0", "0", "0", "end"}, copyOf(new ScoreStore().loadScores(), 5));
        newGame();
        playPairToGameOver();
        assertArrayEquals(new String[] {"2", "2", "1", "2", "end"}, copyOf(new ScoreStore().loadScores(), 5));
        // A new canvas reads the statistics saved by the finished game back from the store.
        GameCanvas restarted = new GameCanvas(midlet);
        assertEquals(1, restarted.gamesPlayed);
        assertEquals(2, restarted.bestScore);
    }
    
    private static String[] copyOf(String[] values, int n)
    {
        String[] copy = new String[n];
        System.arraycopy(values, 0, copy, 0, n);
        return copy;
    }
    
    @Test
    public void menuInAGameResumesIt() throws Exception
    {
        newGame();
        // Only the pair at the cursor is cleared, for 2 points. The pair in column 0 keeps the
        // game open, so the menu offers Resume.
        BoardTest.layout(canvas.board, "5", "5", "", "", "....5", "....5");
        press(fire, fire);
        Board board = canvas.board;
        press(SOFT_LEFT);
        assertEquals(state("STATE_MENU"), canvas.state);
        assertTrue(canvas.resumeVisible);
        press(fire);                                        // Resume Game
        assertEquals(state("STATE_PLAY"), canvas.state);
        assertSame(board, canvas.board);
        assertEquals(2, canvas.score);
    }
    
    @Test
    public void settingsToggleSound() throws Exception
    {
        waitFor("STATE_TITLE");
        // Fire on the title opens the menu like SOFT_LEFT, and two downs from New Game reach the
        // settings entry.
        press(fire, down, down, fire);
        assertEquals(state("STATE_OPTIONS"), canvas.state);
        Field soundOn = field(GameCanvas.class, "soundOn");
        press(fire);
        assertFalse(soundOn.getBoolean(canvas));
        press(fire);
        assertTrue(soundOn.getBoolean(canvas));
        press(SOFT_RIGHT);
        assertEquals(state("STATE_MENU"), canvas.state);
    }
    
    @Test
    public void aboutOpensAndGoesBack() throws Exception
    {
        waitFor("STATE_TITLE");
        // Three downs from New Game reach About, the last entry while Resume is hidden.
        press(SOFT_LEFT, down, down, down, fire);
        assertEquals(state("STATE_ABOUT"), canvas.state);
        press(SOFT_RIGHT);
        assertEquals(state("STATE_MENU"), canvas.state);
    }
}
