/*
 * Plays short feedback tones through the media Manager, but only on devices that list the
 * tone-sequence content type, which the constructor checks once. playTone chooses one of two
 * stored pairs by index 0 or 1 and passes them to Manager.playTone as note and duration in
 * milliseconds, at volume 90; any other index plays nothing, and a MediaException is only printed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public final class SoundPlayer 
{
	private boolean      toneSupported = false;
    
    public short[][] clickTone = {{44, 62}};
    public short[][] moveTone = {{68, 125}};
    
    // Constructor to determine supported sound/media features of this device
    public SoundPlayer()
    {   
        String[] types = Manager.getSupportedContentTypes(null);
            for (int i = 0; i < types.length; i++) {
                if (types[i].equalsIgnoreCase("audio/x-tone-seq"))
                    toneSupported=true;
        }
    }
    
    // Play a sound
    public final void playTone(int tone)
    {
        if (this.toneSupported) 
        {
                try 
                {
                    if (tone==0)
                    {
                        Manager.playTone(clickTone[0][0], clickTone[0][1], 90);
                    }
                    else if (tone==1)
                    {
                        Manager.playTone(moveTone[0][0], moveTone[0][1], 90);                    
                    }
                } catch (MediaException e) 
                {
                    System.out.println("can't play tone");
                }
        }
    }
}
