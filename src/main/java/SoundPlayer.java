/*
 * Plays short sound clips on a background thread that takes commands through the command and
 * pendingIndex fields, which callers write under the static lock. loadSounds must run first: it
 * reads twenty entries from SoundResources, wraps each in a SoundClip with a Manager player and
 * stores them in players. start launches run, which polls every 100 ms while command is -1.
 * playSound, pause and shutdown set commands 0, 1 and 3, and run handles one command and then
 * resets to idle. Only the clip in current is tracked, so starting one stops the previous one.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

final class SoundPlayer implements Runnable {
	
	private static byte[][] sounds;
	private Vector players;
	private SoundClip current;

	private Thread thread;
	/**
	 * -1 is idle, 0 plays pendingIndex, 1 stops and 3 ends the thread; volatile so the unlocked
	 * idle check sees new values.
	 */
	private volatile byte command;
	private int pendingIndex;
	/**
	 * Static, so every instance shares one lock.
	 */
	private static Object lock = new Object();
	
	// Sound settings
	private boolean soundEnabled = true;
	private boolean vibrationEnabled = true;
	
	private boolean stopped = false;

	public SoundPlayer() {
		players = new Vector();
	}
	
	public final void start() {
		command = -1;
		thread = new Thread(this);
		thread.start();
	}
	
	public final void shutdown() {
		stopPlayer();		
		synchronized(lock) {
			// The thread exits only when run next wakes and reads this value.
			command = 3;
		}
	}	
	
	public final void loadSounds() {
		try {
			SoundResources.load("/sounds.bin",true);
			sounds = new byte[20][];
			byte[] sndType = new byte[20];
			for(int i=0;i<20;i++) {
				byte[] sndData = SoundResources.getSound(i);
				sndType[i] = sndData[0];
				sounds[i] = sndData;
				
				// decode sound
				SoundClip clip = new SoundClip(this);
				// State 1 selects the MIDI content type below.
				clip.state = 1;
				clip.soundId = i;
				try {					
					byte[] snd=sounds[clip.soundId];
					String audioFormat="audio/midi";
					if (clip.state == 0) {
						audioFormat="audio/x-wav";
					}
					
					ByteArrayInputStream bais;
					DataInputStream dis;

					bais = new ByteArrayInputStream(snd);
					dis = new DataInputStream(bais);
					// If creating a player fails, that clip is skipped, so its id is missing from
					// players.
					clip.player = Manager.createPlayer(dis,audioFormat);
					clip.data=null;
					players.addElement(clip);
				} catch (Exception e) {
					e.toString();
				}
				SoundResources.release(i);
			}		
			SoundResources.close();
		} catch (Exception e) {
		}
	}
	
	public final void playSound(int soundID) {
		if (soundID < 0) {
			return;
		}
		
		synchronized (lock) {
			command = 0;
			// A later call made before run wakes replaces the pending id.
			pendingIndex = soundID;
		}
	}

	public final void pause() {
		synchronized (lock) {
			command = 1;
		}
	}
	
	public final void run() {
		while (true) {
			if (command == -1) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					continue;
				}
			} else {
				// Commands run while holding lock, so callers block until prefetching and starting
				// finish.
				synchronized (lock) {
				
					switch (command) {
					
						case 0:
							int soundID = pendingIndex;
						
							SoundClip source = null;
							try {        	
								// Stop the sound that is currently playing.
								stopPlayer();
								
								// Exit if we are not to play a sound.
								if (!soundEnabled) {
									// break leaves only the switch; the command is still reset to
									// idle.
									break;
								}
								
								// Get the sound to be played.
								for ( int i = 0; i < players.size(); ++i ) {
									SoundClip clip = (SoundClip)players.elementAt(i);
									if (clip.soundId == soundID ) {
										source = clip;
										// Moving i past the size ends the search at the first
										// match.
										i = players.size() + 1;
									}
								}

								if (source == null) {
									break;
								}
								// Play the sound.
								if ( source != null ) {
									current = source;
									if ( current != null) {
										current.player.prefetch();
										current.player.realize();
										current.player.start();
									}
								}
							} catch (Exception e) {
								e.toString();
							}              
						break;
							
						case 1:
							stopPlayer();
						break;
						
						case 3:
							// Returning here skips the reset and ends the thread.
							return;
					}
					
					command = -1;
					pendingIndex = -1;
				}
			}
		}
	}
	
	public final void stopPlayer() {
		try {
			if ( current != null ) {
				current.player.stop();
				current.player.deallocate();
			}
		} catch (Exception e) {
		}
	}
	
	// sound on or off
	public final void setSoundEnabled(boolean enabled) {
		// Turning sound off queues a stop for any clip that is playing.
		if (soundEnabled && !enabled) {
			 pause();
		}
		soundEnabled = enabled;
	}
	
	public final boolean isSoundEnabled() {
		return soundEnabled;
	}
	
	public final void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}
	
	public final boolean isVibrationEnabled() {
		return vibrationEnabled;
	}
	
	public final void vibrate(int duration) {
		if(vibrationEnabled) {
			Display display = FGApp.midlet.display;
			display.vibrate(250);
		}
	}
}
