/*
 * Sets shared fragment defaults and requires each page to implement refresh.
 */
package app.ui;

import fragments.ServiceFragment;

public abstract class BaseFragment extends ServiceFragment {

	{
		state = 0;
		index = -1;
		pendingIndex = -1;
		menuVisible = true;
		userVisibleHint = true;
	}

	public abstract void refresh();
}
