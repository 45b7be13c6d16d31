/*
 * Plays raw resources through MediaPlayer objects held in a 20-slot array. Slot 0 holds the one
 * track started by playTrack or playOrResume, and slots 1 to 19 are reused in turn for effects by
 * playInSlot. Resource ids are resourceOffset plus the caller's id, and init must run first to set
 * the context. pause stops only slot 0 and blocks new playback until resume, which tries to
 * restart the last track.
 */
package com.melrovo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
	
	private final int maxPlayers = 20;
	private final int poolSize = 5;
	private final int defaultPriority = 0;
	
	private SoundPool soundPool;
	private HashMap soundCache;
	private boolean paused = false;
	
	Context context;
	private MediaPlayer[] players = new MediaPlayer[maxPlayers];

	private int resourceOffset;

	private boolean enabled = true;

	private boolean looping;
	/**
	 * Starts at 1 and wraps from 19 back to 1, so effects never use slot 0.
	 */
	private int nextPlayerIndex = 1;
	
	public void setEnabled(boolean e) { enabled = e; }
	
	
	public void init(Context context, int resOffset) {
		paused = false;
		this.context = context;
		this.resourceOffset = resOffset;
		this.soundPool = new SoundPool(poolSize, AudioManager.STREAM_MUSIC, 0);
		this.soundCache = new HashMap();   
	}
	
	
	public int play(int id)
	{
			return playWithLoop(id, false);
	}

	public int playWithLoop(int id, boolean looping)
	{
		return playInSlot(id, looping, 1.0f, 1.0f);
	}


	public int playInSlot(int id, boolean looping, float leftVolume, float rightVolume)
	{
		if (paused) {
			return -1;
		}

		if (enabled && id >= 0)
		{
			int slot = -1;
			AssetFileDescriptor afd = null;
			try {
				// Reusing a slot releases its old player first, so an effect still playing 19
				// effects later is cut off.
				if (players[nextPlayerIndex] != null)
				{
					players[nextPlayerIndex].release();
					players[nextPlayerIndex] = null;
				}
				players[nextPlayerIndex] = new MediaPlayer();

				afd = context.getResources().openRawResourceFd(resourceOffset + id);
				players[nextPlayerIndex].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				players[nextPlayerIndex].prepare();
				players[nextPlayerIndex].setLooping(looping);
				players[nextPlayerIndex].start();
				players[nextPlayerIndex].setVolume(leftVolume, rightVolume);
				afd.close();

				// Only a successful start returns the slot and advances the index; on failure -1
				// is returned and the same slot is tried next call.
				slot = nextPlayerIndex;

				nextPlayerIndex++;
				if (nextPlayerIndex >= maxPlayers)
				{
					nextPlayerIndex = 1;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				if (afd != null) {
					try { afd.close(); } catch (Exception ex) {}
				}
			}
			return slot;
		}
		return -1;
	}
	
	
	/**
	 * Stops every player, slot 0 included, ignoring errors player by player.
	 */
	public void stopAll() {
		if (enabled) {
			for (int i = 0 ; i < players.length; i++) {
				if (players[i] != null) {
					try {
						players[i].stop();
					} catch (Exception ex) {}
				}
			}
		}
	}
	
	
	public void pause() {
		if (enabled) {
			paused = true;
			if (players[0] != null) {
				players[0].stop();;
			}
		}
	} 
	
	
	public void resume() {
		if (enabled) {
			paused = false;
			try {
				for (int i = 0 ; i < players.length; i++) {
					if (players[i] != null) {
						players[i].prepare();
						players[i].start();
						players[i].stop();
					}
				}
	
			} catch (Exception ex) {}
			// Restarts the last track through the resuming path, which prepares slot 0 again
			// instead of reloading it; nothing plays while lastPlayedId is -1.
			playOrResume(lastPlayedId, looping, true);
		}
	}


	public int lastPlayedId = -1;
	
	public void playTrack(final int id, final boolean looping)
	{
		playOrResume(id, looping, false);
	}

	public void playOrResume(final int id, final boolean looping, boolean resuming)
	{
		if (paused) {
			return;
		}

		if (enabled && id >= 0) {
			this.looping = looping;
			// Without resuming, a track reloads only when its id differs from the last one or slot
			// 0 is not playing, so a repeated call for the playing track does nothing.
			if ((!resuming && (lastPlayedId != id || !players[0].isPlaying())) || resuming) {
				AssetFileDescriptor afd = null;
				try {
					if (!resuming) {
						if (players[0] != null) {
							players[0].release();
						}
						players[0] = null;
						players[0] = new MediaPlayer();

						afd = context.getResources().openRawResourceFd(resourceOffset + id);
						players[0].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						players[0].prepare();
						if (looping)
						{
							players[0].setLooping(true);
						}
					} else {
						players[0].prepare();
						if (looping)
						{
							players[0].setLooping(true);
						}
					}
					players[0].start();
					afd.close();
					// Set only after start succeeds, so a failed load keeps the previous id.
					lastPlayedId = id;
				} catch (Exception e) {
					if (afd != null) {
						try { afd.close(); } catch (Exception ex) {}
					}
				}
			}
		}
	}
	
}
