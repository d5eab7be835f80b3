/*
 * Manages one MMAPI Player per entry of SoundTable.resourceIds, loading each from the loader's
 * resources with the MIME type chosen through SoundTable.mimeIndices. Callers load a sound with
 * prepare, then start it once with playIndex or choose it with select so that each tick restarts
 * it whenever it is not running, which repeats the selected sound. Through prepare at most one
 * player is loaded at a time, because anyPrepared blocks further loads until release clears it.
 * playingIndex marks the one sound allowed to play and is cleared by stopPlayer or by the player's
 * own end and stop events in playerUpdate.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer
    implements PlayerListener

{

    /**
     * Indexed by SoundTable.mimeIndices, so its order must match those indices.
     */
    private static final String mimeTypes[] = {
        "audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi", "audio/x-wav"
    };
    private ScalingImageLoader loader;
    private boolean enabled;
    /**
     * Counted down by tick in the units of its ms argument; while above zero playIndex starts
     * nothing.
     */
    private int fadeRemaining;
    private int volume;
    /**
     * One slot per sound; null means not loaded.
     */
    private Player players[];
    /**
     * Sound started by playIndex, or -1; while set, playIndex refuses to start any other sound.
     */
    private int playingIndex;
    /**
     * Sound that was playing when pause ran; resume reloads it but does not start it.
     */
    private int resumeIndex;
    private boolean anyPrepared;
    /**
     * Sound that tick keeps restarting, or -1.
     */
    private int selectedIndex;
    private int pausedIndex;

	public AudioPlayer(ScalingImageLoader loader)
	{
        int count = SoundTable.resourceIds.length;
        this.loader = loader;
        enabled = false;
        fadeRemaining = 0;
        volume = 100;
        players = new Player[count];
        playingIndex = -1;
        resumeIndex = -1;
        anyPrepared = false;
        selectedIndex = -1;
        pausedIndex = -1;
	}

	/**
	 * Runs on the player's event thread; clearing playingIndex on end or stop lets the next
	 * playIndex or tick start a sound again.
	 */
	public final synchronized void playerUpdate(Player player, String event, Object eventData)
	{
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("stoppedAtTime"))
        {
            playingIndex = -1;
        }
	}

	public final boolean prepare(int index)
	{
        // Returns true both on success and when skipped (index out of range, already loaded, or
        // another sound still loaded); false only when creating or prefetching throws, and then
        // the slot is cleared and anyPrepared is left as it was.
        int skipReason = 0;
        if (index >= 0 && index < players.length)
        {
            if (players[index] != null)
            {
                skipReason = 2;
            } else
            if (anyPrepared)
            {
                skipReason = 4;
            }
        } else
        {
            skipReason = 1;
        }
        if (skipReason != 0)
        {
            return true;
        }
        try
        {
            int resourceId = SoundTable.resourceIds[index];
            int mimeIndex = SoundTable.mimeIndices[index];
            String mimeType = mimeTypes[mimeIndex];
            InputStream stream = loader.openResource(resourceId);
            players[index] = Manager.createPlayer(stream, mimeType);
            players[index].addPlayerListener(this);
            players[index].prefetch();
            players[index].realize();
            AppEngine.gcAndSleep();
        }
        catch (Exception exception)
        {
            players[index] = null;
            return false;
        }
        anyPrepared = true;
        return true;
	}

	/**
	 * Stops, deallocates, detaches this listener and closes the player, then clears anyPrepared so
	 * prepare can load another sound; out-of-range or empty indices are ignored.
	 */
	public final void release(int index)
	{
        if (players == null)
        {
            return;
        }
        if (index >= 0 && index < players.length && players[index] != null)
        {
            stopPlayer(index);
            if (players[index] == null)
            {
                return;
            }
            players[index].deallocate();
            players[index].removePlayerListener(this);
            players[index].close();
            players[index] = null;
            AppEngine.gcAndSleep();
            anyPrepared = false;
            return;
        } else
        {
            return;
        }
	}

	public final synchronized void playIndex(int index)
	{
        // Refuses while suspended, disabled, fading, for an out-of-range or unloaded index, or
        // while another sound plays; the errors bits are only tested for being non-zero.
        if (AppEngine.suspended)
        {
            return;
        }
        int errors = 0;
        if (fadeRemaining > 0)
        {
            errors |= 1;
        }
        if (!enabled)
        {
            return;
        }
        if (index < 0 || index >= players.length)
        {
            errors |= 4;
        } else
        if (players[index] == null)
        {
            errors |= 8;
        }
        if (playingIndex != -1)
        {
            errors |= 0x10;
        }
        if (errors != 0)
        {
            return;
        }
        try
        {
            // Set before start so later calls already see a sound playing; reset to -1 if the
            // volume call or start throws.
            playingIndex = index;
            VolumeControl vc;
            if ((vc = (VolumeControl)players[index].getControl("VolumeControl")) != null)
            {
                vc.setLevel(volume);
            }
            players[index].start();
        }
        catch (Throwable exception)
        {
            playingIndex = -1;
        }
	}

	private synchronized void setVolume(int level)
	{
        volume = level;
	}

	/**
	 * Choosing a different index stops the previous selection if it is running; reselecting the
	 * same index leaves it playing.
	 */
	public final synchronized void select(int index)
	{
        if (index != selectedIndex)
        {
            stopCurrent();
        }
        selectedIndex = index;
	}

	/**
	 * The selection is cleared only when the selected sound was actually started; an idle
	 * selection stays, so tick will still start it.
	 */
	public final synchronized void stopCurrent()
	{
        if (selectedIndex == -1)
        {
            return;
        }
        if (!isStarted(selectedIndex))
        {
            return;
        } else
        {
            stopPlayer(selectedIndex);
            selectedIndex = -1;
            return;
        }
	}

	public final synchronized void stopPlayer(int index)
	{
        if (index < 0 || index >= players.length || players[index] == null)
        {
            return;
        }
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

	public final void tick(int ms)
	{
        if (fadeRemaining > 0)
        {
            fadeRemaining -= ms;
        }
        // Restarting whenever the selected player is not in the started state is what repeats the
        // selected sound; the start goes through synchronized playIndex.
        if (enabled && selectedIndex != -1 && !isStarted(selectedIndex))
        {
            playIndex(selectedIndex);
        }
	}

	/**
	 * The selection is saved before stopCurrent clears it, and releasing it already resets
	 * playingIndex when it was the sound playing, so the second branch only catches a different
	 * sound.
	 */
	public final synchronized void pause()
	{
        if (selectedIndex != -1)
        {
            pausedIndex = selectedIndex;
            stopCurrent();
            release(pausedIndex);
        }
        if (playingIndex != -1)
        {
            resumeIndex = playingIndex;
            release(playingIndex);
        }
        stopAll();
	}

	/**
	 * The paused sound is reloaded and reselected, leaving tick to start it; the resumeIndex sound
	 * is only reloaded, and prepare skips it while another sound is loaded.
	 */
	public final synchronized void resume()
	{
        setVolume(volume);
        if (pausedIndex != -1)
        {
            prepare(pausedIndex);
            select(pausedIndex);
            pausedIndex = -1;
        }
        if (resumeIndex != -1)
        {
            prepare(resumeIndex);
        }
	}

	public final synchronized void stopAll()
	{
        for (int i = 0; i < players.length; i++)
        {
            stopPlayer(i);
        }

        playingIndex = -1;
	}

	private boolean isStarted(int index)
	{
        if (index < 0 || index >= players.length || players[index] == null)
        {
            return false;
        }
        // 400 is the MMAPI Player.STARTED state.
        return players[index].getState() == 400;
	}

	public final void setEnabled(boolean enabled)
	{
        // Disabling stops every player first; enabling starts nothing itself, the next tick does.
        if (!enabled)
        {
            stopAll();
        }
        this.enabled = enabled;
	}

	public final boolean isEnabled()
	{
        return enabled;
	}

}
