/*
 * Small replacement for the PersistentFragmentTabs tab-stack navigation framework
 * (de.objectccode.persistentfragmenttabs), which is not served by any Maven registry.
 * One tab: its position and its stack of fragments, the root at the bottom and the fragment shown
 * on top.
 */
package de.objectccode.persistentfragmenttabs.tabsframework;

import android.support.v4.app.Fragment;

import java.util.Stack;

public class TabInfo {
	private final int tag;
	final Stack<Fragment> stack = new Stack<Fragment>();

	TabInfo(int tag) {
		this.tag = tag;
	}

	/**
	 * The tab's position, as passed to ActionBar.setSelectedNavigationItem.
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * The tab's fragments, root first. Change it only through the activity.
	 */
	public Stack<Fragment> getStack() {
		return stack;
	}
}
