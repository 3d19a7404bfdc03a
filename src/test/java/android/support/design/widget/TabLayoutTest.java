package android.support.design.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabLayoutTest {

    @Test
    public void selectingATabMarksOnlyItsDot() {
        TabLayout tabs = new TabLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            tabs.addTab(tabs.newTab());
        }
        assertTrue(tabs.getChildAt(0).isSelected());

        tabs.getTabAt(2).select();
        assertFalse(tabs.getChildAt(0).isSelected());
        assertTrue(tabs.getChildAt(2).isSelected());

        tabs.removeAllTabs();
        tabs.addTab(tabs.newTab());
        assertEquals(1, tabs.getChildCount());
        assertTrue(tabs.getChildAt(0).isSelected());
    }
}
