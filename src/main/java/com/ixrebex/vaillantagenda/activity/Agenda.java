/*
 * Runs the main agenda screen. It shows an AgendaWeekly view in either a one-day or a seven-day
 * mode, keeps the shown date in a Parameters object that survives configuration changes, and saves
 * the chosen mode in shared preferences. Sync progress arrives through four broadcast receivers,
 * registered in onStart and removed in onStop, and the refresh button asks the ContentResolver to
 * sync five provider authorities. On each resume it deletes local activities older than twenty
 * days, unless they still have changes or uploads pending. New work goes through a type dialog,
 * optionally preceded by a technician picked from a REST list, then SelectSlot, then Detail via
 * onActivityResult; the chosen technician is carried between these steps in two fields.
 */
package com.ixrebex.vaillantagenda.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrebex.vaillantagenda.C;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.AvailableTechnicianAdapter;
import com.ixrebex.vaillantagenda.authenticator.AuthenticatorActivity;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.DatiTecnico;
import com.ixrebex.vaillantagenda.models.SyncErrors;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.models.interfaces.SearchTechnicianInterface;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.restws.RestServices;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.CommonMethods;
import com.ixrebex.vaillantagenda.util.FileUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;
import com.ixrebex.vaillantagenda.widget.AgendaWeekly;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Agenda extends Activity implements SearchTechnicianInterface {
    /**
     * Log tag used when an address lookup or URL encoding fails in the web handlers.
     */
    private static final String TAG = AppUtils.tag(Agenda.class);

    public static final int REQ_SELECT_SLOT = 1;
    /**
     * Request code for SelectSlot when planning a new activity; onActivityResult only handles this
     * code.
     */
    public static final int REQ_INSERT_NEW = 2;

    /**
     * Preference file and key that hold the view mode as a boolean, where true means daily;
     * onCreate reads it and saveDailyView writes it.
     */
    private static final String SHARED_PREF_AGENDA_VIEW = "AgendaActivityView";
    private static final String SHARED_PREF_AGENDA_VIEW_CALENDAR = "AgendaActivityCalendarView";

    /**
     * Age threshold, in whole days, used by removeOldActiviities. Differences are truncated to
     * whole days, so 19 days and 23 hours does not yet qualify.
     */
    public static final int MAX_DAY_BEFORE_DELETION = 20;

    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy_HH:mm:ss");

    private AgendaWeekly mAgenda;
    private TextView mMonth;
    private Button mRefresh;
    /**
     * Loaded from R.animator.refresh. It spins the refresh button from the SYNC_START broadcast
     * until the SYNC_END broadcast clears it.
     */
    private Animation mRotation;

    private AlertDialog choiceDialog;

    // parametri di stato dell'agenda:
    private Parameters parameters = new Parameters();
    /*
     true: visuzlizzazione giornaliera
     false: visualizzazione settimanale
     */
    private boolean daily = true;

    /**
     * Cached result of DatiTecnico.isAbilitatoOrdini, refreshed in onCreate and whenever the
     * SYNCHRONIZED_DATA broadcast arrives.
     */
    private boolean abilitatoOrdini;

    /**
     * Set to this in onCreate; GetTechnicianListTask casts it back to Agenda to deliver its
     * result.
     */
    private Context ctx;
    /**
     * Technician chosen in the picker dialog. onActivityResult reads it to pass techId and
     * techname to Detail, then clears it after every REQ_INSERT_NEW result, so a later plan for
     * oneself does not inherit it.
     */
    private Integer idTecnicoDaPianificare;
    private String nomeTecnicoDaPianificare;

    private IntentFilter notificationBoradcastFilter;
    /**
     * Handles SYNC_START by starting the refresh animation; the SYNC_END receiver below stops it.
     */
    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mRefresh.startAnimation(mRotation);
        }
    };

    private IntentFilter notificationBoradcastFilter2;
    BroadcastReceiver notificationReceiver2 = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the spin and invalidates the menu, so onCreateOptionsMenu runs again and
            // re-applies the permission checks and view mode.
            mRefresh.clearAnimation();

            invalidateOptionsMenu();
        }
    };

    private IntentFilter notificationBoradcastFilter_updated;
    BroadcastReceiver notificationReceiver_updated = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the orders flag once the sync reports that new data has been stored.
            checkAbilitatoOrdini(context);
        }
    };

    private IntentFilter notificationBoradcastFilter_NONET;
    /**
     * Reached both when a sync reports no network and when onRefresh finds none and sends the same
     * broadcast itself; the dialog only offers a dismiss button.
     */
    BroadcastReceiver notificationReceiver_NONET = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Alert Dialog indicating that no network is available
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    Agenda.this);
            builder.setMessage(R.string.no_network_message);
            builder.setNegativeButton(R.string.OK, null);
            AlertDialog alert = builder.create();
            alert.show();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agenda);

        ctx = this;

        mAgenda = (AgendaWeekly) findViewById(R.id.agenda);
        mMonth = (TextView) findViewById(R.id.month);
        mRefresh = (Button) findViewById(R.id.btn_refresh);
        mRotation = AnimationUtils.loadAnimation(this, R.animator.refresh);

        // filters
        notificationBoradcastFilter = new IntentFilter();
        // Each action gets its own filter, so each receiver handles exactly one broadcast.
        this.notificationBoradcastFilter
                .addAction("com.ixrebex.vaillantagenda.broadcast.SYNC_START");

        notificationBoradcastFilter2 = new IntentFilter();
        this.notificationBoradcastFilter2
                .addAction("com.ixrebex.vaillantagenda.broadcast.SYNC_END");

        notificationBoradcastFilter_updated = new IntentFilter();
        this.notificationBoradcastFilter_updated
                .addAction("com.ixrebex.vaillantagenda.broadcast.SYNCHRONIZED_DATA");

        notificationBoradcastFilter_NONET = new IntentFilter();
        this.notificationBoradcastFilter_NONET
                .addAction("com.ixrebex.vaillantagenda.broadcast.SYNC_NO_NETWORK");

        // get view mode (DAILY/WEEKLY) from shared prerefs
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_AGENDA_VIEW, 0);

        // inizializzazione modalità agenda
        daily = sp.getBoolean(SHARED_PREF_AGENDA_VIEW_CALENDAR, true);

        // Non-null only when the activity is recreated after a configuration change; it then
        // carries the date captured in onRetainNonConfigurationInstance. Otherwise today's values
        // are used. Parameters must be filled before setAgendaViewMode, because both interface
        // setters read them.
        Parameters savedParameters = (Parameters) getLastNonConfigurationInstance();

        if (savedParameters == null) {
            Calendar cal = Calendar.getInstance();

            parameters.mDay = cal.get(Calendar.DAY_OF_MONTH);
            parameters.mMonth = cal.get(Calendar.MONTH);
            parameters.mYear = cal.get(Calendar.YEAR);
            parameters.mWeek = cal.get(Calendar.WEEK_OF_YEAR);

        } else {
            parameters = savedParameters;
        }

        // Applying the mode also writes it back to preferences through saveDailyView.
        setAgendaViewMode(daily);

        checkAbilitatoOrdini(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Reads the date back from mAgenda, because previous and next move the view without
        // updating parameters. Without this, a rotation would jump back to the last stored date.
        parameters.mDay = mAgenda.getDay();
        parameters.mMonth = mAgenda.getMonth();
        parameters.mYear = mAgenda.getYear();
        parameters.mWeek = mAgenda.getWeek();

        return parameters;
    }

    @Override
    protected void onResume() {
        super.onResume();

        FileUtils.removeTempFiles(this);

        // Without a configured account the login screen opens and no pruning happens.
        if (!AppUtils.isAccountConfigured(this)) {
            startActivity(new Intent(this, AuthenticatorActivity.class));
        } else {
            // Pruning only runs when no sync on the attivita authority is active, so rows are not
            // deleted while that sync is in progress.
            if (!AppUtils.isSyncOperationActive(this, "com.ixrebex.vaillantagenda.provider.attivita")) {
                SyncErrors.removeOldErrorLogs(this);

                removeOldActiviities();
            }
        }

        // Forces onCreateOptionsMenu to run again, which re-checks permissions and re-applies the
        // view mode.
        invalidateOptionsMenu();
    }

    /**
     * Elimina le attivita vecchie. Ci sono 2 metodi di verifica per decidere se un'attivita' e' da eliminare. <br>
     * Il primo prevede di avere una data in LastSyncDate. Si prende la data
     * corrente e la si sottrae con LastSyncDate, se la data ottenuta
     * corrisponde ad almeno 20 giorni di differenza, si cancella l'attivita'. <br>
     * Il secondo metodo e' usato nel caso LastSyncDate sia null. Si getta l'attuale data e la si sottrae con DataProgrammazioneVisita. Se
     * avviene una sottrazione positiva (ovvero DataProgrammazioneVisita
     * e' inferiore alla data attuale) si contano i giorni passati tra le due date, e se sono almeno 20
     * si cancella l'attivita'. <br>
     * Le attivita' con modifiche da inviare o con upload in sospeso non vengono eliminate.
     *
     * @return true se qualche attivita' vecchia e' stata eliminata, false altrimenti
     */
    private boolean removeOldActiviities() {
        // If loading the list throws, the exception is printed and the method returns false. An
        // exception on a single activity is printed and the loop continues with the next one.
        try {
            List<Attivita> listAtt = CommonMethods.getObjectsListByConditions(ctx, Attivita.class,
                    Attivita.AttivitaContract.ALL_SELECTION, null, null);

            // Local formatter with a literal T, used only for the text of the deletion log
            // entries.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");

            if (listAtt != null) {

                int removed = 0;
                int timeDifDays;
                for (Attivita att : listAtt) {
                    try {
                        // Activities with ToSend set are never considered, whatever their dates.
                        if (!att.ToSend) { // non ha modifiche da sincronizzare
                            String deleteReason;
                            // Example: a LastSyncDate 25 days ago gives 25 whole days, which is
                            // deletable. For a never-synced activity whose visit is scheduled 3
                            // days ahead, diff is negative and the activity is skipped outright.
                            if (att.LastSyncDate != null) {
                                // attivita' sincronizzata almeno una volta
                                timeDifDays = (int) ((System.currentTimeMillis() - att.LastSyncDate.getTime()) / (1000L * 60 * 60 * 24));
                                deleteReason = "Sincronizzata più di 20 giorni fa, LastSyncDate = " + sdf.format(att.LastSyncDate);
                            } else {
                                // attivita' non ancora sincronizzata
                                long diff = System.currentTimeMillis() - att.Attivita_Data_ProgrammazioneVisita.getTime();
                                if (diff > 0) {
                                    timeDifDays = (int) ((diff) / (1000L * 60 * 60 * 24));
                                    deleteReason = "Data programmazione visita + 20 giorni è stata superata, DataProgrammazioneVisita = "
                                            + sdf.format(att.Attivita_Data_ProgrammazioneVisita);
                                } else {
                                    // Data programmazione visita non ancora superata
                                    continue;
                                }
                            }

                            // Even past the threshold, the activity is kept if any UploadQueue row
                            // for its _id is still to send with its file present, or has no
                            // UploadDate yet.
                            if (timeDifDays >= MAX_DAY_BEFORE_DELETION) {
                                // check to be sure that doesn't exist pending uploads to execute
                                if (CommonMethods.getObjectsListByConditions(ctx, UploadQueue.class, UploadQueue.UploadQueueContract.ALL_SELECTION,
                                        "Attivita_TN = ? AND (( ToSend = 1 AND FileNotFound = 0 ) OR UploadDate IS NULL )",
                                        new String[]{att._id}).size() > 0) {
                                    // avoid deletion!
                                    continue;
                                }

                                // removed counts the rows the provider reports as deleted, and
                                // only this count decides the method's return value.
                                if (ctx.getContentResolver().delete(Attivita.AttivitaContract.uriById(att._id), null, null) > 0) {
                                    removed++;
                                }

                                // cancello le allegati
                                List<String> removedFiles = new ArrayList<>();
                                // Attachments are files in the pdfs folder on external storage
                                // whose names contain the activity's _id. listFiles returns null
                                // when the folder is missing or unreadable, hence the null check.
                                File pdfDirPath = new File(Environment.getExternalStorageDirectory() + "/vaillantagenda/pdfs/");
                                File[] filesList = pdfDirPath.listFiles();
                                if (filesList != null) {
                                    for (File file : filesList) {
                                        if (file.getName().contains(att._id)) {
                                            if (file.delete()) {
                                                removedFiles.add(file.getName());
                                            }
                                        }
                                    }
                                }

                                // Every automatic deletion is recorded through AppUtils.syncerror
                                // under AgendaCancellazione, with the reason and the names of any
                                // removed files.
                                if (removedFiles.size() > 0) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("Nomi documenti eliminati: ");
                                    for (String fileName : removedFiles) {
                                        builder.append(fileName).append(", ");
                                    }
                                    AppUtils.syncerror("AgendaCancellazione", "Cancellazione attività automatica", "Avvenuta il "
                                            + sdf.format(System.currentTimeMillis()) + " - TracingNumber = " + att._id + " - Motivo = " + deleteReason
                                            + ". Eliminati " + removedFiles.size() + " documenti. " + builder.toString(), ctx);
                                } else {
                                    // nessun allegato eliminato: si registra comunque la cancellazione
                                    AppUtils.syncerror("AgendaCancellazione", "Cancellazione attività automatica",
                                            "Avvenuta il " + sdf.format(System.currentTimeMillis()) + " - TracingNumber = " + att._id + " - Motivo = "
                                                    + deleteReason + ". Nessun documento eliminato.", ctx);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Returns true if at least one row was deleted, even if other activities failed.
                if (removed > 0) {
                    return true;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The agenda view gets the same start and stop lifecycle calls as the activity.
        mAgenda.onStart();

        // Receivers exist only between onStart and onStop, so broadcasts sent while the screen is
        // stopped are missed here. Each registration is matched by an unregister in onStop.
        registerReceiver(notificationReceiver, this.notificationBoradcastFilter);
        registerReceiver(notificationReceiver2, this.notificationBoradcastFilter2);
        registerReceiver(notificationReceiver_updated,
                this.notificationBoradcastFilter_updated);
        registerReceiver(notificationReceiver_NONET,
                this.notificationBoradcastFilter_NONET);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mAgenda.onStop();

        unregisterReceiver(notificationReceiver);
        unregisterReceiver(notificationReceiver2);

        unregisterReceiver(notificationReceiver_updated);
        unregisterReceiver(notificationReceiver_NONET);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.generalapp, menu);

        // Planning for another technician is offered only when DatiTecnico grants it.
        if (!DatiTecnico.canPlanForOthers(ctx)) {
            menu.findItem(R.id.new_operation_for_other_tech).setVisible(false);
        }

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            int versionCode = pinfo.versionCode;
            String versionName = pinfo.versionName;

            // Shows the version name as a menu label; if the package lookup throws, the exception
            // is printed and the label keeps its default state.
            menu.findItem(R.id.version_label).setTitle("v. " + versionName);
            menu.findItem(R.id.version_label).setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // si conserva la data attualmente visualizzata
        parameters.mDay = mAgenda.getDay();
        // Captures the date currently shown, so re-applying the view mode below keeps the user on
        // the same day or week.
        parameters.mMonth = mAgenda.getMonth();
        parameters.mYear = mAgenda.getYear();
        parameters.mWeek = mAgenda.getWeek();

        // Without weekly permission the screen is locked to daily mode. The navigation arrows and
        // both new-operation items are hidden, and daily is forced and persisted through
        // setAgendaViewMode.
        if (!DatiTecnico.canSeeWeeklyAgenda(ctx)) {
            findViewById(R.id.nextMonth).setVisibility(View.INVISIBLE);
            findViewById(R.id.prevMonth).setVisibility(View.INVISIBLE);

            menu.findItem(R.id.new_operation_for_other_tech).setVisible(false);
            menu.findItem(R.id.new_operation).setVisible(false);
            daily = true;
            setAgendaViewMode(daily);
        } else {
            findViewById(R.id.nextMonth).setVisibility(View.VISIBLE);
            findViewById(R.id.prevMonth).setVisibility(View.VISIBLE);
            setAgendaViewMode(daily);
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Preferences opens even without an account; every other item needs at least one account
        // of the app's type.
        switch (item.getItemId()) {

            case R.id.preferences:
                startActivity(new Intent(Agenda.this, Preferences.class));
                return true;
        }

        AccountManager accountManager = AccountManager.get(this);
        Account account[] = null;
        account = accountManager
                .getAccountsByType("com.ixrebex.vaillantagenda.account");

        // With no account the selection is still reported as handled, so nothing else happens.
        if (account.length == 0) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.switch_daily:
                onSwitchDaily(null);
                return true;

            case R.id.new_operation:
                interventoAccensioneDialog(null);
                return true;

            case R.id.new_operation_for_other_tech:
                // Fetches technicians in the background; the flow continues in
                // showListOfAvailableTech.
                new GetTechnicianListTask().execute();
                return true;

            case R.id.orders:
                onWebviewOrders(null);
                return true;
            case R.id.sparepartlocation:
                onWebviewSpare(null);
                return true;
            case R.id.sync_status:
                Intent intent = new Intent(this, PrefFragmentActivity.class);
                startActivity(intent);
                return true;

            default:
                return false;
        }

    }

    public void onSwitchDaily(View v) {
        // Switching is refused with a toast when weekly viewing is not permitted, so a locked user
        // stays in daily mode.
        if (!DatiTecnico.canSeeWeeklyAgenda(this)) {
            // permesso non acquisito! non si fa nulla
            Toast.makeText(this, "Non hai i permessi per visualizzare l'agenda in modalità settimanale", Toast.LENGTH_SHORT).show();
        } else {
            daily = !daily ? true : false;
            setAgendaViewMode(daily);
        }
    }

    private void updateMonthLabel() {
        // Indexes R.array.month_names with the month computed by the agenda, so the array order
        // must follow those month values.
        int month = mAgenda.getCalculatedMonth();
        int year = mAgenda.getCalculateYear();

        String[] months = getResources().getStringArray(R.array.month_names);
        mMonth.setText(months[month] + " " + year);
    }

    public void onPreviousWeek(View v) {
        // mAgenda moves by its own step. parameters is only refreshed from the view in
        // onRetainNonConfigurationInstance and onCreateOptionsMenu.
        mAgenda.previous();
        updateMonthLabel();
    }

    public void onNextWeek(View v) {
        mAgenda.next();
        updateMonthLabel();
    }

    public void onRefresh(View v) {
        // When offline, no sync is requested; the broadcast makes the NONET receiver show its
        // dialog.
        if (!AppUtils.isNetworkAvailable(this)) {
            sendBroadcast(new Intent(
                    "com.ixrebex.vaillantagenda.broadcast.SYNC_NO_NETWORK"));
        } else {
            AccountManager accountManager = AccountManager.get(this);
            Account account[] = null;
            account = accountManager
                    .getAccountsByType("com.ixrebex.vaillantagenda.account");
            if (account.length > 0) {
                // One sync request per authority, all on the first account of the app type, each
                // with an empty extras bundle.
                ContentResolver
                        .requestSync(account[0],
                                "com.ixrebex.vaillantagenda.provider.attivita",
                                new Bundle());
                ContentResolver
                        .requestSync(account[0],
                                "com.ixrebex.vaillantagenda.provider.spareparts",
                                new Bundle());
                ContentResolver
                        .requestSync(
                                account[0],
                                "com.ixrebex.vaillantagenda.provider.operationtypes",
                                new Bundle());
                ContentResolver
                        .requestSync(
                                account[0],
                                "com.ixrebex.vaillantagenda.provider.replacereasons",
                                new Bundle());

                ContentResolver
                        .requestSync(account[0],
                                "com.ixrebex.vaillantagenda.provider.comunicap",
                                new Bundle());

            }
        }
    }

    public void onNewOperation(View v, Attivita.AttivitaTipo typeConst, AvailableTechnician tech) {
        Intent intent = new Intent(this, SelectSlot.class);
        // Without a technician, the stored picker selection is cleared, so onActivityResult sends
        // no techId to Detail.
        if (tech == null) {
            idTecnicoDaPianificare = null;
            nomeTecnicoDaPianificare = null;
        }
        if (tech != null) {
            // The technician id travels as a string under this exact key, spelling included.
            intent.putExtra("other_techincia_id", Integer.toString(tech.id));
        }
        // The enum constant name is passed so the next screen can return it as TypeConst.
        intent.putExtra("TypeConst", typeConst.name());
        startActivityForResult(intent, REQ_INSERT_NEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQ_INSERT_NEW: {
                if (resultCode == RESULT_OK) {
                    // A missing firstDate or lastDate extra reads as 0 and becomes the epoch date.
                    Bundle extra = data.getExtras();
                    if (extra != null) {
                        Date firstDate = new Date(extra.getLong("firstDate"));
                        Date lastDate = new Date(extra.getLong("lastDate"));

                        Intent intent = new Intent(this, Detail.class);
                        intent.putExtra("startDate", firstDate.getTime());
                        intent.putExtra("endDate", lastDate.getTime());
                        intent.putExtra("new", true);

                        if (idTecnicoDaPianificare != null) {
                            intent.putExtra("techId", idTecnicoDaPianificare);
                            intent.putExtra("techname", nomeTecnicoDaPianificare);
                        }

                        // TypeConst is taken from the result intent returned by SelectSlot, not
                        // from the request.
                        intent.putExtra("TypeConst",
                                data.getStringExtra("TypeConst"));

                        startActivity(intent);

                    }
                }

                // Cleared after every REQ_INSERT_NEW result, including a cancelled one.
                idTecnicoDaPianificare = null;
                nomeTecnicoDaPianificare = null;
            }
            break;
        }
    }

    /**
     * Builds the orders page address from the first account and the stored company code, then
     * opens it in WebActivity.
     */
    public void onWebviewOrders(View v) {

        AccountManager mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager
                .getAccountsByType("com.ixrebex.vaillantagenda.account");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int companyCode = Integer.parseInt(prefs.getString("prefs_companycode", null));

        String username = accounts[0].name;
        String password = mAccountManager.getPassword(accounts[0]);

        String urlToLoad = null;

        try {
            urlToLoad = C.getWebOrdersAddress();
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        // If the address call threw IOException, urlToLoad stays null and nothing is opened.
        if (urlToLoad != null) {
            Intent intent = new Intent(this, WebActivity.class);

            // Query parameters are appended only when username, password and a positive company
            // code are all present; otherwise the bare address is loaded.
            if (username != null && password != null && companyCode > 0) {
                try {
                    password = AppUtils.md5(password).toUpperCase();

                    String encuser = URLEncoder.encode(username, "UTF-8");
                    String encpass = URLEncoder.encode(password, "UTF-8");

                    String fullUrl = urlToLoad + "?companyId=" + companyCode
                            + "&username=" + encuser
                            + "&password=" + encpass;

                    intent.putExtra("url_to_load", fullUrl);

                } catch (UnsupportedEncodingException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            } else {
                intent.putExtra("url_to_load", urlToLoad);
            }

            startActivity(intent);
        }
    }

    /**
     * Same flow as onWebviewOrders, but it loads the spare parts address instead.
     */
    public void onWebviewSpare(View v) {

        AccountManager mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager
                .getAccountsByType("com.ixrebex.vaillantagenda.account");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int companyCode = Integer.parseInt(prefs.getString("prefs_companycode", null));

        String username = accounts[0].name;
        String password = mAccountManager.getPassword(accounts[0]);

        String urlToLoad = null;

        try {
            urlToLoad = C.getWebSparesAddress();
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        if (urlToLoad != null) {
            Intent intent = new Intent(this, WebActivity.class);

            if (username != null && password != null && companyCode > 0) {
                try {
                    password = AppUtils.md5(password).toUpperCase();

                    String encuser = URLEncoder.encode(username, "UTF-8");
                    String encpass = URLEncoder.encode(password, "UTF-8");

                    String fullUrl = urlToLoad + "?companyId=" + companyCode
                            + "&username=" + encuser
                            + "&password=" + encpass;

                    intent.putExtra("url_to_load", fullUrl);

                } catch (UnsupportedEncodingException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            } else {
                intent.putExtra("url_to_load", urlToLoad);
            }

            startActivity(intent);
        }
    }

    private void checkAbilitatoOrdini(Context ctx) {
        // The flag is reread from DatiTecnico on each call, using the context passed in.
        abilitatoOrdini = DatiTecnico.isAbilitatoOrdini(ctx);
    }

    // i dati sullo stato dell'agenda
    private class Parameters {
        /**
         * Boxed Integers, so null means not yet set. The daily setter checks day, month and year;
         * the weekly setter checks year and week.
         */
        Integer mDay;

        Integer mMonth;
        Integer mWeek;
        Integer mYear;
    }

    /**
     * Shows a single day at the stored date, falling back to today when any of day, month or year
     * is unset. It then refreshes the label and persists the mode.
     */
    public void setDailyInterface() {

        Calendar cal = Calendar.getInstance();

        if (parameters.mYear == null || parameters.mMonth == null || parameters.mDay == null) {

            parameters.mDay = cal.get(Calendar.DAY_OF_MONTH);
            parameters.mMonth = cal.get(Calendar.MONTH);
            parameters.mYear = cal.get(Calendar.YEAR);

        }

        mAgenda.setNumDays(1);

        mAgenda.setDate(parameters.mDay, parameters.mMonth, parameters.mYear);

        updateMonthLabel();

        saveDailyView();
    }

    public void setWeeklyInterface() {

        // si parte dal lunedi' della settimana corrente
        Calendar cal = Calendar.getInstance();
        // Offset back to Monday: on a Wednesday, DAY_OF_WEEK is 4 and MONDAY is 2, so cal moves
        // back two days. This date is only used when year or week is unset.
        int day = Calendar.MONDAY - cal.get(Calendar.DAY_OF_WEEK);
        cal.add(Calendar.DAY_OF_MONTH, day);

        if (parameters.mYear == null || parameters.mWeek == null) {

            parameters.mYear = cal.get(Calendar.YEAR);
            parameters.mWeek = cal.get(Calendar.WEEK_OF_YEAR);
            parameters.mDay = cal.get(Calendar.DAY_OF_MONTH);
            parameters.mMonth = cal.get(Calendar.MONTH);

        }

        // A seven-day view positioned by week and year, plus the stored month and day.
        mAgenda.setNumDays(7);
        mAgenda.setWeek(parameters.mWeek, parameters.mYear, parameters.mMonth, parameters.mDay);

        updateMonthLabel();

        // Persists the current value of daily, so the weekly choice is remembered for the next
        // onCreate.
        saveDailyView();
    }

    private void interventoAccensioneDialog(final AvailableTechnician tech) {

        AlertDialog.Builder builder = new AlertDialog.Builder(Agenda.this);

        builder.setTitle("Che tipo di intervento vuoi pianificare?");

        // valueOf on the chosen string requires the array to hold the exact constant names of
        // AttivitaTipo.
        final String[] options = AppUtils.enumToStringArray(Attivita.AttivitaTipo.class);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // tech is passed through unchanged; null means the activity is planned for the
                // current user.
                onNewOperation(null, Attivita.AttivitaTipo.valueOf(options[which]), tech);
            }
        });

        builder.setNegativeButton("Indietro",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog interventoDialog = builder.create();
        interventoDialog.show();
    }

    @Override
    public void showListOfAvailableTech(RESTResponse resp) {
        // Called from GetTechnicianListTask.onPostExecute on the UI thread. A failed call prints
        // its call data and shows a toast.
        if (!resp.isOk()) {
            resp.printCallData();

            Toast.makeText(ctx,
                    "non è stato possibile scaricare la lista dei tecnici", Toast.LENGTH_LONG).show();
        } else {
            // tutto ok

            List<AvailableTechnician> availableTechList = null;
            try {
                // If parsing throws, a toast is shown and the method returns before any dialog is
                // built.
                availableTechList = JsonUtils.jsonToList(
                        resp.response, AvailableTechnician.class);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ctx,
                        "non è stato possibile scaricare la lista dei tecnici", Toast.LENGTH_LONG).show();
                return;
            }

            if (availableTechList == null || availableTechList.size() == 0) {

                Toast.makeText(ctx, "Non ci sono tecnici disponibili",
                        Toast.LENGTH_LONG).show();

            } else {

                // mostro una lista con i tecnici
                AvailableTechnicianAdapter adapter = new AvailableTechnicianAdapter(
                        ctx, android.R.layout.simple_list_item_1,
                        availableTechList);

                ListView list = new ListView(ctx);
                list.setAdapter(adapter);

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                builder.setTitle("Seleziona il tecnico da pianificare");
                builder.setView(list);
                builder.setNeutralButton("Annulla",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                final Dialog dialog = builder.create();

                // Picking a row dismisses the picker, stores the technician for onActivityResult,
                // then asks for the activity type with that technician.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        dialog.dismiss();

                        AvailableTechnician at = (AvailableTechnician) parent
                                .getItemAtPosition(position);
                        idTecnicoDaPianificare = at.id;
                        nomeTecnicoDaPianificare = at.nome;
                        interventoAccensioneDialog(at);
                    }

                });

                dialog.show();
            }
        }
    }

    /**
     * Single entry point for both modes; each branch ends by writing the mode to preferences.
     */
    private void setAgendaViewMode(boolean daily) {
        if (daily) {
            setDailyInterface();
        } else {
            setWeeklyInterface();
        }
    }

    private void saveDailyView() {
        // onCreate reads this value back, with true as the default. commit writes synchronously on
        // the calling thread.
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_AGENDA_VIEW, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SHARED_PREF_AGENDA_VIEW_CALENDAR, daily);
        editor.commit();
    }

    private class GetTechnicianListTask extends
            AsyncTask<Void, Void, RESTResponse> {

        /**
         * Created in the constructor with ctx, so the task must be built after onCreate has set
         * ctx.
         */
        ProgressDialog progress = null;

        public GetTechnicianListTask() {
            progress = new ProgressDialog(ctx);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress.setMessage("Operazione in corso");
            progress.show();
        }

        /**
         * Runs off the UI thread and sends a POST with no body; the REST helper gets the activity
         * context.
         */
        @Override
        protected RESTResponse doInBackground(Void... params) {

            // NO BODY REQUIRED!
            return RestServices.httpPOST(ctx,
                    "api/Technician/GetActiveTechnicians",
                    null);
        }

        @Override
        protected void onPostExecute(RESTResponse resp) {

            // Dismisses the progress dialog only if it is still showing, then hands the response
            // to the activity.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            ((Agenda) ctx).showListOfAvailableTech(resp);
        }

    }
}
