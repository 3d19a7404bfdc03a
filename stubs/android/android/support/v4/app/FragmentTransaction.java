// Stand-in for android.support.v4.app.FragmentTransaction of the Android support library: own code
// written from the calls of the app, of Glide 3.7.0 and of the pager adapters here. A list of
// operations that its FragmentManager runs after commit, and reverses when popped off the back stack.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int OP_ADD = 1;
    private static final int OP_REPLACE = 2;
    private static final int OP_REMOVE = 3;
    private static final int OP_DETACH = 4;
    private static final int OP_ATTACH = 5;

    private static final class Op {
        final int cmd;
        final Fragment fragment;
        final int enterAnim;
        final int exitAnim;
        final ArrayList<Fragment> replaced = new ArrayList<>();
        boolean alreadyAdded;

        Op(int cmd, Fragment fragment, int enterAnim, int exitAnim) {
            this.cmd = cmd;
            this.fragment = fragment;
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
        }
    }

    private final FragmentManager mManager;
    private final ArrayList<Op> mOps = new ArrayList<>();
    private int mEnterAnim;
    private int mExitAnim;
    private boolean mAddToBackStack;
    private boolean mCommitted;
    int mBackStackId = -1;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return op(OP_ADD, 0, fragment, tag);
    }

    FragmentTransaction add(int containerId, Fragment fragment, String tag) {
        return op(OP_ADD, containerId, fragment, tag);
    }

    public FragmentTransaction replace(int containerId, Fragment fragment) {
        if (containerId == 0) {
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        }
        return op(OP_REPLACE, containerId, fragment, null);
    }

    public FragmentTransaction remove(Fragment fragment) {
        return op(OP_REMOVE, 0, fragment, null);
    }

    FragmentTransaction detach(Fragment fragment) {
        return op(OP_DETACH, 0, fragment, null);
    }

    FragmentTransaction attach(Fragment fragment) {
        return op(OP_ATTACH, 0, fragment, null);
    }

    /** Animations for the views of the fragments that the following operations bring in and take out. */
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        mEnterAnim = enter;
        mExitAnim = exit;
        return this;
    }

    /**
     * The name is ignored here, so an entry cannot be found by name later; the support library
     * keeps it for popBackStack(name) and the entry's getName.
     */
    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        return this;
    }

    /** Schedules the transaction; returns its back stack id, or -1 when not added to the back stack. */
    public int commit() {
        // This commit never checks whether the host's state was already saved, unlike the support
        // library's commit, which throws IllegalStateException in that case.
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        mBackStackId = mAddToBackStack ? mManager.allocBackStackId() : -1;
        mManager.enqueue(this::execute);
        return mBackStackId;
    }

    public int commitAllowingStateLoss() {
        return commit();
    }

    /** Runs the transaction at once (the pager adapters' updates). */
    void commitNowAllowingStateLoss() {
        // Nothing here stops a transaction that was added to the back stack, while the support
        // library's commitNow variants throw IllegalStateException for one.
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        execute();
    }

    private FragmentTransaction op(int cmd, int containerId, Fragment fragment, String tag) {
        if (tag != null) {
            if (fragment.mTag != null && !tag.equals(fragment.mTag)) {
                throw new IllegalStateException("Can't change tag of fragment " + fragment
                        + ": was " + fragment.mTag + " now " + tag);
            }
            fragment.mTag = tag;
        }
        if (containerId != 0) {
            if (fragment.mFragmentId != 0 && fragment.mFragmentId != containerId) {
                throw new IllegalStateException("Can't change container ID of fragment " + fragment
                        + ": was " + fragment.mFragmentId + " now " + containerId);
            }
            fragment.mFragmentId = containerId;
            fragment.mContainerId = containerId;
        }
        mOps.add(new Op(cmd, fragment, mEnterAnim, mExitAnim));
        return this;
    }

    /** Runs the operations; a back stack entry keeps the fragments it touched for a later pop. */
    void execute() {
        int nesting = mAddToBackStack ? 1 : 0;
        for (Op op : mOps) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case OP_ADD:
                    f.mBackStackNesting += nesting;
                    mManager.addFragment(f, op.enterAnim);
                    break;
                case OP_REPLACE:
                    for (Fragment old : mManager.addedIn(f.mContainerId)) {
                        if (old == f) {
                            op.alreadyAdded = true;
                        } else {
                            op.replaced.add(old);
                            old.mBackStackNesting += nesting;
                            mManager.removeFragment(old, op.exitAnim);
                        }
                    }
                    if (!op.alreadyAdded) {
                        f.mBackStackNesting += nesting;
                        mManager.addFragment(f, op.enterAnim);
                    }
                    break;
                case OP_REMOVE:
                    f.mBackStackNesting += nesting;
                    mManager.removeFragment(f, op.exitAnim);
                    break;
                case OP_DETACH:
                    mManager.detachFragment(f);
                    break;
                case OP_ATTACH:
                    mManager.attachFragment(f);
                    break;
                default:
                    throw new IllegalStateException("Unknown op " + op.cmd);
            }
        }
        if (mAddToBackStack) {
            mManager.addToBackStack(this);
        }
    }

    /** Reverses the operations, last first. */
    void popFromBackStack() {
        for (int i = mOps.size() - 1; i >= 0; i--) {
            Op op = mOps.get(i);
            Fragment f = op.fragment;
            switch (op.cmd) {
                case OP_ADD:
                    f.mBackStackNesting--;
                    mManager.removeFragment(f, 0);
                    break;
                case OP_REPLACE:
                    if (!op.alreadyAdded) {
                        f.mBackStackNesting--;
                        mManager.removeFragment(f, 0);
                    }
                    for (Fragment old : op.replaced) {
                        old.mBackStackNesting--;
                        mManager.addFragment(old, 0);
                    }
                    break;
                case OP_REMOVE:
                    f.mBackStackNesting--;
                    mManager.addFragment(f, 0);
                    break;
                // A pop leaves detach and attach operations as they are here, while the support
                // library reattaches a detached fragment and detaches an attached one when
                // popping.
                default:
                    break;
            }
        }
    }
}
