/*
 * Signs a user in through the platform account screen and registers the account. onCreate
 * pre-fills the form from saved preferences and the intent. The login button runs handleLogin,
 * which saves the company code, checks for a network, and starts AsyncCheckStarter. That task
 * calls evaluateResult, which starts UserLoginTask, which reports to onAuthenticationResult. The
 * progress dialog and mAuthTask are shared across these steps so that a cancel from the dialog can
 * stop the check or the login.
 */
package com.ixrebex.vaillantagenda.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.restws.RestServices;
import com.ixrebex.vaillantagenda.util.AppUtils;

/**
 * Activity to authenticate the user against the REST services
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity
    {
        
    public final static String PARAM_USERNAME = "username";
    public final static String PARAM_PASSWORD = "password";
    public final static String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    /**
     * True when no username arrived with the intent, so a new account is added rather than an
     * existing account's password being updated.
     */
    protected boolean mRequestNewAccount = false;
    private String mUsername;
    private String mPassword;
    private EditText mCompanyCodeEdit;
    /**
     * Saved to preferences in handleLogin as the next default; the login request itself sends only
     * username and password.
     */
    private String mCompaynCode;
    private EditText mUsernameEdit;
    private TextView mMessage;
    private AccountManager mAccountManager;
    private Context mContext;
    /**
     * When true, a successful login only confirms the credentials and returns a boolean result
     * instead of account name and type.
     */
    private Boolean mConfirmCredentials = false;
    public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";
    /**
     * Non-null only while a login request is running, so the dialog's cancel listener knows
     * whether there is a task to stop.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Set once when the managed dialog is first built and never cleared, so later code checks
     * isShowing rather than null.
     */
    private ProgressDialog mProgressDialog = null;
    private EditText mPasswordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        mAccountManager = AccountManager.get(this);
        mContext = this;
        
        final Intent intent = getIntent();
        mUsername = intent.getStringExtra(PARAM_USERNAME);        
        // For example, an intent with no username extra gives mRequestNewAccount = true, which
        // unlocks the username field value in handleLogin.
        mRequestNewAccount = mUsername == null;
        mConfirmCredentials = intent.getBooleanExtra(PARAM_CONFIRM_CREDENTIALS, false);
        
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.login);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon2);
        mMessage = (TextView) findViewById(R.id.message);
        mCompanyCodeEdit = (EditText) findViewById(R.id.companycode_edit);
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        
        // set default company code
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());          
        // Falls back to an empty field when no company code has been saved yet.
        mCompanyCodeEdit.setText(preferences.getString("prefs_companycode", ""));
        // set last used user if not empty
        String tUsername = AppUtils.getTecnicoUsername(mContext);
        String tPassword = AppUtils.getTecnicoPassword(mContext);
        // Pre-fills only when both stored values exist, so a half-saved pair never fills one field
        // alone.
        if (tUsername != null && tPassword != null)
            {
            mUsernameEdit.setText(tUsername);
            mPasswordEdit.setText(tPassword);
            }
        
        // the username passed with the intent takes precedence
        if (!TextUtils.isEmpty(mUsername))
            {
            mUsernameEdit.setText(mUsername);
            }
        // mPassword is still null here, so this shows the new-account text when no username was
        // given and the password-missing text otherwise.
        mMessage.setText(getMessage());
        }

    /**
     * Picks the prompt from the current username and password. It returns null when both are
     * present, which leaves the message blank.
     */
    private CharSequence getMessage()
        {
        if (TextUtils.isEmpty(mUsername))
            return getText(R.string.login_newaccount_text);
        else if (TextUtils.isEmpty(mPassword))
            return getText(R.string.login_loginfail_text_pwmissing);
        else 
            return null;
        }


    /**
     * Updates the account password and returns the confirmation result
     */
    private void finishConfirmCredentials(boolean result)
        {
        // Stores the new password on the account named by the username that came with the intent;
        // the username field is not read in this mode.
        final Account account = new Account(mUsername, AuthenticationConst.ACCOUNT_TYPE);
        mAccountManager.setPassword(account, mPassword);
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
        }

    /**
     * Adds the account to the Account Manager, or updates its password
     */
    private void finishLogin(String authToken)
        {
        // Both branches rebuild the Account from mUsername and the fixed account type, so the name
        // must match the one used when the account was added.
        final Account account = new Account(mUsername, AuthenticationConst.ACCOUNT_TYPE);

        if (mRequestNewAccount)
            {
            // Passes null user data. It then turns on automatic sync for five provider authorities
            // and adds a periodic sync for each every 5*60 = 300 seconds, or five minutes.
            mAccountManager.addAccountExplicitly(account, mPassword, null);
            // attivita
            ContentResolver.setSyncAutomatically(account, "com.ixrebex.vaillantagenda.provider.attivita", true);
            ContentResolver.setSyncAutomatically(account, "com.ixrebex.vaillantagenda.provider.spareparts", true);
            ContentResolver.setSyncAutomatically(account, "com.ixrebex.vaillantagenda.provider.operationtypes", true);
            ContentResolver.setSyncAutomatically(account, "com.ixrebex.vaillantagenda.provider.replacereasons", true);
            ContentResolver.setSyncAutomatically(account, "com.ixrebex.vaillantagenda.provider.comunicap", true); // comunicap
            
            // Servizio di recupero attività
            ContentResolver.addPeriodicSync(account, "com.ixrebex.vaillantagenda.provider.attivita", new Bundle(), 5*60);
            ContentResolver.addPeriodicSync(account, "com.ixrebex.vaillantagenda.provider.spareparts", new Bundle(), 5*60);
            ContentResolver.addPeriodicSync(account, "com.ixrebex.vaillantagenda.provider.operationtypes", new Bundle(), 5*60);
            ContentResolver.addPeriodicSync(account, "com.ixrebex.vaillantagenda.provider.replacereasons", new Bundle(), 5*60);
            ContentResolver.addPeriodicSync(account, "com.ixrebex.vaillantagenda.provider.comunicap", new Bundle(), 5*60); // comunicap
            }
        else
            mAccountManager.setPassword(account, mPassword);
        
        // These extras become the authenticator result; AccountAuthenticatorActivity hands the
        // bundle back to the caller of the add-account request when the activity finishes.
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AuthenticationConst.ACCOUNT_TYPE);

        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
        }

    /**
     * Login listener
     */
    public void handleLogin(View view)
        {
        // The username is taken from the field only for a new account; otherwise the name from the
        // intent is kept so an existing account is not renamed. A typed "  tech1 " becomes
        // "tech1".
        mCompaynCode = mCompanyCodeEdit.getText().toString();
        if (mRequestNewAccount)
            {
            mUsername = mUsernameEdit.getText().toString().trim(); // prendo il valore solo se si tratta di un nuovo account
            }
        mPassword = mPasswordEdit.getText().toString();
        
        // An empty username or password stops here with a prompt; no network call or dialog is
        // started.
        if ( TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword))
            {
            mMessage.setText(getMessage());
            }
        else
            {
            // The dialog is shown before the background check so a user cancel during the check is
            // seen later by evaluateResult.
            showProgress();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // nel caso l'utente vari il valore del company code, lo salvo nelle preferenze, in modo tale da ripresentare questo valore di default
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("prefs_companycode", mCompaynCode);
            // commit writes synchronously, so the saved company code is in place before the
            // network work starts.
            editor.commit();
            
            // controllare connessione per lunica da usare per l'autenticazione
            ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network, which the null
            // check handles along with a network that is present but not connected.
            NetworkInfo activeWifi = connectivity.getActiveNetworkInfo();
            if (activeWifi != null && activeWifi.isConnected())
                {
                // Only proves a local network; AsyncCheckStarter then asks RestServices whether
                // the server answers before any credentials are sent.
                new AsyncCheckStarter(mContext).execute();
                // Se siamo connessi ad una rete, controllare la raggiungibilita del server
                }
            else
                {
                Toast.makeText(mContext, "Nessuna connessione attiva sul dispositivo, controllare il Wi-Fi", Toast.LENGTH_SHORT).show();
                hideProgress();
                }
            }
        }
    

    /**
     * Async task
     */
    public class UserLoginTask extends AsyncTask<Void, Void, RESTResponse>
        {
        /**
         * Runs the login call off the main thread; any exception is shown as a toast and leaves
         * response null, which onAuthenticationResult treats as a failed login.
         */
        @Override
        protected RESTResponse doInBackground(Void... params)
            {
            RESTResponse response = null;
            try
                {
                   response = RestServices.login(mUsername, mPassword, mContext);
                }
            catch (final Exception ex)
                {
                // Errore di connessione
                runOnUiThread(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        Toast.makeText(AuthenticatorActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            return response;
            }
        @Override
        protected void onPostExecute(final RESTResponse authToken)
            {
            // On a successful authentication, call back into the Activity to
            // communicate the authToken (or null for an error).
            onAuthenticationResult(authToken);
            }
        @Override
        protected void onCancelled()
            {
            // If the action was canceled (by the user clicking the cancel
            // button in the progress dialog), then call back into the
            // activity to let it know.
            onAuthenticationCancel();
            }
        }

    /**
     * Clears mAuthTask and the dialog first, whatever the outcome. Success needs both a non-null
     * response and isOk; the response body is then treated as the auth token.
     */
    public void onAuthenticationResult(RESTResponse response)
        {
        // Hide the progress dialog
        boolean success = response != null && response.isOk();
        mAuthTask = null;
        hideProgress();

        if (success)
            {
            Toast.makeText(this, "Utente autenticato con successo", Toast.LENGTH_LONG).show();
            String authToken = response.response;
            // se l'autenticazione ha avuto successo copio i dbs e gli asset necessari al norm funzionamento dell'applicazione,
            // ma solo se non già copiati anzi.
            AppUtils.copyDBsIfNecessary(getApplicationContext());
            
            // Confirm mode only updates the password and returns true; otherwise the account is
            // added or updated and its name and type are returned.
            if (!mConfirmCredentials)
                {
                finishLogin(authToken);
                }
            else
                {
                finishConfirmCredentials(success);
                }
            }
        else
            {
            // A null response means an exception already raised a toast, so only a real server
            // response is logged.
            if (response != null)
                response.printCallData();
            // controllo se sono in modalità creazione account oppure no, al fine di ri-evidenziare sull'interfaccia la label con l'utenza
            if (mRequestNewAccount)
                mMessage.setText(getText(R.string.login_loginfail_text_both));
            else
                mMessage.setText(getText(R.string.login_loginfail_text_pwonly));
            }
        }

    /**
     * Reached through onCancelled after the dialog's cancel listener calls cancel(true) on the
     * login task; onPostExecute does not run in that case.
     */
    public void onAuthenticationCancel()
        {
        mAuthTask = null;
        hideProgress();
        }

           
    @Override
    protected Dialog onCreateDialog(int id)
        {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.login_authenticating));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
            @Override
            public void onCancel(DialogInterface dialog)
                {
                if (mAuthTask != null)
                    {
                    mAuthTask.cancel(true);
                    }
                }
            });
        
        mProgressDialog = dialog;
        return dialog;
        }
    private void showProgress()
        {
        showDialog(0);
        }
    private void hideProgress()
        {
        if (mProgressDialog != null)
            {
            mProgressDialog.dismiss();
            }
        }
    /**
     * Checks server reachability on a worker thread and passes the result to evaluateResult back
     * on the UI thread.
     */
    public class AsyncCheckStarter extends AsyncTask<Void, Void, Boolean>
        {
        private Context ctx;
        public AsyncCheckStarter(Context ctx){this.ctx = ctx;}
        @Override
        protected Boolean doInBackground(Void... params){return RestServices.isOnline(ctx);}
        @Override
        protected void onPostExecute(final Boolean result)
            {
            // evaluate result;
            evaluateResult(result);
            }
        }
    /**
     * Continues the chain started by handleLogin: a reachable server starts the login task, an
     * unreachable one ends the attempt with a toast.
     */
    private void evaluateResult(boolean result)
        {
        // The progress dialog is no longer showing when the user cancelled during the check.
        if (mProgressDialog == null || !mProgressDialog.isShowing())
            return;
        if (result)
            {
                // Assigned before execute so the dialog's cancel listener can find and cancel the
                // running task.
                mAuthTask = new UserLoginTask();
                mAuthTask.execute();
            }
        else
            {
            // Closes the dialog so the user can retry; mAuthTask stays null because no login was
            // started.
            hideProgress();
            Toast.makeText(this, "Impossibile connettersi al server, sei sicuro di esserti autenticato su questa connessione?",
                    Toast.LENGTH_SHORT).show();
            }
        }
    
    }
