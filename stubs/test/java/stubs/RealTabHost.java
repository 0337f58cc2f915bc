/*
 * Android's own TabHost for the runs: Robolectric's built-in ShadowTabHost and ShadowTabSpec keep the
 * tabs in a list of their own and never put the tab indicators into the TabWidget, as Android does, so
 * a screen that reads its tab titles (Messages) finds none. These two empty shadows take the place of
 * the built-in ones, so that TabHost and TabSpec run their real code. Installed for every run in
 * src/test/resources/robolectric.properties.
 */
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
