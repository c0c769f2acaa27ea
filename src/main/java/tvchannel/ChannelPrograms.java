package tvchannel;

import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Where ChannelProgram rows are inserted.
 */
public final class ChannelPrograms {
	/**
	 * The Watch Next table URI where ChannelProgram values are inserted.
	 */
	public static final Uri contentUri = TvContract.WatchNextPrograms.CONTENT_URI;
}
