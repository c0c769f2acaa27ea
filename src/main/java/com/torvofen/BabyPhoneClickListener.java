/*
 * Click handler that passes every click on its view to PermissionHelper.onControlClicked with the
 * activity.
 */
package com.torvofen;

import android.view.View;

final class BabyPhoneClickListener implements View.OnClickListener {

	final BabyPhone app;

	BabyPhoneClickListener(BabyPhone activity) {
		super();
		app = activity;
	}

	@Override
	public final void onClick(View v) {
		PermissionHelper.onControlClicked(app);
	}

}
