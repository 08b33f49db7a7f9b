/*
 * Feeds an ExpandableListView with sync state: each group is a SyncStatusObject and its children
 * are the objects in that group's getPdfList(). Group and child rows inflate the same row layout
 * and keep their looked-up views in separate holder types stored in the row tag, so recycled rows
 * skip the findViewById calls. A group row shows a date label chosen from its creation, save and
 * sync times, plus an icon set by AppUtils. A child row shows its sync date or status, and when
 * the parent group is SYNC_OK it offers a resync button. That button queues the PDF through
 * UploadQueue and then refreshes both the child icon and the visible parent icon.
 */
package com.ixrebex.vaillantagenda.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.widget.data.SyncStatusObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SyncFragmentExpandableAdapter extends BaseExpandableListAdapter {

    Context mContext;
    /**
     * Held by reference, not copied, so changes the caller makes to this list appear once the list
     * view is refreshed.
     */
    List<SyncStatusObject> mListSyncObj;
    /**
     * One formatter is shared by every row; the pattern prints day/month/year, then a dash, then
     * 24-hour time.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm");

    public SyncFragmentExpandableAdapter(Context context, List<SyncStatusObject> objects) {
        this.mContext = context;
        this.mListSyncObj = objects;
    }

    @Override
    public int getGroupCount() {
        return mListSyncObj.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group's children are exactly the entries of its PDF list, so a group with an empty
        // list expands to nothing.
        return mListSyncObj.get(groupPosition).getPdfList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListSyncObj.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mListSyncObj.get(groupPosition).getPdfList().get(childPosition);
    }

    /**
     * Ids are plain positions, which is why hasStableIds returns false: after the data changes,
     * the same id can point to a different item.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        SyncStatusObject headerObj = mListSyncObj.get(groupPosition);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolderGroup holder;

        // Views are inflated and looked up only when no recycled row is given; otherwise the
        // holder saved in the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expandable_sync_status_row, parent, false);
            holder = new ViewHolderGroup();

            holder.tracingNumber = (TextView) convertView.findViewById(R.id.expandable_sync_row_label);
            holder.lastInfo = (TextView) convertView.findViewById(R.id.expandable_sync_row_last_sync);
            holder.uploadImage = (ImageView) convertView.findViewById(R.id.expandable_sync_row_upload_image);
            holder.reSync = (ImageView) convertView.findViewById(R.id.expandable_sync_row_reupload);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolderGroup) convertView.getTag();
        }

        // Set values
        holder.tracingNumber.setText(headerObj.getTracingNumber() + " - " + headerObj.getNomeCliente());
        // Resync is offered only on child rows, so group rows hide the button with GONE, which
        // also removes its space.
        holder.reSync.setVisibility(View.GONE);

        Long saveDate = headerObj.getLastSaveDate();
        Long syncDate = headerObj.getLastSyncDate();
        Long createDate = headerObj.getCreationDate();

        // Label choice from the three timestamps: with no sync and no save, the creation date is
        // shown; with a save but no sync, the save date; with a save later than the sync (e.g.
        // save 2000, sync 1000), both dates; otherwise, including save not later than sync or sync
        // without save, the sync date alone.
        if (syncDate == null && saveDate == null) {
            holder.lastInfo.setText("Ricevuto dal server il\n" + sdf.format(new Date(createDate)));
        } else if (syncDate == null && saveDate != null) {
            holder.lastInfo.setText("Modificato il\n" + sdf.format(new Date(saveDate)));
        } else if (saveDate != null && syncDate != null && saveDate > syncDate) {
            holder.lastInfo.setText("Sincronizzato il " + sdf.format(new Date(syncDate)) + "\n" + "ma modificato il " + sdf.format(new Date(saveDate)));
        } else {
            holder.lastInfo.setText("Sincronizzato il\n" + sdf.format(new Date(syncDate)));
        }

        // Set image
        try {
            AppUtils.setProperSyncAgendaIconStatus(mContext, headerObj.getTracingNumber(), holder.uploadImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set background
        if (isExpanded) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.expandable_selected_new));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        // These finals are captured by the resync listener below, which runs later, when the row
        // is clicked.
        final SyncStatusObject childObj = mListSyncObj.get(groupPosition).getPdfList().get(childPosition);
        final int groupPos = groupPosition;
        final ViewHolderChild holder;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expandable_sync_status_row, parent, false);
            holder = new ViewHolderChild();

            holder.pdfName = (TextView) convertView.findViewById(R.id.expandable_sync_row_label);
            // The size is set only at inflation; recycled child rows keep it because they come
            // back with the same holder.
            holder.pdfName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

            holder.lastSyncDate = (TextView) convertView.findViewById(R.id.expandable_sync_row_last_sync);
            holder.uploadImage = (ImageView) convertView.findViewById(R.id.expandable_sync_row_upload_image);
            holder.reSync = (ImageView) convertView.findViewById(R.id.expandable_sync_row_reupload);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolderChild) convertView.getTag();
        }

        // Set values
        holder.pdfName.setText(childObj.getTracingNumber());
        Long lastSyncDate = childObj.getLastSyncDate();
        if(lastSyncDate != null){
            // Here the Long itself is passed to format, which DateFormat accepts as milliseconds.
            holder.lastSyncDate.setText("Sincronizzato il \n" + sdf.format(childObj.getLastSyncDate()));
        }else{
            // With no sync date, only SYNC_IMPOSSIBLE gets the text saying the file is neither
            // synced nor on the tablet; every other status shows the plain not-synced label.
            if(childObj.getSyncStatus() == SyncStatusObject.SyncStatus.SYNC_IMPOSSIBLE){
                holder.lastSyncDate.setText("File non sincronizzato e non presente sul tablet");
            }else{
                holder.lastSyncDate.setText("Non sincronizzato");
            }
        }

        // Set image
        try {
            AppUtils.setProperSyncPdfIconStatus(mContext, childObj.getIdUploadQueue(), holder.uploadImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set background
        convertView.setBackgroundColor(mContext.getResources().getColor(R.color.expandable_child));

        // Set extra buttons
        if (mListSyncObj.get(groupPosition).getSyncStatus() == SyncStatusObject.SyncStatus.SYNC_OK) {
            holder.reSync.setVisibility(View.VISIBLE);

            final ViewHolderChild child = holder;
            // Set resync onClick
            holder.reSync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The PDF is queued first, so the icon lookups that follow see the updated
                    // queue.
                    UploadQueue.setSinglePdfToSend(mContext, childObj.getIdUploadQueue());
                    try {
                        AppUtils.setProperSyncPdfIconStatus(mContext, childObj.getIdUploadQueue(), child.uploadImage);
                        // The parent row is found by turning the group's packed position into a
                        // flat list position, then subtracting the first visible position to get
                        // its index among the on-screen rows; e.g. flat position 7 with first
                        // visible 5 gives child 2.
                        ExpandableListView listView = (ExpandableListView) parent;
                        int flatPos = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPos));
                        View groupRow = listView.getChildAt(flatPos - listView.getFirstVisiblePosition());
                        // getChildAt gives null when the group row is scrolled off screen; then
                        // only the child icon is refreshed, and the group icon is redrawn by
                        // getGroupView when that row is bound again.
                        if (groupRow != null) {
                            ImageView parentImageView = (ImageView) groupRow.findViewById(R.id.expandable_sync_row_upload_image);
                            AppUtils.setProperSyncAgendaIconStatus(mContext, mListSyncObj.get(groupPos).getTracingNumber(), parentImageView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.reSync.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Children cannot be selected, so taps on them do nothing as list selections; resync goes
     * through the button's own listener.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Holds a group row's views, found once at inflation and read back from the tag.
     */
    private static class ViewHolderGroup {
        TextView tracingNumber, lastInfo;
        ImageView uploadImage, reSync;
    }

    private static class ViewHolderChild {
        TextView pdfName, lastSyncDate;
        ImageView uploadImage, reSync;
    }
}
