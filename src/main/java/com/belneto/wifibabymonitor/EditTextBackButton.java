/*
 * An EditText that, when Back arrives before the input method handles it, shows the view held in
 * backTarget and then still passes the key on to the normal pre-IME handling.
 */
package com.belneto.wifibabymonitor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextBackButton extends EditText {
    /**
     * Set by outside code; while it is null, Back gets only the default handling.
     */
    View backTarget = null;

    public EditTextBackButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextBackButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public final boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (this.backTarget != null)
                this.backTarget.setVisibility(View.VISIBLE);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
