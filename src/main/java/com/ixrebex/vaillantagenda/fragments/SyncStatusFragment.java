/*
 * Shows the sync state of every Attivita, and of each upload queued for it, in an expandable list.
 * When the view is built, fillListSyncObjects reads all Attivita rows, newest id first, through
 * the content resolver. For each row it queries the UploadQueue rows whose Attivita_TN equals that
 * row's _id, and it maps the stored flags to a SyncStatus. The resulting SyncStatusObject list
 * feeds SyncFragmentExpandableAdapter; when the list is empty, an empty-state text is shown
 * instead. A group-expand listener keeps at most one group open at a time.
 */
package com.ixrebex.vaillantagenda.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.SyncFragmentExpandableAdapter;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.widget.data.SyncStatusObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SyncStatusFragment extends Fragment {

    /**
     * Set by the constructor argument or by the attaching Activity in onAttach. It serves the
     * content resolver queries and the adapter.
     */
    Context mContext;

    ExpandableListView mExpListView;
    List<SyncStatusObject> mListSyncObj;

    /**
     * Index of the group expanded most recently, or -1 before any expansion. Collapsing a group by
     * hand does not reset it.
     */
    int lastExpandedPosition = -1;

    public SyncStatusFragment(Context ctx) {
        mContext = ctx;
    }

    /**
     * With this constructor the context comes only from onAttach, which runs before onCreateView.
     */
    public SyncStatusFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Overwrites any context given to the constructor, so later queries use the attached
        // Activity.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sync_status, container, false);
        mExpListView = (ExpandableListView) rootView.findViewById(R.id.fragment_sync_status_exp_listview);
        // mExpListView is assigned before setUIListeners needs it. The list is filled before the
        // emptiness check below.
        mListSyncObj = fillListSyncObjects();
        setUIListeners(rootView);

        // With no Attivita rows, no adapter is set and only the empty-state text is made visible.
        if (mListSyncObj.size() == 0) {
            rootView.findViewById(R.id.fragment_sync_status_nolibretti_txt).setVisibility(View.VISIBLE);
        } else {
            SyncFragmentExpandableAdapter mExpAdapter = new SyncFragmentExpandableAdapter(mContext,mListSyncObj);
            mExpListView.setAdapter(mExpAdapter);
        }
        return rootView;
    }

    private void setUIListeners(View rootView) {
        rootView.findViewById(R.id.fragment_sync_status_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button closes the whole host Activity, not just this fragment.
                getActivity().finish();
            }
        });

        mExpListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // When a different group opens, the one opened before is collapsed; expanding the
                // same group again changes nothing. E.g. open group 2, then group 5: group 2
                // collapses and lastExpandedPosition becomes 5.
                if(lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    mExpListView.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });
    }

    /**
     * Returns one entry per Attivita, each carrying its upload entries as a nested list. An
     * exception on any row, such as a date that sdfFULL cannot parse, ends the scan, so the
     * entries built before it are returned. The Attivita cursor is closed in every case.
     */
    private List<SyncStatusObject> fillListSyncObjects() {
        List<SyncStatusObject> tmpListSyncObj = new ArrayList<>();
        SimpleDateFormat sdfFULL = DateUtils.getSdf(DateUtils.Format.FULL);

        Cursor cAttivita = mContext.getContentResolver().query(Attivita.AttivitaContract.CONTENT_URI, Attivita.AttivitaContract.ALL_SELECTION, null, null, "_id DESC");
        try {

            while (cAttivita.moveToNext()) {
                // One query per Attivita, filtered by Attivita_TN equal to that row's _id, newest
                // upload first.
                Cursor cUpload = mContext.getContentResolver().query(UploadQueue.UploadQueueContract.CONTENT_URI,
                        UploadQueue.UploadQueueContract.ALL_SELECTION,
                        "Attivita_TN = ? ",
                        new String[]{cAttivita.getString(cAttivita.getColumnIndex("_id"))},
                        "_id DESC");

                List<SyncStatusObject> tmpListPdfStatus = new ArrayList<>();
                try {
                    while (cUpload.moveToNext()) {
                        SyncStatusObject syncPdfObj = new SyncStatusObject();
                        // Keeps only the text after the last '/', e.g. "a/b/c.pdf" gives "c.pdf";
                        // a name with no '/' is kept whole.
                        String[] splittedFileName = cUpload.getString(cUpload.getColumnIndex("FileName")).split("/");
                        syncPdfObj.setTracingNumber(splittedFileName[splittedFileName.length-1]);
                        String lastSyncDateString = cUpload.getString(cUpload.getColumnIndex("UploadDate"));

                        // A null UploadDate is stored as null instead of being parsed.
                        if(lastSyncDateString != null) {
                            syncPdfObj.setLastSyncDate(sdfFULL.parse(lastSyncDateString).getTime());
                        } else {
                            syncPdfObj.setLastSyncDate(null);
                        }

                        syncPdfObj.setIdUploadQueue(cUpload.getInt(cUpload.getColumnIndex("_id")));

                        // The flags are tested in priority order and the first positive one wins:
                        // FileNotFound, FirstSyncFailed, ToSend, Uploaded. When none is set, the
                        // status is NEVER_SYNCED. E.g. FirstSyncFailed=1 together with Uploaded=1
                        // gives SYNC_FAILED.
                        if (cUpload.getInt(cUpload.getColumnIndex("FileNotFound")) > 0) {
                            syncPdfObj.setSyncStatus(SyncStatusObject.SyncStatus.SYNC_IMPOSSIBLE);
                        } else if (cUpload.getInt(cUpload.getColumnIndex("FirstSyncFailed")) > 0) {
                            syncPdfObj.setSyncStatus(SyncStatusObject.SyncStatus.SYNC_FAILED);
                        } else if (cUpload.getInt(cUpload.getColumnIndex("ToSend")) > 0) {
                            syncPdfObj.setSyncStatus(SyncStatusObject.SyncStatus.SYNC_WAITING);
                        } else if (cUpload.getInt(cUpload.getColumnIndex("Uploaded")) > 0) {
                            syncPdfObj.setSyncStatus(SyncStatusObject.SyncStatus.SYNC_OK);
                        } else {
                            syncPdfObj.setSyncStatus(SyncStatusObject.SyncStatus.NEVER_SYNCED);
                        }
                        tmpListPdfStatus.add(syncPdfObj);
                    }
                } finally {
                    // Closes the upload cursor even when parsing fails, before the exception
                    // reaches the outer catch.
                    cUpload.close();
                }

                SyncStatusObject syncObj = new SyncStatusObject();
                syncObj.setTracingNumber(cAttivita.getString(cAttivita.getColumnIndex("_id")));
                syncObj.setNomeCliente( cAttivita.getString(cAttivita.getColumnIndex("Cliente_Nome_Cognome")));

                String lastSyncDate = cAttivita.getString(cAttivita.getColumnIndex("LastSyncDate"));
                String lastSaveDate = cAttivita.getString(cAttivita.getColumnIndex("LastSaveDate"));
                String creationDate = cAttivita.getString(cAttivita.getColumnIndex("CreationDate"));

                if(lastSyncDate != null) {
                    syncObj.setLastSyncDate(sdfFULL.parse(lastSyncDate).getTime());
                } else {
                    syncObj.setLastSyncDate(null);
                }

                // CreationDate has no null branch, so a null or unparseable value goes to the
                // outer catch and ends the scan.
                syncObj.setCreationDate(sdfFULL.parse(creationDate).getTime());

                if (lastSaveDate != null) {
                    syncObj.setLastSaveDate(sdfFULL.parse(lastSaveDate).getTime());
                } else {
                    syncObj.setLastSaveDate(null);
                }

                // Uses the same priority order as the uploads, but has no FileNotFound case and
                // checks Synced in place of Uploaded.
                if (cAttivita.getInt(cAttivita.getColumnIndex("FirstSyncFailed")) > 0) {
                    syncObj.setSyncStatus(SyncStatusObject.SyncStatus.SYNC_FAILED);
                } else if (cAttivita.getInt(cAttivita.getColumnIndex("ToSend")) > 0) {
                    syncObj.setSyncStatus(SyncStatusObject.SyncStatus.SYNC_WAITING);
                } else if (cAttivita.getInt(cAttivita.getColumnIndex("Synced")) > 0) {
                    syncObj.setSyncStatus(SyncStatusObject.SyncStatus.SYNC_OK);
                } else {
                    syncObj.setSyncStatus(SyncStatusObject.SyncStatus.NEVER_SYNCED);
                }

                syncObj.setPdfList(tmpListPdfStatus);
                tmpListSyncObj.add(syncObj);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            cAttivita.close();
        }

        return tmpListSyncObj;
    }
}
