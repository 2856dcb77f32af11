/*
 * Runs a tile-clearing puzzle game on a full-screen canvas, driven by a state number that both
 * keyPressed and paint switch on. A timer task calls tick and then repaint on a fixed period. tick
 * advances the splash countdown and the cursor animation, the key handlers move between screens
 * and play moves on the shared Board, and paint hands off to one drawing method per screen. A
 * board move takes two FIRE presses: on an unmarked cell it calls clickCell and may show a bonus
 * hint, and on a marked cell it clears the group and adds n*(n-1) to the score. When no matches
 * remain, the key handler sets gameOver, and the next drawGame updates the statistics, saves them
 * and switches to the stats screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
    // State constants - use these to change drawing and events for the current screen
    private static final int STATE_SPLASH = 101;
    /**
     * The values only need to be distinct, since keyPressed and paint compare state against them;
     * STATE_EXIT is set just before the app is destroyed and has no paint case, so nothing is
     * drawn for it.
     */
    private static final int STATE_TITLE = 102;
    private static final int STATE_MENU = 111;
    private static final int STATE_PLAY = 143;
    private static final int STATE_ABOUT = 113;
    private static final int STATE_STATS = 148;
    private static final int STATE_OPTIONS = 125;
    private static final int STATE_EXIT = 144;
    
    // Soft key codes
    private static final int KEY_SOFT_LEFT = -6;
    /**
     * Every handler compares these against the raw keyCode, not the game action, because
     * getGameAction gives no usable action for soft keys.
     */
    private static final int KEY_SOFT_RIGHT = -7;
    
    /**
     * Fixed sizes rather than the canvas's reported size; all grid, gradient, noise and soft-key
     * positions are computed from these two values.
     */
    public static int  screenWidth = 240, screenHeight = 320;
    public int menuX = 64;     // Starting pos of menu
    public int menuY = 64;
    public int titleY = 32;    // Position title image
    
    // Screen/state variables
    private JarBreakerMIDlet midlet;
    /**
     * Read by paint to pick the screen and by keyPressed to pick the key handler; changing it
     * takes effect on the next repaint.
     */
    public int state;               // Current screen
    /**
     * The screen the resume entry returns to: PLAY after pausing a game, TITLE when the menu was
     * opened from the title, STATS when opened from the score screen.
     */
    private int previousState;       
    /**
     * Index 0 is the resume entry and is reachable only while resumeVisible. Otherwise the range
     * is 1 to 4.
     */
    private int menuIndex;          // Which item is highlighted in the menu, including title
    public boolean resumeVisible;   // Resume item at the top is visible
    /**
     * Counts ticks only while on the splash screen and is reset to 0 when the title takes over.
     */
    private int stateTimer;         // How many ticks we've been in the state (for splash screen etc)
    
    // Sound variables
    private final SoundPlayer   sound = new SoundPlayer();
    
    // Data variables
    public static int noGameStarted = 0;
    
    /**
     * These stay null if any createImage in the constructor throws, because the exception is only
     * printed.
     */
    private Image       logoImage = null;
    private Image       titleImage = null;
    private Image       titleTextImage = null;
    /**
     * Twenty images in four sets of five colours: index set*5 + kind-1, where set 0 is the plain
     * tile and sets 1 to 3 are the cursor animation frames.
     */
    public Image[]      tiles;              // The grid tiles
    
    public int          columns = 9;
    public int          rows    = 9;
    /**
     * Square cell size in pixels, and the top-left corner of the grid that centres the
     * columns-by-rows block on screen; all set once in the constructor.
     */
    public int          cellWidth;
    public int          cellHeight;
    public int          gridX;
    public int          gridY;
    /**
     * Taken from the loaded images in loadTiles; the offsets centre a tile inside its cell and
     * stay 0 until the tiles load.
     */
    public int          tileWidth;
    public int          tileHeight;
    public int          tileOffsetX = 0;
    public int          tileOffsetY = 0;
    /**
     * Grid coordinates of the cursor, with column 0 on the left and row 0 at the top.
     */
    public int          cursorCol;
    public int          cursorRow;
    /**
     * lastRemoved holds the value returned by the last clickCell or clearGroup call; lastBonus
     * holds lastRemoved*(lastRemoved-1) and is the number the hint bubble shows.
     */
    public int          lastRemoved;
    public int          lastBonus;

    /**
     * score is the current game's total; the other four are the saved statistics, loaded in the
     * constructor and rewritten when a game ends.
     */
    public int          score;
    public int          average;
    public int          totalScore;
    public int          gamesPlayed;
    public int          bestScore;
    public Board        board;
    /**
     * Set by FIRE on an unmarked cell with a non-zero bonus, and cleared by hideHint whenever the
     * cursor leaves the marked cells or a group is cleared.
     */
    public boolean      hintShown;
    
    public boolean      gameOver;   // Set when no more groups can be removed
    public Random       random;
    /**
     * Cycles 0 to 5 while playing; drawCursor maps it to a tile variant.
     */
    public int          animFrame = 0;
    
    // Engine classes
    private ScoreStore   storage;
    private TextRenderer font;
    
    // Options
    private boolean     soundOn = true;
  
    // Construct the application and initialize present
    public GameCanvas(JarBreakerMIDlet app) 
    {
    	/* 调用父类的setFullScreenMode方法
    	 *  If true, then the application is requesting a native full-screen mode where no left/right soft key labels or tickers are displayed 
    	 */
        setFullScreenMode(true);
               
        // random must exist before initNoise runs below, because initNoise fills the noise table
        // from it.
        random = new Random();
        midlet = app;
        state = STATE_SPLASH;
        previousState = STATE_MENU;
        stateTimer = 0;
        try
        {
        	// A failure here is printed and the constructor carries on, so the splash, title and
        	// menu draws then receive null images.
        	logoImage = Image.createImage("/logo.png");
            titleImage = Image.createImage("/title.png");
            titleTextImage = Image.createImage("/titleText.png");
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        font = new TextRenderer();
        initNoise();
        
        menuIndex = 1;              // Which item is selected?
        resumeVisible = false;
        
        // noGameStarted becomes 0 once any game has been started. The title and menu code read it
        // to decide whether item 0, resume, is offered.
        noGameStarted = 1;
        lastRemoved = 0;
        score = 0;
        
        storage = new ScoreStore();          // Persistence support class
        // The four strings are parsed in the order best, total, games played, average;
        // updateRecord in drawGame writes record ids 1 to 4 in the same order.
        String scores[] = storage.loadScores();  
        
        bestScore = Integer.parseInt(scores[0]);        // Best score ever
        totalScore = Integer.parseInt(scores[1]);       // Total score of all games
        gamesPlayed = Integer.parseInt(scores[2]);      // Number of games played
        average = Integer.parseInt(scores[3]);          // Average score per game
        
        // Figure out the cell and grid sizing based on screen size
        cellWidth = (screenWidth-2)/columns;
        // The width leaves 2 pixels of margin, and the height also leaves room for one line of
        // text. For example, 240 wide gives (240-2)/9 = 26, and with a 12-pixel font the height is
        // (320-2-12)/9 = 34; the smaller value, 26, is then used for both so cells stay square.
        cellHeight = (screenHeight-2-font.getHeight())/rows;
        
        if (cellWidth < cellHeight)
        {
            cellHeight = cellWidth;
        }
        else
        {
            cellWidth = cellHeight;
        }
        // Centres the grid: with 26-pixel cells, 9*26 = 234, so gridX = (240-234)/2 = 3 and gridY
        // = (320-234)/2 = 43.
        gridX = (screenWidth-cellWidth*columns)/2;
        gridY = (screenHeight-cellHeight*rows)/2;
    }

    /**
     * Called from the timer task before its repaint; with the 40 ms period set in startApp, the
     * splash lasts 21 ticks, about 840 ms.
     */
    public final void tick()
    {
        if (state == STATE_SPLASH)
        {
            stateTimer++;           // Count how many ticks we've been here so we can move on
        	// Called on every splash tick, but loadTiles loads the images only on its first call,
        	// because it checks whether tiles is still null.
        	loadTiles();
            
            if (stateTimer > 20)
            {
                state = STATE_TITLE;
                stateTimer = 0;
            }
        }
        else if (state == STATE_PLAY)
        {
            // Only advances during play, so the cursor animation pauses on every other screen.
            animFrame = (animFrame+1)%6;
        }
        
        repaint();
        serviceRepaints();
        System.gc();
    }
    
    /**
     * Resets per-game state and builds a fresh Board; the cursor starts at the centre cell, (4,4)
     * on the 9x9 grid.
     */
    private void startLevel()
    {
        cursorCol = columns/2;
        cursorRow = rows/2;
        score = 0;
        gameOver = false;
        board = new Board(columns, rows);
        hintShown = false;
    }
    
    /*
     * (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     * 捕获键盘事件
     */
    public final void keyPressed(int keyCode)
    {
    	// Falls back to the game action of a fixed key code when getGameAction throws, so the
    	// switch below always gets some action value.
    	int action = 0;
    	try
    	{
    		action = this.getGameAction(keyCode);
    	}
    	// 如果是左键或者右键，捕获异常
    	catch(Exception e) 
    	{
    		System.out.println("In Samsung mobile phone, pressed left or right softkey, then throw a exception.");
    		action = this.getGameAction(-5);
    	}
        switch(state)
        {
            case STATE_TITLE:
            	// With a game in progress (noGameStarted 0), the menu opens on the resume entry.
            	// Otherwise it opens on item 1 with resume hidden.
            	if (keyCode == KEY_SOFT_LEFT || action == Canvas.FIRE)
            	{
            		// Recording TITLE here is what makes the resume entry check noGameStarted
            		// before returning.
            		previousState = state;
            		state = STATE_MENU;
            		if (noGameStarted == 0)
            		{
            			resumeVisible = true;
            			menuIndex = 0;
            		}
            		else
            		{
            			resumeVisible = false;
            			menuIndex = 1;
            		}
            	}
            	else
            	{
            		// Other keys on the title screen act as menu keys
            		handleMenuKey(keyCode);
            	}
            	break;
            case STATE_PLAY:
                handleBoardKey(keyCode);
                break;
                
            case STATE_STATS:
                // Left soft key or FIRE returns to the menu and leaves resumeVisible and menuIndex
                // as they were; the right soft key, labelled Continue, starts a new game directly.
                if (keyCode == KEY_SOFT_LEFT || action == Canvas.FIRE)
                {
                    previousState = state;
                    state = STATE_MENU;
                }
                else if (keyCode == KEY_SOFT_RIGHT)
                {
                    startLevel();
                    state = STATE_PLAY;
                    noGameStarted = 0;
                }
                break;
                
            case STATE_MENU:
                handleMenuKey(keyCode);
                break;
            case STATE_OPTIONS:
                // Left soft key or FIRE flips the sound flag, which the FIRE branch of
                // handleBoardKey reads before playing a tone; the right soft key goes back to the
                // menu.
                if (keyCode == KEY_SOFT_LEFT || action == Canvas.FIRE)
                {
                    if (soundOn)
                    {
                        soundOn = false;
                    }
                    else
                    {
                        soundOn = true;
                    }
                }
                else if (keyCode == KEY_SOFT_RIGHT)
                {
                    state = STATE_MENU;
                }
                break;
                
            case STATE_ABOUT:
                if (keyCode == KEY_SOFT_RIGHT)
                {
                    state = STATE_MENU;
                }
                break;
        }    
    }
    
    /**
     * Moves the cursor, marks or clears groups, and pauses to the menu. Once gameOver is set, only
     * the pause key works, until drawGame switches to the stats screen.
     */
    private void handleBoardKey(int keyCode)
    {
        // Fire make a move.  Number keys move cursor
        int action = gameAction(keyCode);
        
        // Pausing keeps the board and score, and selects the resume entry so that FIRE in the menu
        // returns straight to PLAY.
        if (keyCode == KEY_SOFT_LEFT)        // Pause and open the menu, with resume available
        {
        	resumeVisible = true;
            previousState = state;
            menuIndex = 0;
            state = STATE_MENU;
        }
        else if (!gameOver)
        {
            switch(action)
            {
                case Canvas.UP:
                    // UP moves only onto a non-empty cell; on row 0, above stays 0 and the cursor
                    // stays where it is.
                    int above = cursorRow;  
                    if (above > 0)
                    {
                        above--;
                    }
                    if (!board.getCell(cursorCol, above).isEmpty())
                    {
                        cursorRow = above;
                    }
                    // After each move, if the cell now under the cursor is not marked, the hint is
                    // hidden and board.resetAll runs; moving within the marked cells keeps the
                    // hint on screen.
                    if(!board.getCell(cursorCol,cursorRow).marked)
                    {
                        hideHint();
                        return;
                    }
                    break;
                case Canvas.DOWN:
                    // Stops at the last row, rows-1.
                    if (cursorRow < rows-1)
                    {
                        cursorRow++;
                    }
                    if(!board.getCell(cursorCol,cursorRow).marked)
                    {
                        hideHint();
                        return;
                    }
                    break;
                
                case Canvas.LEFT:
                    // Skips over empty cells to the nearest non-empty cell on the left in the same
                    // row; if there is none, the cursor column does not change.
                    int col = cursorCol-1;
                    while (col >= 0)        // Keep looping back till we find a non-empty slot, or hit edge of grid
                    {
                        if (!board.getCell(col, cursorRow).isEmpty())
                        {
                            cursorCol = col;
                            break;
                        }
                        col--;
                    }
                    if(!board.getCell(cursorCol,cursorRow).marked)
                    {
                        hideHint();
                        return;
                    }
                    break;
                case Canvas.RIGHT:
                    col = cursorCol+1;
                    while (col < columns)        // Keep looping till we find a nonempty or hit the edge of the grid
                    {
                        if (!board.getCell(col, cursorRow).isEmpty())
                        {
                            cursorCol = col;
                            break;
                        }
                        col++;
                    }
                    if(!board.getCell(cursorCol,cursorRow).marked)
                    {
                        hideHint();
                        return;
                    }
                    break;
                // The first FIRE on an unmarked cell calls clickCell, and a FIRE on a marked cell
                // clears its group and scores it.
                case Canvas.FIRE:
                    // Fire means remove groups -- you press it when in a marked group
                    if(!board.getCell(cursorCol,cursorRow).marked)
                    {
                        lastRemoved = board.clickCell(cursorCol, cursorRow);
                        // The bonus grows with the square of the count: 5 gives 5*4 = 20, while 1
                        // or 0 gives 0, so no hint is shown and the move ends.
                        lastBonus = lastRemoved*(lastRemoved-1);
                        if (lastBonus > 0)
                        {
                            hintShown = true;
                            return;
                        }
                        break;
                    }
                    // A clickable cell
                    hideHint();
                    // The same formula scores the clear as the hint showed, so clearing 5 adds 20;
                    // the tone plays only when sound is on in Options.
                    lastRemoved = board.clearGroup(cursorCol, cursorRow, true);
                    score += lastRemoved*(lastRemoved-1);
                    if (soundOn)
                    {
                        sound.playTone(1);
                    }
                    
                    // Reset the cursor to a non-empty cell
                    boolean found = false;
                    // Searches from the cursor column leftwards, and in each column from the
                    // cursor row down to the bottom. For example, from (4,6) it checks column 4
                    // rows 6 to 8, then column 3, and so on; if every checked cell is empty, the
                    // cursor stays put.
                    for (int i=cursorCol; i>=0; i--)
                    {
                        for (int j=cursorRow; j<rows; j++)
                        {
                            if (!board.getCell(i, j).isEmpty())
                            {
                                cursorCol = i;
                                cursorRow = j;
                                found = true;
                                break;
                            }
                        }
                        if (found)
                            break;
                    }
                        
                    // If no groups are left, then the game is over
                    if (!board.hasMatches)
                    {
                        // Only flags the end; drawGame reads the flag on the next paint, records
                        // the game and moves to the stats screen.
                        gameOver = true;
                        return;
                    }
                    break;
            }
        } 
    }
    
    /**
     * Both parts are needed together: the hint bubble follows hintShown, and the board reset runs
     * alongside it.
     */
    private void hideHint()
    {
        hintShown = false;
        board.resetAll();
    }
    
    /**
     * getGameAction, or 0 where it throws, as it does for soft keys on some handsets. The board and
     * menu keys match soft keys by keyCode.
     */
    private int gameAction(int keyCode)
    {
        try
        {
            return getGameAction(keyCode);
        }
        catch (Exception e)
        {
            return 0;
        }
    }
    
    /*
     * 菜单模式时按下一个键
     */
    
    private void handleMenuKey(int keyCode)
    {
    	// Shared by the menu and by the title screen for keys other than left soft or FIRE. FIRE
    	// or the left soft key acts on menuIndex, the right soft key exits, and UP/2 or DOWN/8
    	// move the highlight.
    	int action = gameAction(keyCode);
    	if (keyCode == KEY_SOFT_LEFT || action == Canvas.FIRE)
        {
    		switch(menuIndex)
        	{
        		case 0:
						// Returns to previousState, except that nothing happens when that is the
						// title and noGameStarted is 0.
						if (previousState != STATE_TITLE || noGameStarted != 0)
							state = previousState;
						break;
        		case 1:
        			startLevel();
        			state = STATE_PLAY;
        			noGameStarted = 0;
        			break;
        		case 2:
        			state = STATE_STATS;
        			break;
        		case 3:
        			state = STATE_OPTIONS;
        			break;
        		case 4:
        			state = STATE_ABOUT;
        			break;
        	}
        }
    	else if (keyCode == KEY_SOFT_RIGHT)
    	{
    		// board is dropped and the MIDlet is destroyed straight away; nothing is saved here,
    		// because statistics are written only when a game ends.
    		state = STATE_EXIT;
        	board = null; 
        	midlet.destroyApp(true);
    	}
    	
    	// up
    	else if (keyCode == KEY_NUM2 || action == Canvas.UP)
    	{
    		// The top limit is 0 when the resume entry is shown and 1 otherwise, so the highlight
    		// can never rest on a hidden row.
    		if(resumeVisible)
    		{
    			if (menuIndex > 0)
                	menuIndex--;  
    		}
    		else
    		{
    			if (menuIndex > 1)
                	menuIndex--;    
    		}
    		
  
    	}
    	
    	else if (keyCode == KEY_NUM8 || action == Canvas.DOWN)	// down
        {
    		// The cap of 4 matches the highest case in the selection switch above; adding a menu
    		// item means changing both.
    		if (menuIndex < 4)
               menuIndex++;
        }
    }
    
    /**
     * Loads the tile images once and derives the tile size and centring offsets from them.
     */
    private void loadTiles()
    {
        if (tiles == null)
        {	
        	try 
            {
        		// The array is assigned before any image loads, so if a load throws, tiles is no
        		// longer null and later ticks do not retry; the remaining entries stay null.
        		tiles = new Image[20];
        		tiles[0] = Image.createImage("/red.png");
        		tiles[1] = Image.createImage("/yellow.png");
        		tiles[2] = Image.createImage("/green.png");
        		tiles[3] = Image.createImage("/pink.png");
        		tiles[4] = Image.createImage("/blue.png");
        		tiles[5] = Image.createImage("/red2.png");
			    tiles[6] = Image.createImage("/yellow2.png");
			    tiles[7] = Image.createImage("/green2.png");
			    tiles[8] = Image.createImage("/pink2.png");
			    tiles[9] = Image.createImage("/blue2.png");
			    tiles[10] = Image.createImage("/red3.png");
			    tiles[11] = Image.createImage("/yellow3.png");
			    tiles[12] = Image.createImage("/green3.png");
			    tiles[13] = Image.createImage("/pink3.png");
			    tiles[14] = Image.createImage("/blue3.png");
			    tiles[15] = Image.createImage("/red4.png");
			    tiles[16] = Image.createImage("/yellow4.png");
			    tiles[17] = Image.createImage("/green4.png");
			    tiles[18] = Image.createImage("/pink4.png");
			    tiles[19] = Image.createImage("/blue4.png");
			} 
            catch (Exception ex) 
            {
				ex.printStackTrace();
			} 
        
        
            // Every tile image is treated as the same size as tiles[2]. For example, a 24-pixel
            // tile in a 26-pixel cell gives an offset of (26-24)/2 = 1.
            tileWidth = tiles[2].getWidth();        
            tileHeight = tiles[2].getHeight();      // All the same size
            tileOffsetX = (cellWidth-tileWidth)/2;
            tileOffsetY = (cellHeight-tileHeight)/2;
        }
    }
    
    /*
     * Game Renderer
     */
    public final void paint(Graphics g)
    {
    	
        // Only repaints; STATE_EXIT has no case, so nothing is drawn for it.
        switch(state)
        {
            case STATE_SPLASH:
                drawSplash(g);
                break;
            case STATE_TITLE:
                drawTitle(g);
                break;
                
            case STATE_PLAY:
                drawGame(g);
                break;
                
            case STATE_MENU:
                drawMenu(g);
                break;
            case STATE_STATS:
                drawScores(g);
                break;
            case STATE_OPTIONS:
                drawOptions(g);
                break;
                
            case STATE_ABOUT:
                drawAbout(g);
                break;
        }
    }
    
    /**
     * Draws the board screen, then handles a pending game over; it runs on a repaint, after
     * handleBoardKey has set gameOver.
     */
    private void drawGame(Graphics g)
    {
        try
        {
            g.setColor(0xd4d0c8);
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            // Blue gradient bands at the top and bottom edges
            for (int k=0; k<TextRenderer.lineHeight()*3/2; k++)
            {
                // The blue component rises from 40 towards 255 across the band. With a line height
                // of 12, the band is 18 lines and k=17 gives 40+215*17/18 = 243; each line is
                // drawn at the top and mirrored at the bottom.
                g.setColor(0, 0, 40+(255-40)*k/(TextRenderer.lineHeight()*3/2));    
                g.drawLine(0, k, screenWidth, k);
                g.drawLine(0, screenHeight-k, screenWidth, screenHeight-k);
            }
            
            font.setHighlight(1);
            font.draw(g, "Jaw Breaker", 6, 6);
            
            for (int y=0; y<rows; y++)
            {
                for (int x=0; x<columns; x++)
                {
                	// Kind 0 is empty and draws nothing; kind n uses tiles[n-1] from the plain
                	// set.
                	int kind = board.getCell(x, y).kind;
                    if (kind > 0)
                    {
                        g.drawImage(tiles[kind-1], gridX+x*cellWidth+tileOffsetX, gridY+y*cellHeight+tileOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (board.getCell(x, y).marked)
                    {	
                        // Marked cells get a black outline only on the sides where the neighbour
                        // is unmarked or where the grid ends, so a marked group is drawn as one
                        // outlined shape.
                        g.setColor(0x000000);
                        
                        // Figure out which edges to draw
                        if (y>0 && board.getCell(x, y-1).marked == false || y==0)
                            g.drawLine(gridX+x*cellWidth-1, gridY+y*cellHeight, gridX+x*cellWidth+cellWidth-1, gridY+y*cellHeight);
                        if (y+1<rows && board.getCell(x, y+1).marked == false || y==rows-1)
                            g.drawLine(gridX+x*cellWidth-1, gridY+y*cellHeight+cellHeight-1, gridX+x*cellWidth+cellWidth-1, gridY+y*cellHeight+cellHeight-1);
                        if (x>0 && board.getCell(x-1, y).marked == false || x==0)
                            g.drawLine(gridX+x*cellWidth-1, gridY+y*cellHeight, gridX+x*cellWidth-1, gridY+y*cellHeight+cellHeight-1);
                        if (x+1<columns && board.getCell(x+1, y).marked == false || x==columns-1)
                            g.drawLine(gridX+x*cellWidth+cellWidth-1, gridY+y*cellHeight, gridX+x*cellWidth+cellWidth-1, gridY+y*cellHeight+cellHeight-1);
                    }
                }
            }
            drawCursor(g);
            drawHint(g);
            font.setHighlight(0);
            drawSoftKeys(g, "Menu", "Score "+Integer.toString(score)+" ");
        
            if (gameOver)
            {
                // Cleared first, so the statistics below are counted and saved only once per game.
                gameOver = false;
                if (bestScore < score)
                    bestScore = score;      // There is a new high score
                totalScore += score;
                gamesPlayed++;
                // Integer division: a total of 501 over 4 games gives an average of 125.
                average = totalScore/gamesPlayed;
                                
                // Save all values
                storage.updateRecord(bestScore+"", 1);
                storage.updateRecord(totalScore+"", 2);
                storage.updateRecord(gamesPlayed+"", 3);
                storage.updateRecord(average+"", 4);
                state = STATE_STATS;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws the bonus number in a round bubble placed next to the marked cells, trying four
     * corners in turn.
     */
    private void drawHint(Graphics g)
    {
        if (hintShown)
        {
            int hintX = 0, hintY = 0;
            String hintText = Integer.toString(lastBonus);
            font.setHighlight(0);
            int height = font.getHeight();
            int textWidth = font.getWidth(hintText);
            // The bubble is square with padding on each side; for example, text 14 pixels wide
            // gives 14+2*6 = 26.
            int hintSize = textWidth+padding*2;
            boolean found = false;
           
            // First try: scanning rows top-down and columns left to right, place the bubble above
            // and to the left of the first marked cell where it stays inside the top and left
            // screen edges. For example, with gridX 3 and cellWidth 26, column 0 gives 3-26 < 0
            // and is skipped, while column 1 gives 29-26 = 3.
            for (int y=0; y<rows; y++)
            {
                int x;
                for (x=0; x<columns; x++)
                {
                    if (board.getCell(x, y).marked && x*cellWidth+gridX-hintSize > 0 && y*cellHeight+gridY-hintSize >0 )
                    {
                        found = true;
                        break;
                    }
                }
                if (found)
                {
                    hintX = x*cellWidth+gridX-hintSize;
                    hintY = y*cellHeight+gridY-hintSize;
                    break;
                }
            }
            if (!found)
            {
                // Second try: above and to the right, scanning columns from the right, while the
                // right edge still fits within screenWidth.
                for (int y=0; y<rows; y++)
                {
                    int x;
                    for (x=columns-1; x>=0; x--)
                    {
                        if (board.getCell(x, y).marked && x*cellWidth+gridX+hintSize<screenWidth && y*cellHeight+gridY-hintSize >0) 
                        {
                            found = true;
                            break;
                        }
                    }
                    if (found)
                    {
                        hintX = (x+1)*cellWidth+gridX;
                        hintY = y*cellHeight+gridY-hintSize;
                        break;
                    }
                }
            }
            if (!found)
            {
                // Third try: below and to the left, scanning rows from the bottom up.
                for (int y=rows-1; y>=0; y--)
                {
                    int x;
                    for (x=0; x<columns; x++)
                    {
                        if (board.getCell(x, y).marked && x*cellWidth+gridX-hintSize > 0 && y*cellHeight+gridY+hintSize <screenHeight) 
                        {
                            found = true;
                            break;
                        }
                    }
                    if (found)
                    {
                        hintX = x*cellWidth+gridX-hintSize;
                        hintY = (y+1)*cellHeight+gridY;
                        break;
                    }
                }
            }
            if (!found)
            {
                // Fourth try: below and to the right, again scanning rows from the bottom up and
                // columns from the right.
                for (int y=rows-1; y>=0; y--)
                {
                    int x;
                    for (x=columns-1; x>=0; x--)
                    {
                        if (board.getCell(x, y).marked && x*cellWidth+gridX+hintSize < screenWidth && y*cellHeight+gridY+hintSize <screenHeight) 
                        {
                            found = true;
                            break;
                        }
                    }
                    if (found)
                    {
                        hintX = (x+1)*cellWidth+gridX;
                        hintY = (y+1)*cellHeight+gridY;
                        break;
                    }
                }
            }
            
            if (!found)
            {
                // When no corner fits, the bubble goes to the screen's top-left corner.
                hintX = 0; hintY = 0;
            }
            g.setColor(0x000000);
            // A black disc with a slightly smaller coloured disc drawn over it leaves a one-pixel
            // dark rim on the right and bottom.
            g.fillArc(hintX, hintY, hintSize, hintSize, 0, 360);
            g.setColor(0x7373cd);
            g.fillArc(hintX, hintY, hintSize-1, hintSize-1, 0, 360);
            // The text starts after the left padding and is centred vertically in the disc: with a
            // 26-pixel disc and 12-pixel text, it sits 7 pixels down.
            font.draw(g, hintText, hintX+padding, hintY+(hintSize-height)/2);
        }
    }
    
    /**
     * Draws the cursor cell with an animated version of its tile, on top of the plain tile that
     * drawGame has already drawn.
     */
    private void drawCursor(Graphics g)
    {
        int cx = gridX+cursorCol*cellWidth+tileOffsetX;     // Where to draw it
        int cy = gridY+cursorRow*cellHeight+tileOffsetY;
        
        // Grey marks the cursor when it sits on an empty cell; otherwise the fill matches the
        // board's background colour, so the plain tile underneath is covered.
        if (board.getCell(cursorCol, cursorRow).isEmpty())
        {
            g.setColor(0x888888);
        }
        else
        {
            g.setColor(0xd4d0c8);
        }
        g.fillRect(cx, cy, tileWidth, tileHeight);

        int kind = board.getCell(cursorCol, cursorRow).kind;
        if (kind > 0)        // kind == tile number to draw
        {
        	// Frames 0 to 5 pick tile sets 1, 2, 3, 2, 1, 0, so the tile pulses and returns to
        	// plain. One frame lasts one 40 ms tick, so a cycle takes 240 ms. kind must be 1 to 5
        	// for index 15+kind-1 to stay inside the 20 images.
        	if(animFrame < 1){
        		g.drawImage(tiles[5+kind-1], cx, cy, Graphics.TOP | Graphics.LEFT);
        	}else if(animFrame < 2){
        		g.drawImage(tiles[10+kind-1], cx, cy, Graphics.TOP | Graphics.LEFT);
        	}else if(animFrame < 3){
        		g.drawImage(tiles[15+kind-1], cx, cy, Graphics.TOP | Graphics.LEFT);
        	}else if(animFrame < 4){
        		g.drawImage(tiles[10+kind-1], cx, cy, Graphics.TOP | Graphics.LEFT);
        	}else if(animFrame < 5){
        		g.drawImage(tiles[5+kind-1], cx, cy, Graphics.TOP | Graphics.LEFT);
        	}else{
        		g.drawImage(tiles[kind-1], cx, cy, Graphics.TOP | Graphics.LEFT);
        	}
        }
    }
    
    /**
     * Draws the main menu, highlighting the row at menuIndex.
     */
    private void drawMenu(Graphics g)
    {        
        drawBackground(g);
        g.drawImage(titleTextImage, screenWidth>>1, titleY, Graphics.HCENTER | Graphics.VCENTER);
        // The resume entry is drawn only while resumeVisible, which matches the limits
        // handleMenuKey puts on menuIndex.
        if(resumeVisible)
        {
        	if (menuIndex == 0)
            	font.setHighlight(1);
        	else
        		font.setHighlight(0);
        	font.draw(g, GameStrings.menuItems[0], menuX, menuY);
        }
        for (int i=1; i<GameStrings.menuItems.length; i++)
        {
            if (menuIndex == i)
                font.setHighlight(1);
            else
                font.setHighlight(0);
            // Row i sits at menuY + i*lineHeight even when resume is hidden, so the other items
            // keep their positions and row 0 is simply left blank.
            font.draw(g, GameStrings.menuItems[i], menuX, menuY+i*TextRenderer.lineHeight());
        }
        font.setHighlight(0);
        drawSoftKeys(g, "Select", "Exit");
    }    
    
    /**
     * Draws the five statistics, with each value just after its label.
     */
    private void drawScores(Graphics g)
    {        
        drawNoiseBackground(g);
        font.setHighlight(1);
        int textTopYOffset = 32;
        font.draw(g, "Score ", 48, textTopYOffset);
    
        font.setHighlight(0);
        textTopYOffset = 64;
        for (int i=0; i<GameStrings.statLabels.length; i++)
        {
            font.draw(g, GameStrings.statLabels[i], 48, textTopYOffset+i*(font.getHeight()+2));
        }
        
        // Each value is drawn 2 pixels after its label's width, on the label's row; the values
        // must follow statLabels order: score, best, total, average, games played.
        font.draw(g, Integer.toString(score), 48+2+font.getWidth(GameStrings.statLabels[0]), textTopYOffset);
        textTopYOffset += font.getHeight()+2;
        
        font.draw(g, Integer.toString(bestScore), 48+2+font.getWidth(GameStrings.statLabels[1]), textTopYOffset);
        textTopYOffset += font.getHeight()+2;
        
        font.draw(g, Integer.toString(totalScore), 48+2+font.getWidth(GameStrings.statLabels[2]), textTopYOffset);
        textTopYOffset += font.getHeight()+2;
        
        font.draw(g, Integer.toString(average), 48+2+font.getWidth(GameStrings.statLabels[3]), textTopYOffset);
        textTopYOffset += font.getHeight()+2;
        
        font.draw(g, Integer.toString(gamesPlayed), 48+2+font.getWidth(GameStrings.statLabels[4]),textTopYOffset);
        
        drawSoftKeys(g, "Menu", "Continue");
    }
    
    /**
     * Draws the Options screen, showing the current sound setting that keyPressed flips.
     */
    private void drawOptions(Graphics g)
    {        
        drawNoiseBackground(g);
        font.setHighlight(1);
        font.draw(g, GameStrings.menuItems[3], 48, 32);
        font.setHighlight(0);
        if (soundOn)
        {
            font.draw(g, "Sound: On", 48, 64);
        }
        else
        {
            font.draw(g, "Sound: Off", 48, 64);
        }
        
        drawSoftKeys(g, "Change", "Back");
    }
    
    /**
     * Passing null for the left soft key leaves that label out, matching the About handler, which
     * reacts only to the right soft key.
     */
    private void drawAbout(Graphics g)
    {        
        drawNoiseBackground(g);
        font.setHighlight(1);
        font.draw(g, GameStrings.menuItems[4], 48, 32);
        font.setHighlight(0);
        for (int i=0; i< GameStrings.aboutLines.length; i++)
        {
            font.draw(g, GameStrings.aboutLines[i], 48, 64+ i*(font.getHeight()+2));
        }
        drawSoftKeys(g, null, "Back");
    }
    
    /**
     * Draws the logo centred on black for the splash screen.
     */
    private void drawSplash(Graphics g)
    {        
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage, screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
    }
    

    private void drawTitle(Graphics g)
    {        
        drawBackground(g);
        g.drawImage(titleTextImage, screenWidth>>1, titleY, Graphics.HCENTER | Graphics.VCENTER);
        // The game image is centred the title-text height plus 80 pixels below the title text's
        // centre.
        g.drawImage(titleImage, screenWidth>>1, titleY+titleTextImage.getHeight()+80, Graphics.HCENTER | Graphics.VCENTER);
        drawSoftKeys(g, "Menu", null);
    }
    
    /**
     * The left label is drawn 2 pixels from the left edge and the right label right-aligned with a
     * 2-pixel margin, both on the bottom text line; a null label is skipped.
     */
    private void drawSoftKeys(Graphics g, String left, String right)
    {
        if (left != null)
        {
            font.draw(g, left, 2, screenHeight - font.getHeight());
        }
        if (right != null)
        {
            font.draw(g, right, screenWidth - font.getWidth(right) - 2, screenHeight - font.getHeight());
        }
    }
 
    /**
     * Pixels on each side of the hint text inside its bubble.
     */
    public int     padding = 6;    // Space for fonts
    
    /**
     * Draws the title and menu background; the squares are chosen from random again on every
     * paint, so the pattern changes each frame there.
     */
    private void drawBackground(Graphics g)
    {
        g.setClip(0,0,screenWidth,screenHeight);
        
        for (int k=0; k<screenHeight; k++)
        {                                                   // Y height of gradient, 0 to n-1
            // Runs from blue 40 at the top to 40+215*319/320 = 254 on the last line.
            g.setColor(0, 0, 40+(255-40)*k/screenHeight);    // Blue gradient
            g.drawLine(0, k, screenWidth, k);
        }
        
        // Noise
        int size = screenHeight/11;
        // size is 320/11 = 29, giving 12 rows by 9 columns of squares, each drawn 1 pixel inside
        // its 29-pixel cell; the last row and column run past the screen and are clipped.
        for (int j=0; j<=screenHeight/size; j++)
        {
            for (int k=0; k<=screenWidth/size; k++)
            {
                g.setColor(0, j*5, 204+j*4);
                // nextInt(29) gives 0 to 28, and only 15 to 28 exceed 14, so each square is filled
                // with a chance of 14 in 29.
                if (Math.abs(random.nextInt(size)) > size/2)
                {
                    g.fillRect(k*size+1, j*size+1, size-1, size-1);
                }
            }
        }
    }
    
    private int[][] noise;
    /**
     * Sized to match the grid of squares in drawNoiseBackground: 12 by 9 for a 240x320 screen.
     */
    private void initNoise()
    {
        int size = screenHeight/11;
        noise = new int[screenHeight/size+1][screenWidth/size+1];
        
        for (int j=0; j<=screenHeight/size; j++)
        {
            for (int k=0; k<=screenWidth/size; k++)
            {
                noise[j][k] = random.nextInt(size);
            }
        }
    }
    
    /**
     * Used by the stats, options and about screens; same look as drawBackground, but the pattern
     * is read from the noise table, so it stays fixed between frames.
     */
    private void drawNoiseBackground(Graphics g)
    {
        g.setClip(0,0,screenWidth,screenHeight);
        
        for (int k=0; k<screenHeight; k++)
        {                                                   // Y height of gradient, 0 to n-1
            g.setColor(0, 0, 40+(255-40)*k/screenHeight);    // Blue gradient
            g.drawLine(0, k, screenWidth, k);
        }
        
        // Noise
        int size = screenHeight/11;
        for (int j=0; j<=screenHeight/size; j++)
        {
            for (int k=0; k<=screenWidth/size; k++)
            {
                g.setColor(0, j*5, 204+j*4);
                // Uses the values chosen once in initNoise, with the same over-half test as
                // drawBackground.
                if (Math.abs(noise[j][k]) > size/2)
                {
                    g.fillRect(k*size+1, j*size+1, size-1, size-1);
                }
            }
        }
    }
}
