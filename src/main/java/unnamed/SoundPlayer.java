/*
 * Plays short sounds through MMAPI, with one player slot per entry in ShapeTables.soundAssets. At
 * most one slot is prepared at a time (anyPrepared) and at most one plays at a time
 * (playingIndex). Callers release, prepare, then play, as RaceGame does. The listener callback
 * clears playingIndex when playback ends or stops, which lets the next playSound start. enabled
 * gates only playSound, while preparing and releasing still work when sound is off.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
    implements PlayerListener
{

    /**
     * Indexed by ShapeTables.mimeIndices to give each sound's content type.
     */
    private static final String mimeTypes[] = {
        "audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi", "audio/x-wav"
    };
    private ResourceLoader2 loader;
    private boolean enabled;
    private int volume;
    private Player players[];
    private int playingIndex;
    private boolean anyPrepared;

	public SoundPlayer(ResourceLoader2 loader)
	{
        this.loader = loader;
        enabled = false;
        volume = 100;
        players = new Player[ShapeTables.soundAssets.length];
        playingIndex = -1;
        anyPrepared = false;
	}

	public final synchronized void playerUpdate(Player player, String event, Object eventData)
	{
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("stoppedAtTime"))
        {
            playingIndex = -1;
        }
	}

	/** Prepares the player of a sound at the given volume level; ids out of range do nothing. */
	public final boolean prepareSound(int index, int level)
	{
        // The level is kept even when no player is created, and the next playSound applies it.
        volume = level;
        // Skipping returns true. Once any player is prepared, further prepares do nothing until
        // releaseAll, and only a creation failure returns false.
        if (index < 0 || index >= players.length || players[index] != null || anyPrepared)
        {
            return true;
        }
        try
        {
            InputStream stream = loader.openStream(ShapeTables.soundAssets[index]);
            players[index] = Manager.createPlayer(stream, mimeTypes[ShapeTables.mimeIndices[index]]);
            players[index].addPlayerListener(this);
            players[index].prefetch();
            players[index].realize();
            GameCanvasView.sleepMillis(0);
        }
        catch (Exception exception)
        {
            players[index] = null;
            return false;
        }
        anyPrepared = true;
        return true;
	}

	/** Releases every player. */
	public final void releaseAll()
	{
        // Each player is stopped, deallocated, detached from this listener and closed, freeing its
        // slot for prepareSound.
        for (int index = 0; index < players.length; index++)
        {
            if (players[index] != null)
            {
                stopPlayer(index);
                players[index].deallocate();
                players[index].removePlayerListener(this);
                players[index].close();
                players[index] = null;
            }
        }
        anyPrepared = false;
        GameCanvasView.sleepMillis(0);
	}

	public final synchronized void playSound(int index)
	{
        // A new sound never interrupts one already playing.
        if (!enabled || index < 0 || index >= players.length || players[index] == null || playingIndex != -1)
        {
            return;
        }
        try
        {
            playingIndex = index;
            VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl)((Controllable)players[index]).getControl("VolumeControl")) != null)
            {
                volumeControl.setLevel(volume);
            }
            players[index].start();
        }
        catch (Throwable exception)
        {
            // A failed start frees the playing slot again.
            playingIndex = -1;
        }
	}

	private synchronized void stopPlayer(int index)
	{
        try
        {
            players[index].stop();
        }
        catch (Throwable throwable) { }
        if (index == playingIndex)
        {
            playingIndex = -1;
        }
	}

	/** The per-frame tick: nothing runs on its own between frames yet. */
	public final void tick(int elapsed)
	{
	}

	public final synchronized void pause()
	{
        stopAll();
	}

	public final synchronized void stopAll()
	{
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
            {
                stopPlayer(i);
            }
        }
        playingIndex = -1;
	}

	public final void setEnabled(boolean enabled)
	{
        if (!enabled)
        {
            // Disabling stops playback first, so nothing keeps sounding after sound is turned off.
            stopAll();
        }
        this.enabled = enabled;
	}

}
