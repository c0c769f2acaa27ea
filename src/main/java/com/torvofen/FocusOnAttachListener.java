package com.torvofen;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Requests focus for the first attached LinearLayout, then removes itself from the same view;
 * other views are ignored.
 */
final class FocusOnAttachListener implements RecyclerView.OnChildAttachStateChangeListener {

    final RecyclerView recyclerView;

    FocusOnAttachListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onChildViewAttachedToWindow(View view) {

        if (view instanceof LinearLayout) {

            view.requestFocus();

            recyclerView.removeOnChildAttachStateChangeListener(this);

        }

    }

    @Override
    public final void onChildViewDetachedFromWindow(View view) {
    }

}
