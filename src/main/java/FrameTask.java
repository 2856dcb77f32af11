import java.util.TimerTask;

public final class FrameTask extends TimerTask
{
    private GameCanvas    canvas = null;   // Paint on this canvas when an event fires
    
    // Constructor
    public FrameTask(GameCanvas canvas)
    {
    	this.canvas = canvas;
        
    }
    
    // FrameTask requests GameCanvas to refresh the screen
    public final void run()
    {
    	// Runs on the Timer thread. tick already repaints and waits for the paint, so this queues
    	// one more paint of the same frame.
    	canvas.tick();
        canvas.repaint();
    }
}
