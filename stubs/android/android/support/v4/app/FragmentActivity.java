// Stand-in for android.support.v4.app.FragmentActivity of the Android support library: own code
// written from the calls of the app and of Glide 3.7.0. An Activity whose fragment manager follows
// its lifecycle, saves its fragments with its state, keeps retained ones across a recreation, and
// pops the back stack on Back.
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;

public class FragmentActivity extends Activity {
    private static final String FRAGMENTS_TAG = "android:support:fragments";

    private final FragmentManager mFragments = new FragmentManager(this, null);
    private boolean mCreated;
    boolean mRetaining;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mFragments.restoreAllState(savedInstanceState.getBundle(FRAGMENTS_TAG),
                    (List<Fragment>) getLastNonConfigurationInstance());
        }
        mFragments.dispatch(FragmentManager.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mCreated) {
            mCreated = true;
            mFragments.dispatch(FragmentManager.ACTIVITY_CREATED);
        }
        mFragments.dispatch(FragmentManager.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }

    /** Resumes the fragments, after the activity itself has resumed. */
    protected void onResumeFragments() {
        mFragments.dispatch(FragmentManager.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatch(FragmentManager.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatch(FragmentManager.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatch(FragmentManager.INITIALIZING);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(FRAGMENTS_TAG, mFragments.saveAllState());
    }

    /** Called only when the activity is recreated for a configuration change: hands on retained fragments. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        mRetaining = true;
        return mFragments.retainedFragments();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mFragments.dispatchLowMemory();
    }

    @Override
    public void onBackPressed() {
        if (!mFragments.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
