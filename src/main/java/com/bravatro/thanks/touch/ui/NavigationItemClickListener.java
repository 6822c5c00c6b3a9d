/*
 * Callbacks for the left, back and right navigation buttons, each given the tapped view.
 */
package com.bravatro.thanks.touch.ui;

import android.view.View;

public interface NavigationItemClickListener {
	void onClickNavigationLeftButton(View view);

	void onClickNavigationBack(View view);

	void onClickNavigationRightButton(View view);
}
