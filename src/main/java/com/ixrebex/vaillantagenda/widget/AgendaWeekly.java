/*
 * Draws a scrollable agenda grid of half-hour rows from 7:00 to 19:30, with one column per day
 * from Monday or a single day column, and fills each cell with an activity or a technician
 * holiday. Setters and navigation methods update the shared year, week, month and day fields and
 * then call init, which reloads both lookup maps and rebuilds every view through reloadViews. Both
 * maps use the same day-and-time keys that reloadViews builds for each cell. In creation mode,
 * tapping cells selects slots that all fall on one day.
 */
package com.ixrebex.vaillantagenda.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.FestivitaTecnico;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.widget.data.Operation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view holds no child views until init runs, directly or through setWeek, setDate, setNumDays,
 * next or previous. Each reload removes every child and rebuilds the header table, the time column
 * and the slot table from scratch.
 */
public class AgendaWeekly extends LinearLayout {
    private static final String TAG = AppUtils.tag(AgendaWeekly.class);

    /**
     * Rows run from START_HOUR included to END_HOUR excluded, two per hour, so 7:00 to 19:30 gives
     * 26 rows.
     */
    private static final int START_HOUR = 7;
    private static final int END_HOUR = 20;
    /**
     * Sizes in dp; each use multiplies them by the display density to get pixels.
     */
    private static final int DEFAULT_CELL_HEIGHT = 65;
    private static final int DEFAULT_CELL_LEFT_WIDTH = 80;
    /**
     * Also the number of entries getDay maps; a value above 7 would give extra columns that all
     * map to Monday.
     */
    private static final int DEFAULT_NUM_DAYS = 7;

    private static final int COLOR_LIGHTCELL = Color.argb(0xff, 0xed, 0xed, 0xed);
    private static final int COLOR_DARKCELL = Color.argb(0xff, 0xdd, 0xdd, 0xdd);

    private Context mContext;
    private TableLayout mTblHeader, mTblData;
    private ScrollView mScrollView;

    /**
     * When true, reloadViews makes free cells tappable for slot selection.
     */
    private boolean mCreatingNew;
    /**
     * When true, operations are drawn without their data and, in creation mode, become selectable
     * like free cells.
     */
    private boolean mOtherTechnician;
    private Integer mYear;
    private Integer mWeek;
    private Integer mDay;
    /**
     * Zero-based, as it is passed straight to Calendar.MONTH.
     */
    private Integer mMonth;

    private int mNumDays = DEFAULT_NUM_DAYS;

    /**
     * Keys are "dayOfWeek-HH:mm" in week mode, where dayOfWeek is the Calendar constant (Tuesday
     * 08:30 gives "3-08:30"), and just "HH:mm" in single-day mode.
     */
    private HashMap<String, Operation> mOperations;
    private HashMap<String, FestivitaTecnico> mFestivitas;

    /**
     * Keys of the tapped cells; together with selectedSlotsViews and selectedDay it always
     * describes a selection on a single day.
     */
    private List<String> selectedSlots;
    private List<View> selectedSlotsViews;
    /**
     * Midnight of the day the selected slots belong to, or null when nothing is selected.
     */
    private Date selectedDay;

    /**
     * Built in init, so init must run before onStart registers the receiver with it.
     */
    private IntentFilter notificationBoradcastFilter;

    /**
     * Reloads both maps for the current period and redraws after a sync broadcast; the redraw
     * drops any slot selection in progress.
     */
    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mOperations = getOperations();
            mFestivitas = getFestivitas();
            reloadViews();
        }
    };

    /**
     * Only stores the context; it is used both to build child views and to register the receiver.
     */
    public AgendaWeekly(Context context) {
        super(context);
        mContext = context;
    }

    public AgendaWeekly(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AgendaWeekly(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public boolean getCreatingNew() {
        return mCreatingNew;
    }

    /**
     * Takes effect at the next reload, since it does not redraw by itself.
     */
    public void setOtherTechniciant(boolean others) {
        mOtherTechnician = others;
    }

    /**
     * Redraws at once so free cells gain or lose their click handlers; this also clears the
     * current selection.
     */
    public void setCreatingNew(boolean creatingNew) {
        mCreatingNew = creatingNew;
        reloadViews();
    }

    public Integer getDay() {
        return mDay;
    }

    public Integer getMonth() {
        return mMonth;
    }

    public Integer getYear() {
        return mYear;
    }

    public Integer getWeek() {
        return mWeek;
    }

    /**
     * Returns the live list, which reloadViews replaces with a new one on every redraw.
     */
    public List<String> getSelectedSlots() {
        return selectedSlots;
    }

    public Date getSelectedDay() {
        return selectedDay;
    }

    /**
     * Nothing happens when the count is unchanged. Otherwise the missing date field is derived
     * from the others: switching to one day reads day, month and year back from the calendar, and
     * switching to a week derives the week number from the stored day, month and year. init then
     * reloads the data and views.
     */
    public void setNumDays(int numDays) {
        if (numDays != mNumDays) {
            mNumDays = numDays;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            if ((mNumDays == 1) && (mWeek != null) && (mYear != null)) {
                calendar.set(Calendar.YEAR, mYear);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                calendar.set(Calendar.MONTH, mMonth);
                calendar.set(Calendar.DAY_OF_MONTH, mDay);
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
                mMonth = calendar.get(Calendar.MONTH);
                mYear = calendar.get(Calendar.YEAR);
            } else if ((mDay != null) && (mMonth != null) && (mYear != null)) {
                calendar.set(Calendar.YEAR, mYear);
                calendar.set(Calendar.MONTH, mMonth);
                calendar.set(Calendar.DAY_OF_MONTH, mDay);
                mWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                mYear = calendar.get(Calendar.YEAR);
            }
            init();
        }
    }

    /**
     * The four values are stored as given, without checking that the day and month fall in that
     * week.
     */
    public void setWeek(int week, int year, int month, int day) {
        mWeek = week;
        mYear = year;
        mMonth = month;
        mDay = day;
        init();
    }

    /**
     * Month is zero-based. The week number is derived from the date, so later week navigation
     * starts from the week containing that day.
     */
    public void setDate( int day, int month, int year) {
        mDay = day;
        mMonth = month;
        mYear = year;
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        mWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        init();
    }

    /**
     * In single-day mode the year comes from the stored date; otherwise from the stored year and
     * day of month with Monday as the weekday.
     */
    public int getCalculateYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        if ((mNumDays == 1) && (mDay != null) && mMonth != null) {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.MONTH, mMonth);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);
        } else {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);
        }
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Moves forward one day in single-day mode or one week otherwise, then reads every date field
     * back so that day, month, week and year agree, for example across a year end.
     */
    public void next() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        if ((mNumDays == 1) && (mDay != null) && (mMonth != null)) {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.MONTH, mMonth);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);
            // Calendar.add rolls the larger fields, so 31 December plus one day becomes 1 January
            // of the next year.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
            mWeek = calendar.get(Calendar.WEEK_OF_YEAR);
            mMonth = calendar.get(Calendar.MONTH);
            mYear = calendar.get(Calendar.YEAR);

        } else {
            // The week-mode calendar is seeded from all stored fields before adding one week, and
            // the result replaces all four fields.
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.WEEK_OF_YEAR, mWeek);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);
            calendar.set(Calendar.MONTH, mMonth);
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
            mMonth = calendar.get(Calendar.MONTH);
            mYear = calendar.get(Calendar.YEAR);
            mWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        }
        mYear = calendar.get(Calendar.YEAR);
        init();
    }

    /**
     * Mirror of next, going back one day or one week.
     */
    public void previous() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        if ((mNumDays == 1) && (mDay != null) && (mMonth != null)) {

            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.MONTH, mMonth);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
            mMonth = calendar.get(Calendar.MONTH);
            mWeek = calendar.get(Calendar.WEEK_OF_YEAR);
            mYear = calendar.get(Calendar.YEAR);
        } else {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.WEEK_OF_YEAR, mWeek);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);
            calendar.set(Calendar.MONTH, mMonth);
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
            mMonth = calendar.get(Calendar.MONTH);
            mYear = calendar.get(Calendar.YEAR);
            mWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        }

        mYear = calendar.get(Calendar.YEAR);
        init();
    }

    /**
     * Month of the first displayed day. In week mode the date is built from the year, Monday and
     * the week number.
     */
    public int getCalculatedMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        if ((mNumDays == 1) && (mDay != null) && (mMonth != null)) {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.MONTH, mMonth);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);

        } else {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.set(Calendar.WEEK_OF_YEAR, mWeek);
            // A week numbered 1 while the stored month is December belongs to the next year's
            // numbering; without the bump it would resolve to January of the stored year, nearly a
            // year back.
            if ((mWeek == 1) && (mMonth == 11))
                calendar.set(Calendar.YEAR, mYear + 1);
        }
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Rebuilds the broadcast filter on each call, falls back to today's date when no period is
     * set, reloads both maps and redraws.
     */
    public void init() {

        notificationBoradcastFilter = new IntentFilter();
        notificationBoradcastFilter.addAction("com.ixrebex.vaillantagenda.broadcast.SYNCHRONIZED_DATA");

        // Only year and week are checked, so a caller that set them without month and day keeps
        // the null month and day.
        if (mYear==null || mWeek==null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            mYear = calendar.get(Calendar.YEAR);
            mWeek = calendar.get(Calendar.WEEK_OF_YEAR);
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // getOperations and getFestivitas always return a map, empty when nothing is found, so the
        // loop below and the lookups in reloadViews need no null check.
        mOperations = getOperations();

        for(Map.Entry<String, Operation> op: mOperations.entrySet()){
            System.out.println(op.getKey()+op.getValue().customerName);
        }
        mFestivitas = getFestivitas();

        reloadViews();
    }

    /**
     * Refreshes the data in case it changed while stopped, then listens for sync broadcasts until
     * onStop.
     */
    public void onStart() {
        mOperations = getOperations();
        mFestivitas = getFestivitas();
        reloadViews();
        // Needs init to have run first, because the filter is created there.
        mContext.registerReceiver(notificationReceiver, notificationBoradcastFilter);
    }

    /**
     * Must follow a matching onStart, since Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    public void onStop() {
        mContext.unregisterReceiver(notificationReceiver);
    }

    /**
     * Builds the view tree in three parts: a header row of day names and numbers, a one-pixel
     * separator, and a scroll view holding the time labels on the left and the slot table on the
     * right. Every cell looks up its key in mOperations first and mFestivitas second, so an
     * operation hides a holiday in the same slot.
     */
    private void reloadViews() {
        Log.e(TAG, "reloadViews() : CARICA LE VIEW");
        long t = System.currentTimeMillis();

        float scale = getResources().getDisplayMetrics().density;

        // Required because each call adds a full new tree; without it the grid would be stacked
        // again under the old one.
        removeAllViews();

        Calendar calendar = Calendar.getInstance();

        // Sets the calendar to the first displayed day, which the header loop then advances one
        // day per column.
        if ((mNumDays == 1) && (mDay != null) && (mMonth != null)) {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);
            calendar.set(Calendar.MONTH, mMonth);

        } else {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);
            calendar.set(Calendar.WEEK_OF_YEAR, mWeek);
            calendar.set(Calendar.MONTH,mMonth);

            if ((mWeek == 1) && (mMonth == 11))
                calendar.set(Calendar.YEAR, mYear + 1);
        }

        setOrientation(VERTICAL);

        // ----------------------------------------------------
        // creo il layout orizzontale per le colonne dei giorni
        // ----------------------------------------------------
        LinearLayout llHeader = new LinearLayout(mContext);

        LinearLayout llHeaderLeft = new LinearLayout(mContext);
        llHeaderLeft.setPadding((int) (1 * scale), (int) (1 * scale), (int) (1 * scale), (int) (1 * scale));
        llHeaderLeft.setBackgroundColor(COLOR_DARKCELL);

        // The empty dark block above the time column keeps the day headers aligned with the slot
        // columns below.
        llHeader.addView(llHeaderLeft, new LinearLayout.LayoutParams((int) (DEFAULT_CELL_LEFT_WIDTH * scale), (int) (DEFAULT_CELL_HEIGHT * scale)));

        mTblHeader = new TableLayout(mContext);
        mTblHeader.setStretchAllColumns(true);

        llHeader.addView(mTblHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (DEFAULT_CELL_HEIGHT * scale)));
        addView(llHeader, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View viewLine = new View(mContext);
        viewLine.setBackgroundColor(COLOR_LIGHTCELL);
        addView(viewLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (1 * scale)));

        // Only the data part scrolls; the header stays fixed above it.
        mScrollView = new ScrollView(mContext);
        addView(mScrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout llData = new LinearLayout(mContext);

        LinearLayout llDataLeft = new LinearLayout(mContext);
        llDataLeft.setPadding((int) (1 * scale), (int) (1 * scale), (int) (1 * scale), (int) (1 * scale));
        llDataLeft.setBackgroundColor(COLOR_DARKCELL);
        llDataLeft.setOrientation(VERTICAL);
        llData.addView(llDataLeft, new LinearLayout.LayoutParams((int) (DEFAULT_CELL_LEFT_WIDTH * scale), LayoutParams.WRAP_CONTENT));

        mTblData = new TableLayout(mContext);
        mTblData.setStretchAllColumns(true);
        mTblData.setPadding(0, (int) (1 * scale), 0, 0);

        llData.addView(mTblData, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mScrollView.addView(llData, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The array is indexed Monday-first through getDayReverse, so it needs at least seven
        // entries.
        String[] dayNames = mContext.getResources().getStringArray(R.array.day_short_names);

        TableRow row = new TableRow(mContext);

        mTblHeader.addView(row);

        // One header cell per displayed column; equal weights with zero width give every column
        // the same width.
        for (int i = 0; i < mNumDays; i++) {

            LinearLayout ll = new LinearLayout(mContext);
            ll.setPadding(0, 0, (int) (5 * scale), 0);
            ll.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

            TableRow.LayoutParams trlp = new TableRow.LayoutParams(0, (int) (50 * scale));
            // Margins are raw pixels, unlike the heights, which are scaled by density.
            trlp.leftMargin = 2;
            trlp.topMargin = 1;
            trlp.rightMargin = 3;
            trlp.bottomMargin = 1;
            trlp.weight = 1;

            row.addView(ll, trlp);

            TextView tv = new TextView(mContext);
            // getDayReverse turns the Calendar weekday constant into the Monday-first index into
            // dayNames.
            tv.setText(dayNames[getDayReverse(calendar.get(Calendar.DAY_OF_WEEK))]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * scale);
            ll.addView(tv);

            TextView tvNumber = new TextView(mContext);
            tvNumber.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * scale);
            ll.addView(tvNumber);

            // ++ cycle
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The selection starts empty on every redraw, since the old views it referred to are
        // discarded.
        selectedSlots = new ArrayList<>();
        selectedSlotsViews = new ArrayList<>();

        // Record which operations and holidays already have a view, so that only the first slot of
        // a multi-slot item is flagged as its start.
        List<Operation> addedOperations = new ArrayList<>();
        List<FestivitaTecnico> addedFestivitas = new ArrayList<>();

        // Outer loop over hours and inner over minutes 0 and 30, giving one table row per half
        // hour.
        for (int h = START_HOUR; h < END_HOUR; h++)
            for (int m=0; m<=30; m+=30) {

                TableRow dataRow = new TableRow(mContext);
                mTblData.addView(dataRow);

                LinearLayout llCell = new LinearLayout(mContext);
                llCell.setBackgroundColor(COLOR_DARKCELL);
                llCell.setPadding(0, (int) (1 * scale), (int) (1 * scale), (int) (1 * scale));

                LinearLayout ll = new LinearLayout(mContext);
                ll.setBackgroundColor(COLOR_LIGHTCELL);
                ll.setPadding(0, (int) (1 * scale), (int) (1 * scale), (int) (1 * scale));
                ll.setGravity(Gravity.TOP | Gravity.LEFT);
                llCell.addView(ll);

                TextView tv = new TextView(mContext);
                tv.setBackgroundColor(COLOR_DARKCELL);
                tv.setPadding(0, (int) (1 * scale), (int) (1 * scale), (int) (1 * scale));
                // The label height is the cell height minus three scaled pixels.
                ll.addView(tv, new LinearLayout.LayoutParams((int) (DEFAULT_CELL_LEFT_WIDTH * scale), (int) (DEFAULT_CELL_HEIGHT * scale) - (int) (1 * 3 * scale)));

                llDataLeft.addView(llCell, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                // The label shows the hour without a leading zero, for example "7:30", unlike the
                // lookup keys below, which use "07:30".
                tv.setText(String.valueOf(h) + ":" + (m < 10 ? "0" : "") + String.valueOf(m));

                // A fresh calendar per row is reset to midnight of the first displayed day, so
                // cellDay values from the same column compare equal across rows.
                calendar = Calendar.getInstance();

                if ((mNumDays == 1) && (mDay != null) && (mMonth != null)) {
                    calendar.set(Calendar.YEAR, mYear);
                    calendar.set(Calendar.DAY_OF_MONTH, mDay);
                    calendar.set(Calendar.MONTH, mMonth);
                } else {
                    calendar.set(Calendar.YEAR, mYear);
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    calendar.set(Calendar.WEEK_OF_YEAR, mWeek);
                    if ((mWeek == 1) && (mMonth == 11))
                        calendar.set(Calendar.YEAR, mYear + 1);
                }

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // One cell per displayed day; the calendar moves one day per column to keep
                // cellDay in step.
                for (int i = 0; i < mNumDays; i++) {
                    LinearLayout llSlot = new LinearLayout(mContext);

                    llSlot.setBackgroundColor(COLOR_LIGHTCELL);
                    llSlot.setPadding((int) (1 * scale), (int) (1 * scale), (int) (1 * scale), (int) (1 * scale));

                    LinearLayout container = new LinearLayout(mContext);
                    llSlot.addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                    TableRow.LayoutParams trlp = new TableRow.LayoutParams(0, (int) (DEFAULT_CELL_HEIGHT * scale));
                    trlp.leftMargin = 1;
                    trlp.topMargin = 1;
                    trlp.rightMargin = 1;
                    trlp.bottomMargin = 1;
                    trlp.weight = 1;

                    dataRow.addView(llSlot, trlp);

                    container.setBackgroundColor(COLOR_DARKCELL);
                    // Turns the column index into the Calendar weekday constant used in the map
                    // keys, so column 0 gives Calendar.MONDAY (2).
                    int day = getDay(i);
                    final String key;
                    if ((mNumDays == 1) && (mDay != null) && (mMonth != null)) {
                        key = ((h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m));
                    } else {
                        // Calendar weekday constants are 1 to 7, so the day part is a single
                        // digit; Wednesday 14:00 gives "4-14:00".
                        key = "" + ((day < 10 ? day + "" : day) + "-" + (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m));
                    }

                    final String fkey = key;

                    // Both maps are keyed the same way, so one key finds either kind of content.
                    final Operation value = mOperations.get(key);
                    final FestivitaTecnico fest = mFestivitas.get(key);

                    if (value != null) {
                        OperationView operationView;
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                        // Rows are built from the earliest hour down, so the first slot met for an
                        // operation in a column is its earliest one; contains compares with
                        // equals.
                        boolean alreadyAdded = addedOperations.contains(value);

                        // When showing another technician, the operation itself is withheld and
                        // null is passed instead.
                        if (mOtherTechnician)
                            operationView = new OperationView(mContext, null, !alreadyAdded, mNumDays == 1, !mCreatingNew);
                        else
                            operationView = new OperationView(mContext, value, !alreadyAdded, mNumDays == 1, !mCreatingNew);

                        // Occupied cells get click handlers only when creating for another
                        // technician; otherwise only free cells can be selected.
                        if (mCreatingNew&& mOtherTechnician) {

                            // Captured now because the calendar moves on to the next column after
                            // this cell.
                            final Date cellDay = calendar.getTime();

                            operationView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Tapping a selected cell deselects it and clears its
                                    // highlight; when the last one goes, the selected day is
                                    // reset.
                                    if (selectedSlots.contains(fkey)) {
                                        selectedSlots.remove(fkey);
                                        selectedSlotsViews.remove(view);

                                        if (selectedSlots.isEmpty())
                                            selectedDay = null;
                                        view.setBackgroundColor(Color.argb(0x0, 0x0, 0x0, 0x0));

                                    } else {
                                        // Selecting a cell on a different day first clears the
                                        // whole earlier selection, so all selected slots always
                                        // share one day.
                                        if (selectedDay != null) {
                                            if (!cellDay.equals(selectedDay)) {
                                                for (View v : selectedSlotsViews)
                                                    v.setBackgroundColor(Color.argb(0x0, 0x0, 0x0, 0x0));
                                                selectedSlots.clear();
                                                selectedSlotsViews.clear();

                                                selectedDay = cellDay;
                                            }
                                        } else
                                            selectedDay = cellDay;

                                        // The key and the view are added at the same time so the
                                        // two lists stay in step for later clearing.
                                        selectedSlots.add(fkey);
                                        selectedSlotsViews.add(view);
                                        view.setBackgroundColor(Color.argb(0xff, 0x0, 0x0, 0xff));

                                    }
                                }
                            });
                        }
                        container.addView(operationView,lp);

                        // Only the first slot of each operation is recorded, leaving later slots
                        // with the flag false.
                        if (!alreadyAdded)
                            addedOperations.add(value);
                    } else if (fest != null) {
                        // Holidays follow the same first-slot rule as operations and are never
                        // selectable.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                        boolean alreadyAdded = addedFestivitas.contains(fest);

                        container.addView(new FestivitaView(mContext, fest, !alreadyAdded), lp);

                        if (!alreadyAdded)
                            addedFestivitas.add(fest);
                    } else if (mCreatingNew) {

                        // Free cell in creation mode: a transparent view that turns blue when
                        // selected, using the same one-day rule as above.
                        final Date cellDay = calendar.getTime();

                        View slotAvailable = new View(mContext);
                        slotAvailable.setBackgroundColor(Color.argb(0x0, 0x0, 0x0, 0x0));

                        slotAvailable.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (selectedSlots.contains(fkey)) {
                                    selectedSlots.remove(fkey);
                                    selectedSlotsViews.remove(view);

                                    if (selectedSlots.isEmpty())
                                        selectedDay = null;

                                    view.setBackgroundColor(Color.argb(0x0, 0x0, 0x0, 0x0));
                                } else {
                                    if (selectedDay != null) {
                                        if (!cellDay.equals(selectedDay)) {
                                            for (View v : selectedSlotsViews)
                                                v.setBackgroundColor(Color.argb(0x0, 0x0, 0x0, 0x0));
                                            selectedSlots.clear();
                                            selectedSlotsViews.clear();

                                            selectedDay = cellDay;
                                        }
                                    } else
                                        selectedDay = cellDay;

                                    selectedSlots.add(fkey);
                                    selectedSlotsViews.add(view);
                                    view.setBackgroundColor(Color.argb(0xff, 0x0, 0x0, 0xff));

                                }
                            }
                        });
                        container.addView(slotAvailable);
                    }

                    // Advances to the next column's day before building the next cell.
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }

        Log.d(TAG, "Views creation: ms=" + (System.currentTimeMillis() - t));

    }

    /**
     * Loads the technician holidays in the displayed period and expands each one into one map
     * entry per half hour, keyed like the grid cells.
     */
    private HashMap<String, FestivitaTecnico> getFestivitas() {
        HashMap<String, FestivitaTecnico> festivitas = new HashMap<>();
        long t = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();

        // The start is midnight of the first displayed day, set the same way as in reloadViews so
        // the keys line up with the grid.
        if ((mNumDays == 1) && (mDay != null) && (mMonth != null)) {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.MONTH,mMonth);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);
        } else {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.set(Calendar.WEEK_OF_YEAR, mWeek);
            if ((mWeek == 1) && (mMonth == 11))
                calendar.set(Calendar.YEAR, mYear + 1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // The end is one day or one week after the start.
        Date start = calendar.getTime();

        if ((mNumDays == 1) && (mDay != null) && (mMonth != null))
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        else
            calendar.add(Calendar.WEEK_OF_YEAR, 1);

        Date end = calendar.getTime();

        SimpleDateFormat sdfFULL = DateUtils.getSdf(DateUtils.Format.FULL);
        String startStamp = sdfFULL.format(start.getTime());
        String endStamp = sdfFULL.format(end.getTime());

        List<FestivitaTecnico> festList = new ArrayList<>();

        try {
            // The lower bound is included and the upper bound excluded.
            festList = CommonMethods.getObjectsListByConditions(mContext, FestivitaTecnico.class
                    , FestivitaTecnico.FestivitaTecnicoContract.ALL_SELECTION, "data_ferie >= ? and data_ferie < ?", new String[]{startStamp, endStamp});
        } catch (Exception e) {
            // A failed query leaves the list empty, so the grid simply shows no holidays.
            e.printStackTrace();
        }

        // Start and end times are parsed as times of day on the same base date, so only their hour
        // and minute are compared.
        SimpleDateFormat sdf_h = new SimpleDateFormat("HH:mm");

        for (FestivitaTecnico festTec : festList) {
            try {
                // The weekday of the holiday date is the day part of its keys.
                calendar.setTime(festTec.data_ferie);
                int week = calendar.get(Calendar.DAY_OF_WEEK);

                Date oraInizioDate = sdf_h.parse(festTec.ora_inizio);
                Date oraFineDate = sdf_h.parse(festTec.ora_fine);

                // The cap of 50 half-hour steps bounds the loop at 25 hours. An end time earlier
                // than the start adds no entries.
                int ct = 0;
                final int MAXCYCLE = 50;
                // The end time is included: 08:00 to 09:00 fills 08:00, 08:30 and 09:00.
                Calendar calh = Calendar.getInstance();
                calh.setTime(oraInizioDate);

                // one entry per half-hour slot between start and end time
                while ((ct < MAXCYCLE) && (!calh.getTime().after(oraFineDate))) {
                    String oraSlot = sdf_h.format(calh.getTime());
                    String key;
                    if ((mNumDays == 1) && (mDay != null) && (mMonth != null)) {
                        key = oraSlot;
                    } else {
                        key =String.valueOf(week) + "-" + oraSlot;
                    }
                    // A later holiday on the same slot replaces an earlier one in the map.
                    festivitas.put(key, festTec);

                    calh.add(Calendar.MINUTE, 30);
                    ct++;
                }
            } catch (ParseException e) {
                // A holiday with an unparsable time is skipped; the rest are still mapped.
                Log.e(TAG, e.getMessage(), e);
            }
        }
        Log.d(TAG, "Festivitas query: count=" + festivitas.size() + ", ms=" + (System.currentTimeMillis() - t));
        return festivitas;
    }

    /**
     * Loads the activities in the displayed period, wraps each in an Operation with its customer
     * and history fields, and puts it under every half-hour key from its start to its end time.
     */
    private HashMap<String, Operation> getOperations() {
        HashMap<String, Operation> operations = new HashMap<>();
        long t = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();

        if ((mNumDays == 1) && (mDay != null) && (mMonth != null)) {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.MONTH,mMonth);
            calendar.set(Calendar.DAY_OF_MONTH, mDay);
        } else {
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.set(Calendar.WEEK_OF_YEAR, mWeek);
            if ((mWeek == 1) && (mMonth == 11))
                calendar.set(Calendar.YEAR, mYear + 1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Date start = calendar.getTime();

        if ((mNumDays == 1) && (mDay != null) && (mMonth != null))
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        else
            calendar.add(Calendar.WEEK_OF_YEAR, 1);

        Date end = calendar.getTime();

        // Uses the same midnight-to-midnight window as getFestivitas.
        List<Attivita> attList = new Attivita().getAttivitaListInDateRange(mContext, start, end);

        // A null list leaves the map empty, so the grid shows no operations.
        if (attList != null) {
            System.out.println("Numero di operazioni nel DB " + attList.size());
            try {
                calendar = Calendar.getInstance();
                for (Attivita att : attList) {
                    Date programmedDate = att.Attivita_Data_ProgrammazioneVisita;
                    calendar.setTime(programmedDate);
                    // The weekday of the programmed visit date gives the day part of the key,
                    // matching getDay in reloadViews.
                    int week = calendar.get(Calendar.DAY_OF_WEEK);

                    SimpleDateFormat sdfHHMM = DateUtils.getSdf(DateUtils.Format.HHMM);

                    // Color.parseColor throws on a missing or malformed zone colour. Such an
                    // activity is logged and shown with the dark cell colour.
                    int color;
                    try {
                        color = Color.parseColor(att.Cliente_ZonaColore);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Zone colour not parsed: " + att.Cliente_ZonaColore, e);
                        color = COLOR_DARKCELL;
                    }
                    // One Operation instance is shared by all of its slot keys, which lets
                    // reloadViews spot repeated slots with contains.
                    Operation value = new Operation(
                            att.Attivita_Data_ProgrammazioneVisita,
                            att.Attivita_Ora_ProgrammazioneVisitaInizio,
                            att.Attivita_Ora_ProgrammazioneVisitaFine,
                            att.Cliente_Nome_Cognome,
                            att.Attivita_Tipo,
                            att.Attivita_Stato,
                            color,
                            att.ToSend,
                            att.Attivita_Processata,
                            att.Closed,
                            att._id);

                    value.idComuneCap = att.Cliente_IdComuneCap;
                    value.indirizzo = att.Cliente_Indirizzo;
                    value.numero_civ = att.Cliente_NumeroCivico;
                    value.telefono = att.Cliente_Telefono;
                    value.note = att.Cliente_Note;

                    value.ultimaManutenzione = att.Storico_DataUltimaManutenzione;
                    value.ultimoIntervento = att.Storico_DataUltimoIntervento;
                    value.ultimaAnalisiFumi = att.Storico_DataUltimaAnalisiFumi;
                    value.noteCliente = att.Attivita_Note_Cliente;

                    // The times use the DateUtils HHMM format, and its output is also the time
                    // part of the key, so it has to match the "HH:mm" form that reloadViews
                    // builds.
                    try {
                        Date oraInizioDate = sdfHHMM.parse(att.Attivita_Ora_ProgrammazioneVisitaInizio);
                        Date oraFineDate = sdfHHMM.parse(att.Attivita_Ora_ProgrammazioneVisitaFine);

                        // Same capped half-hour walk as for holidays, including the end time.
                        int ct = 0;
                        final int MAXCYCLE = 50;
                        Calendar calh = Calendar.getInstance();
                        calh.setTime(oraInizioDate);

                        // one entry per half-hour slot between start and end time
                        while ((ct < MAXCYCLE) && (!calh.getTime().after(oraFineDate))) {

                            String oraSlot = DateUtils.getSdf(DateUtils.Format.HHMM).format(calh.getTime());
                            String key;
                            if ((mNumDays == 1) && (mDay != null) && (mMonth != null)) {
                                key = oraSlot;
                            } else {
                                key =String.valueOf(week) + "-" + oraSlot;
                            }
                            // An activity sharing a slot with an earlier one replaces it at that
                            // key.
                            operations.put(key, value);
                            calh.add(Calendar.MINUTE, 30);
                            ct++;
                        }
                    } catch (Exception e) {
                        // An activity with unparsable times keeps no slots; the loop carries on
                        // with the next one.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                // An exception outside the inner try stops the remaining activities, but entries
                // already put stay in the map.
                e.printStackTrace();
            }

            Log.d(TAG, "Operations query: count=" + operations.size() + ", ms=" + (System.currentTimeMillis() - t));
        }
        return operations;
    }

    /**
     * Maps column index 0 to 6 to the Calendar weekday constants from Monday to Sunday; any other
     * index falls back to Monday.
     */
    private int getDay(int i) {
        int day = Calendar.MONDAY;
        switch (i) {
            case 0:
                day = Calendar.MONDAY;
                break;
            case 1:
                day = Calendar.TUESDAY;
                break;
            case 2:
                day = Calendar.WEDNESDAY;
                break;
            case 3:
                day = Calendar.THURSDAY;
                break;
            case 4:
                day = Calendar.FRIDAY;
                break;
            case 5:
                day = Calendar.SATURDAY;
                break;
            case 6:
                day = Calendar.SUNDAY;
                break;
        }
        return day;
    }

    /**
     * Inverse of getDay: a Calendar weekday constant gives a Monday-first index from 0 to 6, so
     * Calendar.SUNDAY (1) gives 6.
     */
    private int getDayReverse(int i) {
        int day = 0;
        switch (i) {
            case Calendar.MONDAY:
                day = 0;
                break;
            case Calendar.TUESDAY:
                day = 1;
                break;
            case Calendar.WEDNESDAY:
                day = 2;
                break;
            case Calendar.THURSDAY:
                day = 3;
                break;
            case Calendar.FRIDAY:
                day = 4;
                break;
            case Calendar.SATURDAY:
                day = 5;
                break;
            case Calendar.SUNDAY:
                day = 6;
                break;
        }
        return day;
    }
}
