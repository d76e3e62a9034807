/*
 * Per-sound playback state: owner, id, state, media Player and bytes.
 */
import javax.microedition.media.Player;

final class SoundClip {
	final SoundPlayer owner;
	int state;
	int soundId;
	Player player;
	byte[] data;

	SoundClip(SoundPlayer owner) {
		this.owner = owner;
	}
}
