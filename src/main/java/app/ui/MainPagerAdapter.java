/*
 * Supplies the three report pages to a ViewPager and turns page changes into fragment
 * transactions. addPage and removePage lazily open one shared transaction and queue ops on it.
 * finishUpdate then runs that transaction through the fragment state and clears it. setActiveItem
 * turns on the current page's menu and visibility hint and turns off the previous page's, and
 * releaseItem asks a page to refresh.
 */
package app.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import co.torverel.firewall.R;
import co.torverel.firewall.ReportActivity;
import app.service.ServiceState;
import fragments.ServiceFragment;
import fragments.ServiceOp;
import fragments.ServiceTransaction;
import app.pager.PageAdapter;

import java.lang.reflect.Modifier;
import java.util.ArrayList;

public final class MainPagerAdapter extends PageAdapter {

	public final ReportActivity host;
	public final ServiceState fragmentManager;

	public MainPagerAdapter(ReportActivity host, ServiceState fragmentManager) {
		this.host = host;
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Holds the transaction that is open from a page update's first op until finishUpdate; null
	 * otherwise.
	 */
	public ServiceTransaction transaction = null;
	public ServiceFragment currentItem = null;

	@Override
	public void startUpdate(ViewPager container) {
		if (container.getId() == View.NO_ID) {
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
		}
	}

	@Override
	public Object addPage(ViewPager container, int position) {
		ServiceState manager = fragmentManager;
		if (transaction == null) {
			transaction = new ServiceTransaction(manager);
		}

		// Page positions double as item ids, so each page's tag is fixed: container id 7 with
		// position 1 gives "android:switcher:7:1".
		final long itemId = position;

		// Do we already have this fragment?
		String name = makeFragmentName(container.getId(), itemId);
		ServiceFragment fragment = manager.findFragmentByTag(name);
		// A fragment already registered under this tag is reused by queueing command 7 rather than
		// being created again.
		if (fragment != null) {
			ServiceOp op = new ServiceOp();
			op.command = 7;
			op.fragment = fragment;
			transaction.addOp(op);
		}
		else {
			// getCount returns 3, so positions run from 0 to 2. Positions 0 and 2 are the two
			// PageFragment variants, and position 1 is the firewall list.
			if (position == 0) {
				fragment = new PageFragment(0);
			}
			else if (position == 2) {
				fragment = new PageFragment(1);
			}
			else if (position == 1) {
				fragment = new FirewallListFragment();
			}
			else {
				fragment = null;
			}
			ServiceTransaction pending = transaction;
			int containerId = container.getId();
			String tag = makeFragmentName(container.getId(), itemId);
			Class<?> fragmentClass = fragment.getClass();
			int modifiers = fragmentClass.getModifiers();
			// The class must be public and not anonymous, and static if it is nested, so that it
			// can be rebuilt from saved state.
			if (fragmentClass.isAnonymousClass() || !Modifier.isPublic(modifiers)
					|| fragmentClass.isMemberClass() && !Modifier.isStatic(modifiers)) {
				throw new IllegalStateException("Fragment " + fragmentClass.getCanonicalName()
						+ " must be a public static class to be  properly recreated from instance state.");
			}
			fragment.manager = pending.manager;
			if (tag != null) {
				String oldTag = fragment.tag;
				// A fragment keeps one tag and one container id for its whole life; a different
				// value throws.
				if (oldTag != null && !tag.equals(oldTag)) {
					throw new IllegalStateException("Can't change tag of fragment " + fragment + ": was "
							+ fragment.tag + " now " + tag);
				}
				fragment.tag = tag;
			}
			if (containerId != 0) {
				if (containerId == View.NO_ID) {
					throw new IllegalArgumentException("Can't add fragment " + fragment + " with tag " + tag
							+ " to container view with no id");
				}
				int oldContainerId = fragment.containerId;
				if (oldContainerId != 0 && oldContainerId != containerId) {
					throw new IllegalStateException("Can't change container ID of fragment " + fragment + ": was "
							+ fragment.containerId + " now " + containerId);
				}
				fragment.containerId = containerId;
				fragment.fragmentId = containerId;
			}
			ServiceOp op = new ServiceOp();
			op.command = 1;
			op.fragment = fragment;
			pending.addOp(op);
		}

		// Every page other than the current one starts with its menu and its visibility hint
		// turned off.
		if (fragment != currentItem) {
			if (fragment.menuVisible) {
				fragment.menuVisible = false;
			}
			fragment.setUserVisibleHint(false);
		}

		return fragment;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((ServiceFragment) object).view == view;
	}

	@Override
	public void setActiveItem(Object item) {
		// Flags change only when the active page changes; passing null just hides the current
		// page.
		ServiceFragment fragment = (ServiceFragment) item;
		if (fragment != currentItem) {
			if (currentItem != null) {
				if (currentItem.menuVisible) {
					currentItem.menuVisible = false;
				}
				currentItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				if (!fragment.menuVisible) {
					fragment.menuVisible = true;
				}
				fragment.setUserVisibleHint(true);
			}
			currentItem = fragment;
		}
	}

	@Override
	public void removePage(ViewPager container, Object object) {
		if (transaction == null) {
			transaction = new ServiceTransaction(fragmentManager);
		}
		ServiceOp op = new ServiceOp();
		op.command = 6;
		op.fragment = (ServiceFragment) object;
		transaction.addOp(op);
	}

	/**
	 * Every page must be a BaseFragment, because the object is cast to one to call refresh.
	 */
	@Override
	public void releaseItem(Object object) {
		((BaseFragment) object).refresh();
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public String getPageTitle(int position) {
		Context context = host;
		if (position == 0) {
			return context.getString(R.string.dns_query);
		}
		else if (position == 2) {
			return context.getString(R.string.dns_answer);
		}
		else if (position == 1) {
			return context.getString(R.string.action_whitelist);
		}
		return null;
	}

	private static String makeFragmentName(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}

	@Override
	public void finishUpdate(ViewPager container) {
		// Commit the pending transaction right away
		ServiceTransaction pending = transaction;
		if (pending != null) {
			if (pending.addToBackStack) {
				throw new IllegalStateException("This transaction is already being added to the back stack");
			}
			// The transaction joins the manager's pending records as a non-pop entry. All pending
			// records are then executed with executing set, and endExecution runs even if
			// execution throws.
			ServiceState manager = pending.manager;
			manager.prepareExecution();
			ArrayList records = manager.pendingRecords;
			ArrayList isPop = manager.pendingIsPop;
			records.add(pending);
			isPop.add(Boolean.FALSE);
			if (pending.addToBackStack) {
				if (manager.backStack == null) {
					manager.backStack = new ArrayList<>();
				}
				manager.backStack.add(pending);
			}
			manager.executing = true;
			try {
				manager.executeRecords(manager.pendingRecords, manager.pendingIsPop);
			}
			finally {
				manager.endExecution();
			}
			manager.afterExecution();
			// Cleared so that the next update opens a fresh transaction.
			transaction = null;
		}
	}
}
