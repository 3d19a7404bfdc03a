package android.support.v4.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentManagerTest {
    static final int CONTAINER = 1001;
    static final List<String> LOG = new ArrayList<>();

    /** A host like the app's activities: content view set after super.onCreate, current fragment saved by putFragment. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().replace(CONTAINER, probe("A")).commit();
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            FragmentManager fm = getSupportFragmentManager();
            fm.putFragment(outState, "current", fm.findFragmentById(CONTAINER));
        }
    }

    public static class Probe extends Fragment {
        String mNote;

        private void log(String event) {
            LOG.add(getArguments().getString("name") + ":" + event);
        }

        @Override public void onAttach(Activity activity) { log("attach"); }
        @Override public void onCreate(Bundle state) { log("create"); mNote = state != null ? state.getString("note") : null; }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            log("createView");
            return new FrameLayout(getActivity());
        }
        @Override public void onViewCreated(View view, Bundle state) { log("viewCreated"); }
        @Override public void onActivityCreated(Bundle state) { log("activityCreated"); }
        @Override public void onStart() { log("start"); }
        @Override public void onResume() { log("resume"); }
        @Override public void onSaveInstanceState(Bundle outState) { outState.putString("note", "saved " + getArguments().getString("name")); }
        @Override public void onPause() { log("pause"); }
        @Override public void onStop() { log("stop"); }
        @Override public void onDestroyView() { log("destroyView"); }
        @Override public void onDestroy() { log("destroy"); }
        @Override public void onDetach() { log("detach"); }
    }

    public static class ProbeDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            View view = new FrameLayout(getActivity());
            view.setId(2002);
            return view;
        }
    }

    static Probe probe(String name) {
        Probe probe = new Probe();
        Bundle args = new Bundle();
        args.putString("name", name);
        probe.setArguments(args);
        return probe;
    }

    private static List<String> events(String name, String... events) {
        List<String> list = new ArrayList<>();
        for (String event : events) {
            list.add(name + ":" + event);
        }
        return list;
    }

    private static final String[] UP = {"attach", "create", "createView", "viewCreated", "activityCreated", "start", "resume"};
    private static final String[] DOWN = {"pause", "stop", "destroyView", "destroy", "detach"};

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void clearLog() {
        LOG.clear();
    }

    @Test
    public void fragmentsFollowTheHostLifecycleThroughAddReplaceAndRemove() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        idle();
        Host host = controller.get();
        FragmentManager fm = host.getSupportFragmentManager();
        Probe a = (Probe) fm.findFragmentById(CONTAINER);
        assertEquals(events("A", UP), LOG);
        assertSame(host.findViewById(CONTAINER), a.mView.getParent());

        LOG.clear();
        Probe b = probe("B");
        fm.beginTransaction().replace(CONTAINER, b).commit();
        assertSame(a, fm.findFragmentById(CONTAINER));
        idle();
        List<String> expected = events("A", DOWN);
        expected.addAll(events("B", UP));
        assertEquals(expected, LOG);
        assertSame(b, fm.findFragmentById(CONTAINER));
        assertFalse(a.isAdded());

        LOG.clear();
        controller.pause().stop();
        assertEquals(events("B", "pause", "stop"), LOG);
        controller.start().resume();
        fm.beginTransaction().remove(b).commit();
        idle();
        assertEquals(events("B", "pause", "stop", "start", "resume", "pause", "stop", "destroyView", "destroy", "detach"), LOG);
        assertEquals(0, ((ViewGroup) host.findViewById(CONTAINER)).getChildCount());
    }

    @Test
    public void backPressPopsTheBackStackBeforeFinishing() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        FragmentManager fm = host.getSupportFragmentManager();
        Fragment a = fm.findFragmentById(CONTAINER);
        LOG.clear();
        fm.beginTransaction().replace(CONTAINER, probe("B")).addToBackStack(null).commit();
        idle();
        List<String> kept = events("A", "pause", "stop", "destroyView");
        kept.addAll(events("B", UP));
        assertEquals(kept, LOG);

        LOG.clear();
        host.onBackPressed();
        List<String> expected = events("B", DOWN);
        expected.addAll(events("A", "createView", "viewCreated", "activityCreated", "start", "resume"));
        assertEquals(expected, LOG);
        assertSame(a, fm.findFragmentById(CONTAINER));
        assertFalse(host.isFinishing());

        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void putFragmentAndGetFragmentFindTheFragmentRestoredFromTheSavedState() {
        Host first = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        Bundle state = new Bundle();
        first.onSaveInstanceState(state);

        LOG.clear();
        Host second = Robolectric.buildActivity(Host.class).setup(state).get();
        Probe restored = (Probe) second.getSupportFragmentManager().getFragment(state, "current");
        assertNotSame(first.getSupportFragmentManager().findFragmentById(CONTAINER), restored);
        assertEquals(events("A", UP), LOG);
        assertEquals("saved A", restored.mNote);
        assertSame(second.findViewById(CONTAINER), restored.mView.getParent());
        assertNull(second.getSupportFragmentManager().getFragment(state, "absent"));
    }

    @Test
    public void retainedFragmentKeepsItsInstanceWhenTheActivityIsRecreated() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        idle();
        Fragment a = controller.get().getSupportFragmentManager().findFragmentById(CONTAINER);
        a.setRetainInstance(true);
        LOG.clear();
        controller.recreate();
        Host second = controller.get();
        assertSame(a, second.getSupportFragmentManager().findFragmentById(CONTAINER));
        assertSame(second, a.getActivity());
        List<String> expected = events("A", "pause", "stop", "destroyView", "detach", "attach");
        expected.addAll(events("A", "createView", "viewCreated", "activityCreated", "start", "resume"));
        assertEquals(expected, LOG);
    }

    @Test
    public void dialogFragmentShowsItsViewInADialogUntilDismissed() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        FragmentManager fm = host.getSupportFragmentManager();
        ProbeDialog shown = new ProbeDialog();
        shown.show(fm.beginTransaction().addToBackStack(null), "dialog");
        idle();
        Dialog dialog = shown.getDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(2002));
        assertSame(shown, fm.findFragmentByTag("dialog"));

        shown.dismiss();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(fm.findFragmentByTag("dialog"));
        assertNull(shown.getDialog());
        host.onBackPressed();
        assertTrue("the dismissed dialog's back stack entry is gone", host.isFinishing());

        ProbeDialog closedByUser = new ProbeDialog();
        closedByUser.show(fm, "other");
        idle();
        closedByUser.getDialog().cancel();
        idle();
        assertNull(fm.findFragmentByTag("other"));
    }

    @Test
    public void fragmentPagerAdapterTagsItsPagesAndReusesThemWhenTheyComeBack() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        FragmentManager fm = host.getSupportFragmentManager();
        final int[] made = new int[4];
        ViewPager pager = new ViewPager(host);
        pager.setId(3003);
        ((ViewGroup) host.findViewById(CONTAINER)).addView(pager);
        pager.setAdapter(new FragmentPagerAdapter(fm) {
            @Override
            public Fragment getItem(int position) {
                made[position]++;
                return probe("P" + position);
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
        idle();
        Fragment first = fm.findFragmentByTag("android:switcher:3003:0");
        assertSame(pager, first.mView.getParent());
        assertNotNull(fm.findFragmentByTag("android:switcher:3003:1"));

        pager.setCurrentItem(3, false);
        idle();
        assertNull(first.mView);
        assertTrue(first.isDetached());
        pager.setCurrentItem(0, false);
        idle();
        assertSame(first, fm.findFragmentByTag("android:switcher:3003:0"));
        assertSame(pager, first.mView.getParent());
        assertEquals("[1, 1, 1, 1]", Arrays.toString(made));
        assertFalse(LOG.contains("P0:destroy"));
    }
}
