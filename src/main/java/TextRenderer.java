import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text with the device's small system font. Plain text is white and highlighted
 * text yellow and bold, each over a one-pixel black shadow so it reads on the blue screens and the
 * bonus disc. The layout counts on a 12-pixel font height and a 14-pixel line.
 */
public final class TextRenderer
{
    private static final int HEIGHT = 12;
    
    private final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final Font highlightFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private int highlight = 0;     // 0 plain, 1 highlighted; stays set until changed
    
    public static int lineHeight()
    {
        return HEIGHT+2;
    }
    
    public int getHeight()
    {
        return HEIGHT;
    }
    
    public void setHighlight(int highlight)
    {
        this.highlight = highlight;
    }
    
    private Font currentFont()
    {
        return highlight == 0 ? plainFont : highlightFont;
    }
    
    public int getWidth(String text)
    {
        return currentFont().stringWidth(text);
    }
    
    // x, y is the top-left corner of the text
    public void draw(Graphics g, String text, int x, int y)
    {
        g.setFont(currentFont());
        g.setColor(0x000000);
        g.drawString(text, x+1, y+1, Graphics.TOP | Graphics.LEFT);
        g.setColor(highlight == 0 ? 0xffffff : 0xffff00);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
