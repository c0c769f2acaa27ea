/*
 * Dialog key listener that turns a system-sent center-key release into an ACTION_UP touch on the
 * attached talk-back view.
 */
package com.torvofen;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

final class CenterKeyListener implements DialogInterface.OnKeyListener {

    final View view;

    CenterKeyListener(View view) {
        this.view = view;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean keyUnlocked = false;
        // The view must be a ViewTalkBack, or the cast below throws a ClassCastException.
        if (view != null) {
            ViewTalkBack talkBack = (ViewTalkBack) view;
            // a system-sent center key release becomes a touch release on the view
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP
                    && event.getFlags() == KeyEvent.FLAG_FROM_SYSTEM) {
                // The view's lastKeyTime is used as the down time of the gesture, and the event is
                // placed at the origin.
                talkBack.dispatchTouchEvent(MotionEvent.obtain(talkBack.lastKeyTime, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0.0F, 0.0F, 0));
                keyUnlocked = true;
            }
        }
        // The key counts as consumed only when it was turned into a touch; any other key is left
        // to the dialog.
        return keyUnlocked;
    }
}
