/*
 * Small replacement for the PersistentFragmentTabs tab-stack navigation framework
 * (de.objectccode.persistentfragmenttabs), which is not served by any Maven registry.
 * A Back action that selects the given tab again.
 */
package de.objectccode.persistentfragmenttabs.tabsframework;

public class SwitchTabBackAction implements BackAction {
	private final AbstractTabStackNavigationActivity activity;
	final int tag;

	public SwitchTabBackAction(AbstractTabStackNavigationActivity activity, int tag) {
		this.activity = activity;
		this.tag = tag;
	}

	@Override
	public void run() {
		activity.getSupportActionBar().setSelectedNavigationItem(tag);
	}
}
