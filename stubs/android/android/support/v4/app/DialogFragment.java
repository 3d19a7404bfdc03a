// Stand-in for android.support.v4.app.DialogFragment of the Android support library: own code
// written from the app's calls. Added without a container, it shows its view in a Dialog while it
// is started; dismiss() closes the dialog and takes the fragment out (popping the back stack entry
// it was shown with), and a dialog closed by the user takes the fragment out too.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
    private Dialog mDialog;
    private boolean mShowsDialog = true;
    private boolean mDismissed = true;
    private boolean mViewDestroyed;
    private int mBackStackId = -1;

    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    public int show(FragmentTransaction transaction, String tag) {
        mDismissed = false;
        transaction.add(this, tag);
        mBackStackId = transaction.commit();
        return mBackStackId;
    }

    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        mViewDestroyed = true;
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mBackStackId >= 0) {
            getFragmentManager().popBackStack(mBackStackId);
            mBackStackId = -1;
        } else {
            // This stub always commits allowing state loss; the library's dismiss() uses commit(),
            // which throws after the activity's state is saved, and only
            // dismissAllowingStateLoss() allows the loss.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    @Override
    LayoutInflater getLayoutInflaterForView(Bundle savedInstanceState) {
        if (!mShowsDialog) {
            return super.getLayoutInflaterForView(savedInstanceState);
        }
        mDialog = onCreateDialog(savedInstanceState);
        return LayoutInflater.from(mDialog.getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShowsDialog = mContainerId == 0;
        mDismissed = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mDialog == null) {
            return;
        }
        if (mView != null) {
            mDialog.setContentView(mView);
        }
        // Unlike the library, no cancel listener is set and no saved dialog state is restored
        // here.
        mDialog.setOwnerActivity(getActivity());
        mDialog.setOnDismissListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog != null && !mDismissed) {
            mViewDestroyed = false;
            mDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null) {
            mDialog.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDialog != null) {
            mViewDestroyed = true;
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!mViewDestroyed) {
            dismiss();
        }
    }
}
