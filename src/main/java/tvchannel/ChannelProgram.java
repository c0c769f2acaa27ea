/*
 * Collects Watch Next column values in a ContentValues through a chained Builder and hands them
 * out as ContentValues for inserting at ChannelPrograms.contentUri. Each setter writes one column,
 * and build wraps the collected values.
 */
package tvchannel;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

/**
 * A row of the TV launcher's "Watch Next" list (API 26+), which brings the running monitor back
 * to the front.
 */
public final class ChannelProgram {
	private final ContentValues values;

	ChannelProgram(ContentValues values) {
		this.values = values;
	}

	public ContentValues toContentValues() {
		// A copy is returned, so callers cannot change the stored values through it.
		return new ContentValues(values);
	}

	public static final class Builder {
		private final ContentValues values = new ContentValues();

		/**
		 * Every program built here is typed as a clip.
		 */
		public Builder setProgramType() {
			values.put(WatchNextPrograms.COLUMN_TYPE, WatchNextPrograms.TYPE_CLIP);
			return this;
		}

		/** The session is running: the launcher offers to continue it. */
		public Builder setWatchNextType() {
			values.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
			return this;
		}

		public Builder setLastEngagementTime(long utcMillis) {
			values.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, utcMillis);
			return this;
		}

		public Builder setTitle(String title) {
			values.put(WatchNextPrograms.COLUMN_TITLE, title);
			return this;
		}

		public Builder setPosterArtUri(Uri uri) {
			// A null uri writes a null column value instead of skipping the column.
			values.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString());
			return this;
		}

		public Builder setIntent(Intent intent) {
			// The intent is stored as an intent: scheme URI string; a null intent writes a null
			// column.
			values.put(WatchNextPrograms.COLUMN_INTENT_URI, intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME));
			return this;
		}

		public ChannelProgram build() {
			// The program keeps the builder's own map, so setter calls on this Builder after build
			// still reach it.
			return new ChannelProgram(values);
		}
	}
}
