package com.torvofen;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Requests focus for the first LinearLayout passed to a, then passes itself to g0 on the same
 * view; other views are ignored.
 */
final class FocusOnAttachListener implements RecyclerView.l_2 {

    final RecyclerView recyclerView;

    FocusOnAttachListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public final void a(View view) {

        if (view instanceof LinearLayout) {

            view.requestFocus();

            recyclerView.g0(this);

        }

    }

    @Override
    public final void b(View view) {
    }

}
