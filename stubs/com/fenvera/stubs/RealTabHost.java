/*
 * Stand-in for the device's TabHost: Robolectric's own shadow replaces addTab so that the tab
 * widget gets no children; this empty shadow lets the framework's TabHost run as on a device.
 */
package com.fenvera.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Lets the framework's TabHost.TabSpec run as on a device. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
