// Stand-in for android.support.v4.app.FragmentManager of the Android support library: own code
// written from the calls of the app and of Glide 3.7.0. It keeps the fragments of one host (an
// activity, or a parent fragment for a child manager) and moves them through their lifecycle in
// step with it: attach, create, view into its container, activity created, start, resume, and back
// down. Committed transactions run on the main looper, as in the library; the back stack keeps
// them so that they can be reversed.
package android.support.v4.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    private static final String STATE_ADDED = "added";
    private static final String STATE_CHILDREN = "android:support:children";
    private static final String STATE_VIEWS = "android:support:views";

    private final FragmentActivity mActivity;
    private final Fragment mParent;
    private final ArrayList<Fragment> mAdded = new ArrayList<>();
    private final SparseArray<Fragment> mActive = new SparseArray<>();
    private final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private final ArrayList<Runnable> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExecPending = new Runnable() {
        @Override
        public void run() {
            execPendingActions();
        }
    };
    private int mCurState = INITIALIZING;
    private int mNextIndex;
    private int mNextBackStackId;
    private boolean mExecuting;

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (mAdded.get(i).mFragmentId == id) {
                return mAdded.get(i);
            }
        }
        for (int i = mActive.size() - 1; i >= 0; i--) {
            if (mActive.valueAt(i).mFragmentId == id) {
                return mActive.valueAt(i);
            }
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (tag.equals(mAdded.get(i).mTag)) {
                return mAdded.get(i);
            }
        }
        for (int i = mActive.size() - 1; i >= 0; i--) {
            if (tag.equals(mActive.valueAt(i).mTag)) {
                return mActive.valueAt(i);
            }
        }
        return null;
    }

    /** Puts a reference to an active fragment into the bundle; getFragment finds it again after a restore. */
    public void putFragment(Bundle bundle, String key, Fragment fragment) {
        if (fragment.mIndex < 0 || mActive.get(fragment.mIndex) != fragment) {
            throw new IllegalStateException("Fragment " + fragment + " is not currently in the FragmentManager");
        }
        bundle.putInt(key, fragment.mIndex);
    }

    public Fragment getFragment(Bundle bundle, String key) {
        int index = bundle.getInt(key, -1);
        if (index == -1) {
            return null;
        }
        Fragment fragment = mActive.get(index);
        if (fragment == null) {
            throw new IllegalStateException("Fragment no longer exists for key " + key + ": index " + index);
        }
        return fragment;
    }

    FragmentActivity getHost() {
        return mParent != null ? mParent.mActivity : mActivity;
    }

    int allocBackStackId() {
        return mNextBackStackId++;
    }

    void enqueue(Runnable action) {
        synchronized (mPending) {
            mPending.add(action);
        }
        mHandler.removeCallbacks(mExecPending);
        mHandler.post(mExecPending);
    }

    /** Runs the committed transactions and pops; those committed meanwhile run in the same call. */
    void execPendingActions() {
        // A nested call returns at once here. The library throws IllegalStateException on
        // recursive entry, and also when called off the main thread, which this stub does not
        // check.
        if (mExecuting) {
            return;
        }
        while (true) {
            ArrayList<Runnable> actions;
            synchronized (mPending) {
                if (mPending.isEmpty()) {
                    break;
                }
                actions = new ArrayList<>(mPending);
                mPending.clear();
            }
            mHandler.removeCallbacks(mExecPending);
            mExecuting = true;
            try {
                for (Runnable action : actions) {
                    action.run();
                }
            } finally {
                mExecuting = false;
            }
        }
    }

    /** Moves the host to a new state and every fragment with it. */
    void dispatch(int state) {
        mCurState = state;
        for (Fragment fragment : activeFragments()) {
            moveToState(fragment, targetState(fragment));
        }
        execPendingActions();
    }

    void dispatchLowMemory() {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            fragment.onLowMemory();
            if (fragment.mChildFragmentManager != null) {
                fragment.mChildFragmentManager.dispatchLowMemory();
            }
        }
    }

    private List<Fragment> activeFragments() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < mActive.size(); i++) {
            fragments.add(mActive.valueAt(i));
        }
        return fragments;
    }

    private int targetState(Fragment fragment) {
        return fragment.mAdded && !fragment.mDetached ? mCurState : Math.min(mCurState, CREATED);
    }

    void addFragment(Fragment fragment, int enterAnim) {
        if (fragment.mAdded) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        if (fragment.mIndex < 0) {
            fragment.mIndex = mNextIndex++;
            mActive.put(fragment.mIndex, fragment);
        }
        fragment.mAdded = true;
        mAdded.add(fragment);
        fragment.mNextAnim = enterAnim;
        moveToState(fragment, targetState(fragment));
    }

    /** Takes a fragment out; one that a back stack entry may bring back keeps its instance, without view. */
    void removeFragment(Fragment fragment, int exitAnim) {
        mAdded.remove(fragment);
        fragment.mAdded = false;
        fragment.mNextAnim = exitAnim;
        if (fragment.mBackStackNesting > 0) {
            moveToState(fragment, Math.min(mCurState, CREATED));
        } else {
            moveToState(fragment, INITIALIZING);
            mActive.remove(fragment.mIndex);
            fragment.mIndex = -1;
        }
    }

    void detachFragment(Fragment fragment) {
        fragment.mDetached = true;
        if (fragment.mAdded) {
            mAdded.remove(fragment);
            fragment.mAdded = false;
        }
        moveToState(fragment, targetState(fragment));
    }

    void attachFragment(Fragment fragment) {
        fragment.mDetached = false;
        if (!fragment.mAdded) {
            mAdded.add(fragment);
            fragment.mAdded = true;
        }
        moveToState(fragment, targetState(fragment));
    }

    List<Fragment> addedIn(int containerId) {
        ArrayList<Fragment> fragments = new ArrayList<>();
        for (Fragment fragment : mAdded) {
            if (fragment.mContainerId == containerId) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    void addToBackStack(FragmentTransaction transaction) {
        mBackStack.add(transaction);
    }

    /** Pops the top entry, or every entry down to the one with the given id (inclusive). */
    void popBackStack(final int id) {
        // The library has no one-argument form. Its popBackStack(id, flags) keeps the entry with
        // that id unless POP_BACK_STACK_INCLUSIVE is given, and it throws IllegalArgumentException
        // for a negative id. Here a negative id pops the top entry.
        enqueue(new Runnable() {
            @Override
            public void run() {
                popBackStackState(id);
            }
        });
    }

    boolean popBackStackImmediate() {
        // No saved-state check is made here; the library throws IllegalStateException when this is
        // called after onSaveInstanceState.
        execPendingActions();
        return popBackStackState(-1);
    }

    private boolean popBackStackState(int id) {
        int bottom = mBackStack.size() - 1;
        if (id >= 0) {
            while (bottom >= 0 && mBackStack.get(bottom).mBackStackId != id) {
                bottom--;
            }
        }
        if (bottom < 0) {
            return false;
        }
        for (int i = mBackStack.size() - 1; i >= bottom; i--) {
            mBackStack.remove(i).popFromBackStack();
        }
        return true;
    }

    void moveToState(Fragment f, int newState) {
        if (f.mState < newState) {
            if (f.mState == INITIALIZING) {
                f.mActivity = getHost();
                f.mFragmentManager = this;
                f.mParentFragment = mParent;
                f.onAttach(f.mActivity);
                if (f.mRetaining) {
                    f.mRetaining = false;
                } else {
                    f.onCreate(f.mSavedFragmentState);
                }
                if (f.mSavedFragmentState != null && f.mSavedFragmentState.containsKey(STATE_CHILDREN)) {
                    f.getChildFragmentManager().restoreAllState(f.mSavedFragmentState.getBundle(STATE_CHILDREN), null);
                }
                f.mState = CREATED;
                dispatchChild(f, CREATED);
            }
            if (f.mState == CREATED && newState > CREATED) {
                createView(f);
                f.onActivityCreated(f.mSavedFragmentState);
                if (f.mView != null && f.mSavedFragmentState != null) {
                    SparseArray<Parcelable> views = f.mSavedFragmentState.getSparseParcelableArray(STATE_VIEWS);
                    if (views != null) {
                        f.mView.restoreHierarchyState(views);
                    }
                }
                f.mSavedFragmentState = null;
                f.mState = ACTIVITY_CREATED;
                dispatchChild(f, ACTIVITY_CREATED);
            }
            if (f.mState == ACTIVITY_CREATED && newState > ACTIVITY_CREATED) {
                f.onStart();
                f.mState = STARTED;
                dispatchChild(f, STARTED);
            }
            if (f.mState == STARTED && newState > STARTED) {
                f.onResume();
                f.mState = RESUMED;
                dispatchChild(f, RESUMED);
            }
        } else {
            if (f.mState == RESUMED && newState < RESUMED) {
                dispatchChild(f, STARTED);
                f.onPause();
                f.mState = STARTED;
            }
            if (f.mState == STARTED && newState < STARTED) {
                dispatchChild(f, ACTIVITY_CREATED);
                f.onStop();
                f.mState = ACTIVITY_CREATED;
            }
            if (f.mState == ACTIVITY_CREATED && newState < ACTIVITY_CREATED) {
                dispatchChild(f, CREATED);
                f.onDestroyView();
                // The view hierarchy state is not saved before the view goes, unlike the library.
                // The library keeps it so that a detached or back-stacked fragment gets its view
                // state back when its view is created again.
                destroyView(f);
                f.mState = CREATED;
            }
            if (f.mState == CREATED && newState < CREATED) {
                dispatchChild(f, INITIALIZING);
                if (f.mRetainInstance && mParent == null && mActivity.mRetaining) {
                    f.mRetaining = true;
                } else {
                    f.onDestroy();
                }
                f.mChildFragmentManager = null;
                f.onDetach();
                f.mState = INITIALIZING;
                f.mActivity = null;
                f.mParentFragment = null;
            }
        }
    }

    private static void dispatchChild(Fragment f, int state) {
        if (f.mChildFragmentManager != null) {
            f.mChildFragmentManager.dispatch(state);
        }
    }

    private void createView(Fragment f) {
        ViewGroup container = null;
        if (f.mContainerId != 0) {
            View found = mParent != null
                    ? (mParent.mView != null ? mParent.mView.findViewById(f.mContainerId) : null)
                    : mActivity.findViewById(f.mContainerId);
            if (!(found instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(f.mContainerId) + " for fragment " + f);
            }
            container = (ViewGroup) found;
        }
        f.mContainer = container;
        f.mView = f.onCreateView(f.getLayoutInflaterForView(f.mSavedFragmentState), container, f.mSavedFragmentState);
        if (f.mView != null) {
            if (container != null) {
                container.addView(f.mView);
                if (f.mNextAnim != 0) {
                    f.mView.startAnimation(AnimationUtils.loadAnimation(f.mActivity, f.mNextAnim));
                }
            }
            f.onViewCreated(f.mView, f.mSavedFragmentState);
        }
        f.mNextAnim = 0;
    }

    private void destroyView(Fragment f) {
        final View view = f.mView;
        final ViewGroup container = f.mContainer;
        if (view != null && container != null) {
            if (f.mNextAnim != 0 && mCurState >= STARTED) {
                // the leaving view stays drawn in its container until its exit animation ends
                Animation animation = AnimationUtils.loadAnimation(f.mActivity, f.mNextAnim);
                container.startViewTransition(view);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                container.endViewTransition(view);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(animation);
            }
            container.removeView(view);
        }
        f.mNextAnim = 0;
        f.mView = null;
        f.mContainer = null;
    }

    /** The fragment's own saved state, its children's and its views'. */
    Bundle saveFragmentState(Fragment f) {
        Bundle state = new Bundle();
        f.onSaveInstanceState(state);
        if (f.mChildFragmentManager != null) {
            state.putBundle(STATE_CHILDREN, f.mChildFragmentManager.saveAllState());
        }
        if (f.mView != null) {
            SparseArray<Parcelable> views = new SparseArray<>();
            f.mView.saveHierarchyState(views);
            state.putSparseParcelableArray(STATE_VIEWS, views);
        }
        return state;
    }

    /** Saves the added fragments, in order, as plain bundles (the back stack is not kept). */
    Bundle saveAllState() {
        execPendingActions();
        ArrayList<Bundle> added = new ArrayList<>();
        // Only added fragments are saved. The library saves every active fragment, so a detached
        // one (such as a pager page out of view) or one kept only for a back stack entry is not
        // brought back here.
        for (Fragment f : mAdded) {
            Bundle saved = new Bundle();
            saved.putString("class", f.getClass().getName());
            saved.putInt("index", f.mIndex);
            saved.putInt("id", f.mFragmentId);
            saved.putInt("container", f.mContainerId);
            saved.putString("tag", f.mTag);
            saved.putBundle("arguments", f.mArguments);
            saved.putBundle("state", f.mState > INITIALIZING ? saveFragmentState(f) : f.mSavedFragmentState);
            added.add(saved);
        }
        Bundle state = new Bundle();
        state.putParcelableArrayList(STATE_ADDED, added);
        return state;
    }

    /** Brings back the fragments of saveAllState: the retained instances, new ones for the rest. */
    void restoreAllState(Bundle state, List<Fragment> retained) {
        if (state == null) {
            return;
        }
        ArrayList<Bundle> added = state.getParcelableArrayList(STATE_ADDED);
        for (Bundle saved : added) {
            int index = saved.getInt("index");
            Fragment f = null;
            if (retained != null) {
                for (Fragment candidate : retained) {
                    if (candidate.mIndex == index) {
                        f = candidate;
                    }
                }
            }
            if (f == null) {
                f = instantiate(saved.getString("class"));
                f.mIndex = index;
                f.mArguments = saved.getBundle("arguments");
            }
            f.mFragmentId = saved.getInt("id");
            f.mContainerId = saved.getInt("container");
            f.mTag = saved.getString("tag");
            f.mSavedFragmentState = saved.getBundle("state");
            f.mAdded = true;
            f.mDetached = false;
            f.mBackStackNesting = 0;
            mActive.put(index, f);
            mAdded.add(f);
            mNextIndex = Math.max(mNextIndex, index + 1);
        }
    }

    ArrayList<Fragment> retainedFragments() {
        ArrayList<Fragment> retained = new ArrayList<>();
        for (Fragment f : mAdded) {
            if (f.mRetainInstance) {
                retained.add(f);
            }
        }
        return retained.isEmpty() ? null : retained;
    }

    private Fragment instantiate(String className) {
        try {
            Class<?> fragmentClass = Class.forName(className, true, getHost().getClassLoader());
            return (Fragment) fragmentClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // The library throws Fragment.InstantiationException here rather than
            // IllegalStateException.
            throw new IllegalStateException("Unable to instantiate fragment " + className
                    + ": make sure it is public and has an empty public constructor", e);
        }
    }
}
