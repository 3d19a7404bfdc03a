// Stand-in for android.support.v7.app.AlertDialog of the Android support library: own code written
// from the app's calls, which build a list dialog: the adapter's rows in a list; tapping a row tells
// the listener its position and closes the dialog.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AlertDialog extends Dialog {

    AlertDialog(Context context, ListAdapter adapter, final DialogInterface.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onClick(AlertDialog.this, position);
                }
                dismiss();
            }
        });
        setContentView(list);
    }

    public static class Builder {
        private final Context mContext;
        private ListAdapter mAdapter;
        private DialogInterface.OnClickListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            mAdapter = adapter;
            mListener = listener;
            return this;
        }

        public AlertDialog create() {
            return new AlertDialog(mContext, mAdapter, mListener);
        }
    }
}
