/*
 * Small replacement for the PersistentFragmentTabs tab-stack navigation framework
 * (de.objectccode.persistentfragmenttabs), which is not served by any Maven registry.
 * An activity with ActionBarSherlock tabs in which every tab keeps its own stack of fragments:
 * pushFragment shows a new fragment on a tab, Back pops it again, and switching tabs keeps each
 * tab's stack and state. Fragments are shown in android.R.id.content; the fragment on top of the
 * selected tab is attached and every other one detached. After a recreation the stacks, the
 * selected tab and the Back actions are taken back from the saved state.
 */
package de.objectccode.persistentfragmenttabs.tabsframework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.cyratia.imbeam.BeamActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public abstract class AbstractTabStackNavigationActivity extends BeamActivity {
	private final List<TabInfo> tabs = new ArrayList<TabInfo>();
	private final Stack<BackAction> backActions = new Stack<BackAction>();
	private TabInfo currentTab;
	// The one fragment currently attached in the content area, or null.
	private Fragment shownFragment;
	// The state saved before a recreation, while createTabs runs; else null.
	private Bundle restoredState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		restoredState = savedInstanceState;
		if (savedInstanceState != null) {
			for (int tag : savedInstanceState.getIntegerArrayList("backTabs")) {
				backActions.push(new SwitchTabBackAction(this, tag));
			}
		}
		createTabs();
		restoredState = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A tab's fragments from the root up, as far as the fragment manager holds them; a root never
		// shown is made afresh by createTabs.
		for (TabInfo tabInfo : tabs) {
			for (int i = 0; i < tabInfo.stack.size(); i++) {
				Fragment fragment = tabInfo.stack.get(i);
				if (!fragment.isAdded() && !fragment.isDetached()) {
					break;
				}
				getSupportFragmentManager().putFragment(outState, tabInfo.getTag() + "/" + i, fragment);
			}
		}
		outState.putInt("selectedTab", currentTab.getTag());
		ArrayList<Integer> backTabs = new ArrayList<Integer>();
		for (BackAction action : backActions) {
			if (action instanceof SwitchTabBackAction) {
				backTabs.add(((SwitchTabBackAction) action).tag);
			}
		}
		outState.putIntegerArrayList("backTabs", backTabs);
	}

	/**
	 * Called from onCreate; adds the tabs with addTab.
	 */
	protected abstract void createTabs();

	/**
	 * Adds a tab whose stack starts with the given fragment.
	 */
	public void addTab(ActionBar.Tab tab, Fragment fragment) {
		final TabInfo tabInfo = new TabInfo(tabs.size());
		Fragment restored;
		while (restoredState != null && (restored = getSupportFragmentManager().getFragment(restoredState,
				tabInfo.getTag() + "/" + tabInfo.stack.size())) != null) {
			tabInfo.stack.push(restored);
		}
		if (tabInfo.stack.isEmpty()) {
			tabInfo.stack.push(fragment);
		}
		tabs.add(tabInfo);

		tab.setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab selected, FragmentTransaction ft) {
				currentTab = tabInfo;
				showTop(null);
			}

			@Override
			public void onTabUnselected(ActionBar.Tab unselected, FragmentTransaction ft) {
				// The newly selected tab detaches this tab's fragment.
			}

			@Override
			public void onTabReselected(ActionBar.Tab reselected, FragmentTransaction ft) {
			}
		});
		// The first tab added, or the one selected before a recreation, is selected at once, which
		// shows its fragment.
		getSupportActionBar().addTab(tab, tabInfo.getTag() == (restoredState == null ? 0 : restoredState.getInt("selectedTab")));
	}

	/**
	 * The selected tab, or null before any tab has been selected.
	 */
	public TabInfo getCurrentTabInfo() {
		return currentTab;
	}

	public TabInfo getTabInfoAt(int position) {
		return tabs.get(position);
	}

	/**
	 * Pushes the fragment onto the tab's stack. It is shown at once when the tab is the selected
	 * one, otherwise when the tab is next selected. Back pops it again.
	 */
	public void pushFragment(TabInfo tabInfo, Fragment fragment) {
		tabInfo.stack.push(fragment);
		if (tabInfo == currentTab) {
			showTop(null);
		}
	}

	/**
	 * Takes the selected tab back to its root fragment.
	 */
	public void popToTop() {
		List<Fragment> popped = new ArrayList<Fragment>();
		while (currentTab.stack.size() > 1) {
			popped.add(currentTab.stack.pop());
		}
		showTop(popped);
	}

	/**
	 * Adds an action for Back to run before any tab stack is popped; the last one pushed runs
	 * first, one per Back press.
	 */
	public void pushBackAction(BackAction action) {
		backActions.push(action);
	}

	@Override
	public void onBackPressed() {
		if (!backActions.isEmpty()) {
			backActions.pop().run();
		} else if (currentTab != null && currentTab.stack.size() > 1) {
			List<Fragment> popped = new ArrayList<Fragment>();
			popped.add(currentTab.stack.pop());
			showTop(popped);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Removes the popped fragments and makes the selected tab's top fragment the one attached,
	 * adding it the first time it is shown (a fragment restored after a recreation is already added).
	 */
	private void showTop(List<Fragment> popped) {
		Fragment top = currentTab.stack.peek();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (popped != null) {
			for (Fragment fragment : popped) {
				ft.remove(fragment);
			}
		}
		if (top != shownFragment) {
			if (shownFragment != null && (popped == null || !popped.contains(shownFragment))) {
				ft.detach(shownFragment);
			}
			if (top.isDetached()) {
				ft.attach(top);
			} else if (!top.isAdded()) {
				ft.add(android.R.id.content, top);
			}
			shownFragment = top;
		}
		ft.commitAllowingStateLoss();
		supportInvalidateOptionsMenu();
	}
}
