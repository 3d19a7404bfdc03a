/*
 * Confirmation dialog for deleting one profile. newInstance stores the profile id in the fragment
 * arguments, and onAttach requires the host activity to implement DeleteProfileListener. Confirm
 * passes the stored id to that listener and then dismisses; cancel only dismisses. The dialog
 * deletes nothing itself.
 */
package com.amazon.edu.dialog.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseDialogFragment;

/*
  Asks the parent to confirm before a child's profile is deleted.
 */
public class DeleteProfileAlertDialogFragment extends BaseDialogFragment {

    private static final String PROFILE_ID_KEY = "PROFILE_ID";

    private DeleteProfileListener mListener;

    public interface DeleteProfileListener {
        void onProfileDelete(String profileId);
    }

    /**
     * The id goes into the arguments rather than a field because the system restores arguments
     * when it recreates the fragment.
     */
    public static DeleteProfileAlertDialogFragment newInstance(String profileId) {
        DeleteProfileAlertDialogFragment fragment = new DeleteProfileAlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(PROFILE_ID_KEY, profileId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here surfaces a host without the listener at attach time, rather than at the
        // confirm tap.
        if (!(activity instanceof DeleteProfileListener)) {
            throw new IllegalStateException(activity.getClass().getSimpleName() +
                    " must implement DeleteProfileListener");
        }
        mListener = (DeleteProfileListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_delete_profile, container, false);

        view.findViewById(R.id.delete_profile_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.delete_profile_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on onAttach having set mListener; the id is whatever newInstance was
                // given, null included.
                mListener.onProfileDelete(getArguments().getString(PROFILE_ID_KEY));
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        // Dropping the reference keeps the fragment from holding on to the activity after it
        // detaches.
        mListener = null;
        super.onDetach();
    }
}
