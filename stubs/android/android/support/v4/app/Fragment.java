// Stand-in for android.support.v4.app.Fragment of the Android support library: own code written
// from the calls of the app and of Glide 3.7.0. Its FragmentManager runs the lifecycle below.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    int mState = FragmentManager.INITIALIZING;
    int mIndex = -1;
    FragmentActivity mActivity;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    Fragment mParentFragment;

    int mFragmentId;
    int mContainerId;
    String mTag;
    Bundle mArguments;
    Bundle mSavedFragmentState;

    boolean mAdded;
    boolean mDetached;
    int mBackStackNesting;
    boolean mRetainInstance;
    boolean mRetaining;
    int mNextAnim;

    ViewGroup mContainer;
    View mView;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(null, this);
            mChildFragmentManager.dispatch(mState);
        }
        return mChildFragmentManager;
    }

    public final Fragment getParentFragment() {
        return mParentFragment;
    }

    public void setArguments(Bundle args) {
        // No check is made here; the library throws IllegalStateException when arguments are set
        // on a fragment that is already active in a manager.
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final Resources getResources() {
        if (mActivity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return mActivity.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public final boolean isAdded() {
        return mActivity != null && mAdded;
    }

    public final boolean isDetached() {
        return mDetached;
    }

    /** Keeps this instance (no onDestroy/onCreate) when its activity is recreated for a configuration change. */
    public void setRetainInstance(boolean retain) {
        mRetainInstance = retain;
    }

    public void startActivity(Intent intent) {
        if (mActivity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        mActivity.startActivity(intent);
    }

    /** The inflater handed to onCreateView; a DialogFragment gives its dialog's. */
    LayoutInflater getLayoutInflaterForView(Bundle savedInstanceState) {
        return mActivity.getLayoutInflater();
    }

    /**
     * This callback and the ones after it are empty in this stub. The library also has
     * onAttach(Context), and its callbacks set a flag that its manager checks, throwing
     * SuperNotCalledException when an override skips the super call. Here such an override goes
     * unnoticed.
     */
    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + (mIndex >= 0 ? " #" + mIndex : "")
                + (mFragmentId != 0 ? " id=0x" + Integer.toHexString(mFragmentId) : "")
                + (mTag != null ? " " + mTag : "") + "}";
    }
}
