package com.torvofen;

import android.media.MediaPlayer;

/**
 * OnCompletionListener that releases the MediaPlayer when playback completes.
 */
final class MediaPlayerReleaser implements MediaPlayer.OnCompletionListener {
	@Override
	public final void onCompletion(MediaPlayer mp) {
		mp.release();
	}
}
