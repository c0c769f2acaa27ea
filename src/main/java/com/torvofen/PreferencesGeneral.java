/*
 * Shows the general preferences screen. The activity sets a container layout and styles its
 * toolbar with the preferences title string. The nested fragment fills its list from an XML
 * preference resource. It also hands focus to the first LinearLayout row that attaches, through a
 * FocusOnAttachListener that unregisters itself afterwards.
 */
package com.torvofen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belneto.wifibabymonitor.free.R;

public class PreferencesGeneral extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preferences_general_container);

        BabyPhone.styleToolbar(this.findViewById(R.id.Toolbar), this, R.string.PREF_GEN_Preferences);

    }

    public static class PreferencesGeneralFragment extends PreferenceFragmentCompat {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // rootKey is not passed on, so the whole resource hierarchy is added every time rather
            // than one sub-screen of it.
            addPreferencesFromResource(R.xml.preferences_general);

        }

        /**
         * Builds the list view through super.onCreateRecyclerView, then registers a FocusOnAttachListener so a
         * LinearLayout child gets focus once it is attached.
         */
        @Override
        public final RecyclerView onCreateRecyclerView(LayoutInflater layoutInflater, ViewGroup container,
                                     Bundle savedInstanceState) {

            RecyclerView recyclerView = super.onCreateRecyclerView(layoutInflater, container, savedInstanceState);

            FocusOnAttachListener attachListener = new FocusOnAttachListener(recyclerView);

            // Registered before any rows exist, so the first LinearLayout row to attach gets
            // focus; rows attached later by scrolling do not take it, because the listener removes
            // itself after that first focus request.
            recyclerView.addOnChildAttachStateChangeListener(attachListener);

            return recyclerView;

        }

    }


}
