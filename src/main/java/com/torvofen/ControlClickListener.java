/*
 * Click handler bound to one control item. A click selects the item, applies its value through
 * PermissionHelper, then runs the shared control-click handling.
 */
package com.torvofen;

import android.view.View;

final class ControlClickListener implements View.OnClickListener {

	final BabyPhone app;
	final PermissionHelper.ControlItem controlItem;

	ControlClickListener(PermissionHelper.ControlItem controlItem, BabyPhone activity) {
		super();
		this.controlItem = controlItem;
		this.app = activity;
	}

	@Override
	public final void onClick(View v) {
		this.controlItem.select();
		PermissionHelper.applyItem(this.controlItem.value);
		PermissionHelper.onControlClicked(app);
	}

}
