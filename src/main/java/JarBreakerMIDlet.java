import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JarBreakerMIDlet extends MIDlet  
{
    // Application data
    public Display  display = null;
    public GameCanvas   canvas = null;
    
    private Timer       timer = null;
    private FrameTask   frameTask = null;
    
    // Initialize the application
    public JarBreakerMIDlet() 
    {    
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);   
    }
    
    // startApp starts a new timer on resume
    public void pauseApp()
    {
        timer.cancel();
    }
    
    /**
     * Also called directly by the canvas when the menu's right soft key is pressed. The display is
     * cleared before notifyDestroyed ends the MIDlet.
     */
    public void destroyApp(boolean unconditional)
    {
        display.setCurrent(null);
    	notifyDestroyed();
    }
    
    public void startApp() 
    {
        timer = new Timer();
        frameTask = new FrameTask(canvas);
        timer.schedule(frameTask, 100, 40);      // First run after 100 ms, then every 40 ms
        display.setCurrent(canvas);
    }
}
