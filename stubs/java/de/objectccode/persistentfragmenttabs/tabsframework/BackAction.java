/*
 * Small replacement for the PersistentFragmentTabs tab-stack navigation framework
 * (de.objectccode.persistentfragmenttabs), which is not served by any Maven registry.
 * An action run on Back before the tab stacks are popped; see
 * AbstractTabStackNavigationActivity.pushBackAction.
 */
package de.objectccode.persistentfragmenttabs.tabsframework;

public interface BackAction {
	void run();
}
