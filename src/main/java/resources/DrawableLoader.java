/*
 * Static wrapper with no state: each call hands the caller's context and resource id to
 * AppCompatResources.getDrawable.
 */
package resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Loads a drawable by id, vector drawables included on old devices.
 */
public final class DrawableLoader {
	public static Drawable getDrawable(Context context, int resId) {
		return AppCompatResources.getDrawable(context, resId);
	}
}
