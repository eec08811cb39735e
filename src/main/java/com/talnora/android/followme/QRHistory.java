/*
 * Lists the QR codes the user has scanned, newest first, from the userScannedCodes table and lets
 * them open or remove an entry. The history cursor holds the query's columns in the order _id,
 * fullUri, date, type; it backs the list adapter and is read by position in openItem and
 * removeItem. A tap opens the entry's URI, and a long press opens a context menu whose Remove
 * choice asks for confirmation before deleting the row and rebuilding the list.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class QRHistory extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {

    Context ctx;
    /**
     * Closed and replaced whenever the list is rebuilt and closed again in onDestroy; the column
     * indexes used below depend on the query's column order.
     */
    Cursor history;
    /**
     * Set when the context menu opens and read later by the menu choice and the confirmation
     * dialog, which run after the menu's own callback has returned.
     */
    int selectedPosition;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_history);
        ctx = this;
        defaultBar.setTitle(SyncEngine.localizeString(ctx, "QR History"));
    }

    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up codes scanned while the screen was hidden.
        setupQrHistoryList();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (history != null) history.close();
    }

    private void setupQrHistoryList() {
        String query = "SELECT rowid as _id, fullUri, date, type FROM userScannedCodes ORDER BY date DESC";

        // This runs on every onResume and after each removal, each time building a new cursor and
        // adapter; the cursor it replaces is closed.
        if (history != null) history.close();
        history = UserDatabase.getDatabase(this).rawQuery(query, null);

        String[] from =
                new String[] { "fullUri", "date" };
        int[] to =
                new int[]{ R.id.list_complex_title,
                        R.id.list_complex_caption };

        QRListAdapter adapter =
                new QRListAdapter(this, R.layout.generic_list_row, history, from, to);

        setListAdapter(adapter);

        getListView().setOnItemClickListener(this);

        registerForContextMenu(getListView());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        openItem(position);

    }

    private void openItem(int position) {
        history.moveToPosition(position);

        // Column 1 is fullUri, the scanned link that is launched as the entry's action.
        String urlString = history.getString(1);
        Uri link = Uri.parse(urlString);
        FMUriLauncher.launchUri(ctx, link);
    }

    private void removeItem(int position) {
        history.moveToPosition(position);
        // Column 0 is the rowid aliased as _id; after deleting, the list is rebuilt because the
        // old cursor does not reflect the deletion.
        UserDatabase.getDatabase(this).execSQL("DELETE FROM userScannedCodes WHERE rowId = ?", new String[]{history.getString(0)});
        setupQrHistoryList();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selectedPosition = info.position;
        menu.setHeaderTitle("History");
        menu.add(SyncEngine.localizeString(ctx, "Open"));
        menu.add(SyncEngine.localizeString(ctx, "Remove"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Choices are matched by their titles, so these localizeString keys must stay identical to
        // those used in onCreateContextMenu or the choice is ignored.
        if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Open"))) {
            openItem(selectedPosition);
        } else if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Remove"))) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(SyncEngine.localizeString(ctx, "Remove"));
            builder.setMessage(SyncEngine.localizeString(ctx, "Are you sure you want to remove this item?"));
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    removeItem(selectedPosition);
                }
            });

            builder.setNegativeButton(SyncEngine.localizeString(ctx, "No"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // True is returned for every item, including ones that matched neither title.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A non-repeated Back press is tracked here, so its key-up goes back (onBackPressed).
        // Repeats and other keys pass through.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class QRListAdapter extends SimpleCursorAdapter {
        private Context context;

        public QRListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);

            this.context = context;
        }

        /**
         * All binding happens here, so the from and to columns given to the constructor are not
         * what fills the row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewHolder holder;
            View rowView = convertView;


            if (convertView == null) {
                holder = new ListViewHolder();
                // New rows come from ListUtils rather than the layout given to the constructor;
                // ViewHolder tags let recycled rows skip the findViewById lookups.
                rowView = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) rowView.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) rowView.findViewById(R.id.list_complex_caption);
                rowView.setTag(holder);

            } else {
                holder = (ListViewHolder) convertView.getTag();
            }


            Cursor c = getCursor();
            c.moveToPosition(position);

            SimpleDateFormat dateFormat = Temporal.getDateTimeFormat(ctx);
            // The date column is stored in seconds and Date needs milliseconds, so 90 becomes
            // 90000.
            Date internalDate = new Date(c.getLong(2) * 1000L);


            // The stored type is used as the title when present; without one the raw scanned URI
            // is shown instead.
            if (!c.isNull(3)) {
                holder.listTitle.setText(c.getString(3));
            } else {
                holder.listTitle.setText(c.getString(1));
            }
            holder.listCaption.setText(dateFormat.format(internalDate));


            holder.listCaption.setVisibility(View.VISIBLE);

            ListUtils.setTitleViewParams(holder.listTitle);

            // Prevent the list text from being shrunk too small to read.
            ListUtils.enforceTextSizeLimits(context, holder.listTitle);
            ListUtils.enforceTextSizeLimits(context, holder.listCaption);

            return rowView;
        }

    }
}
