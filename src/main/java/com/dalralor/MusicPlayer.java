package com.dalralor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * All state is static: one looping background player, plus a list of effect players. A file can
 * have several effect players, so overlapping plays of it each get their own.
 */
public class MusicPlayer {
	/// One and only one music player for background music
	private static MediaPlayer musicPlayer = null;
	
	private static List<SoundEffectInfo> soundEffectList = new ArrayList<SoundEffectInfo>();
	
	private MusicPlayer() {
	}
	
	/**
	 * Helper function for create a media player instance
	 * @param soundFile - The sound file relative to asset root
	 * @return null if creation fails, else a new MediaPlayer instance.
	 */
	private static MediaPlayer createMediaPlayer(String soundFile) {
		MediaPlayer newMediaPlayer = null;
		try {
			final Context ctx = MyApplication.getStaticApplicationContext();
			AssetFileDescriptor res = ctx.getAssets().openFd(soundFile);
			newMediaPlayer = new MediaPlayer();
			newMediaPlayer.setDataSource(res.getFileDescriptor(), res.getStartOffset(), res.getLength());
			// setDataSource has already taken the descriptor, so the asset handle can be closed
			// before prepare.
			res.close();
			newMediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// A player that failed to prepare is released here so it does not hold native
			// resources.
			if (newMediaPlayer != null) {
				newMediaPlayer.release();				
			}
			newMediaPlayer = null;
		}
		return newMediaPlayer;
	}

	static public void releaseAllPlayers() {
		if(musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}
		
		for (SoundEffectInfo soundEffect: soundEffectList) {
			// Every cached effect player is released. SoundEffectInfo objects held elsewhere are
			// unusable after this.
			soundEffect.player.release();
		}
		soundEffectList.clear();
	}

	/**
	 * Pre load the specified background music and prepare
	 * the music player for immediate use
	 * 
 	 * @param music - Relative to asset root
	 */
	public static void preloadBackgroundMusic( String music ) {
		if (musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}
				
		// Stays null if the asset cannot be loaded, so the next play call tries to load again.
		musicPlayer = createMediaPlayer(music);
		if (musicPlayer == null) {
			return;
		}
		musicPlayer.setLooping(true);
	}
	
	/**
	 * If 'music' is not already preloaded, then this 
	 * function will preload the music first. Once the music
	 * is prepared for playback, it is played.
	 * 
	 * @param music
	 */
	public static void playBackgroundMusic( String music ) {
		try
		{
			// Loads only when nothing is loaded. While a track is loaded, a different name here
			// plays the loaded track.
			if ( musicPlayer == null ) preloadBackgroundMusic( music );
			if ( musicPlayer == null ) return;
			musicPlayer.start();
		}
		catch (NullPointerException exc) {
			
		}
	}
	
	public static boolean isBackgroundMusicPlaying() {
		if (null == musicPlayer) {
			return false;
		} else {
			return musicPlayer.isPlaying();
		}
	}
	
	/**
	 * Stop background music
	 */
	public static void stopBackgroundMusic() {
		if ( musicPlayer != null ) {
			musicPlayer.stop();
			try {
				// A stopped player must be prepared again before the next start.
				musicPlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Pauses the currently playing background music
	 */
	public static void pauseBackgroundMusic() {
		if ( musicPlayer != null ) {			
			musicPlayer.pause();
		}
	}
	
	/**
	 * Resume the background music if it is present and
	 * paused. If the music was playing already, nothing is 
	 * done.
	 */
	public static void resumeBackgroundMusic() {
		if ( musicPlayer != null ) {			
			musicPlayer.start();
		}
	}
	
	/**
	 * Rewinds the background music
	 */
	public static void rewindBackgroundMusic() {
		// Rewind to beginning of play
		if ( musicPlayer != null ) {
			musicPlayer.seekTo(0);
		}
	}

	static class SoundEffectInfo {
		MediaPlayer player;
		String fxName;
		
		SoundEffectInfo( MediaPlayer player, String file ) {
			this.player = player;
			this.fxName = file;
		}
	}

	/**
	 * Get a sound effect information object by file name whose
	 * player is not playing. If none is found, <code>null</code> is
	 * returned, so a playing effect gets a new player.
	 * @param file - Sound effect file name (asset relative path)
	 * @return Sound effect information object, or <code>null</code>
	 */
	private static SoundEffectInfo getSoundEffectInfo( String file ) {
		for (SoundEffectInfo soundEffect: soundEffectList) {
			// Only idle players are reused. Each overlapping play of the same effect adds a player
			// to the list, and the list is emptied only by releaseAllPlayers.
			if (soundEffect.fxName.equals(file) && !soundEffect.player.isPlaying()) {
				return soundEffect;
			}
		}
		return null;
	}

	/**
	 * Internal function to preload sound effect
	 * @param fxFile - Sound effect file name (asset relative path)
	 * @return Sound effect information object, or <code>null</code> if loading fails
	 */
	private static SoundEffectInfo preloadSoundEffectInternal( String fxFile ) {
		// Check if its already preloaded
		SoundEffectInfo soundEffect = getSoundEffectInfo( fxFile );
		if (null == soundEffect) {
			final MediaPlayer newMediaPlayer = createMediaPlayer(fxFile);
			if (newMediaPlayer != null) {
				soundEffect = new SoundEffectInfo(newMediaPlayer, fxFile);
				soundEffectList.add(soundEffect);
			}
		}
		return soundEffect;
	}
	
	/**
	 * Preload a sound effect
	 * @param fxFile - Sound effect file name (asset relative path)
	 */
	public static void preloadSoundEffect( String fxFile ) {
		preloadSoundEffectInternal(fxFile);
	}
	
	/**
	 * Optimistically play the sound effect
	 * @param soundfx
	 */
	public static void playSoundEffect(final String soundfx) {
		try
		{
			SoundEffectInfo soundEffect = getSoundEffectInfo(soundfx);
			if (null == soundEffect) {
				soundEffect = preloadSoundEffectInternal(soundfx);
			}
			if (null != soundEffect) {
				soundEffect.player.start();
			}
		} catch (NullPointerException exc) {
			
		}
	}
}
