/*
 * Loads a WAV resource into a Player when constructed and plays or stops it on request. The
 * constructor realizes and prefetches the player, so start does not wait on loading. If the
 * resource is missing or creation fails, player stays null and start and stop do nothing. Both
 * methods also return at once while GameConfig.vibrateOn is false.
 */
package app.battle.unit;

import game.GameConfig;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

	private Player player;

	public SoundPlayer( String path) {
		// The path is resolved against this class's resources.
		InputStream stream = this.getClass().getResourceAsStream( path);
		
		if( stream == null) return;
		try {
			player = Manager.createPlayer( stream,"audio/wav");

			if (player != null) {
				// Set up player.
				player.addPlayerListener(this);
				player.realize();
				player.prefetch();
				// A loop count of 1 plays the sound once per start.
				player.setLoopCount(1);
				// Examine the sound player's volume control.
				player.getControl("VolumeControl");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
	
	
	public final void playerUpdate(Player player, String event, Object eventData) {

	}

	
	public final void start() {
		if( GameConfig.vibrateOn == false) return;
		if (player != null) {
			try {
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	public final void stop() {
		if( GameConfig.vibrateOn == false) return;
		// Stops only a player in the STARTED state.
		if ((player != null) && (player.getState() == Player.STARTED)) {
			try {
				player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}
}
