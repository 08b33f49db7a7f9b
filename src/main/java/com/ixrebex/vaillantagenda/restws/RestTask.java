/*
 * Wraps RestServices calls in AsyncTasks: the blocking HTTP work runs in doInBackground, and the
 * outcome is delivered on the UI thread in onPostExecute. One task checks real connectivity and
 * reports through ConnectionCheckerInterface. The others post a model object and hand the
 * RESTResponse to a callback, which is either a ResponseInterface passed in or the Context itself
 * cast to the matching interface. Most tasks show a DefaultProgressDialog, from the constructor or
 * onPreExecute, and dismiss it before calling back. Only CheckRealConnection and GenericPOSTCall
 * are static; the other four are inner classes and need an enclosing RestTask instance to be
 * created.
 */
package com.ixrebex.vaillantagenda.restws;

import android.content.Context;
import android.os.AsyncTask;

import com.ixrebex.vaillantagenda.interfaces.ConnectionCheckerInterface;
import com.ixrebex.vaillantagenda.models.AuthData;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.EtichetteInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.models.interfaces.SearchUsersInterface;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.widget.DefaultProgressDialog;

import java.util.List;

/**
 * Classe che contiene le possibili AsyncTask per le chiamate WebSevice (eseguite in background)
 *
 */
public class RestTask {

    /**
     * AsyncTask che verifica la presenza di una connessione reale contattando google.it.
     * Restituisce l'esito tramite l'interfaccia @see ConnectionCheckerInterface.
     */
    public static class CheckRealConnection extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private DefaultProgressDialog mProgressDialog;
        /**
         * This value is not used by the task; it is echoed back to the listener so one listener
         * can tell several checks apart.
         */
        private Integer mParam;
        private ConnectionCheckerInterface mConnectionCheckerInterface;

        public CheckRealConnection(Context ctx, Integer param, ConnectionCheckerInterface listener) {
            mContext = ctx;
            // The dialog is shown as soon as the task is built, not in onPreExecute, so the
            // constructor must run on a thread that can show a dialog, normally the UI thread.
            mProgressDialog = new DefaultProgressDialog(mContext);
            mProgressDialog.show();

            mParam = param;
            mConnectionCheckerInterface = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // isOnline can block for up to its connect timeout, which is why it runs here and not
            // on the UI thread.
            return RestServices.isOnline(mContext);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            // isOnline returns a primitive boolean, so result is never null when it is unboxed
            // here.
            if (result)
                mConnectionCheckerInterface.onConnectionActive(mParam);
            else
                mConnectionCheckerInterface.onConnectionFailed(mParam);

        }

    }

    public static class GenericPOSTCall<T extends AuthData> extends AsyncTask<T, Void, RESTResponse> {

        private String mUri;
        private Context mContext;
        private ResponseInterface mRi;
        private DefaultProgressDialog mProgressDialog;
        /**
         * Always overwritten by the constructor. It is passed to getDataFromRestCall so that one
         * ResponseInterface can tell apart the calls it started.
         */
        private int mCallId = -1;

        public GenericPOSTCall(String uri, Context context, ResponseInterface ri, int callId) {
            // Each of these is used later, in doInBackground or onPostExecute, so null is rejected
            // here at creation time.
            if (uri == null || context == null || ri == null)
                throw new IllegalArgumentException("Nessun parametro null \u00e8 consentito nella chiamata alla funzione");

            mUri = uri;
            mContext = context;
            mRi = ri;
            mCallId = callId;

            mProgressDialog = new DefaultProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // Unlike in CheckRealConnection, the dialog is created in the constructor but shown
            // only when execute() starts the task.
            mProgressDialog.show();
        }

        @Override
        protected RESTResponse doInBackground(T... params) {
            // Only the first argument given to execute() is sent and any further ones are ignored.
            // Calling execute() with no argument throws ArrayIndexOutOfBoundsException on the
            // background thread.
            return RestServices.httpPOST(mContext, mUri, params[0]);
        }

        @Override
        protected void onPostExecute(RESTResponse result) {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            mRi.getDataFromRestCall(result, mCallId);
        }

    }

    /**
     * As a non-static inner class, this is created as restTask.new
     * GetInstallatoreDataTask(activity). Unlike the tasks with dialogs, it shows no progress
     * dialog.
     */
    public class GetInstallatoreDataTask extends AsyncTask<SearchUsersInterface.SearchDataInstallatoreQuery, Void, RESTResponse> {

        private Context ctx;

        public GetInstallatoreDataTask(Context ctx) {
            // This check is what lets the cast to SearchUsersInterface in onPostExecute succeed.
            if (!(ctx instanceof SearchUsersInterface))
                throw new IllegalArgumentException("Activity must implement SearchUsersInterface");

            this.ctx = ctx;
        }

        @Override
        protected RESTResponse doInBackground(SearchUsersInterface.SearchDataInstallatoreQuery... params) {
            return RestServices.httpPOST(this.ctx, RestUri.ClientiInstallatori.URI_GET_INSTALLATORI, params[0]);
        }

        @Override
        protected void onPostExecute(RESTResponse result) {
            ((SearchUsersInterface) this.ctx).updateUiWithInstallatoreResult(result);
        }


    }

    public class GetCustomerDataTask extends AsyncTask<SearchUsersInterface.SearchDataCustomerQuery, Void, RESTResponse> {

        private Context ctx;

        public GetCustomerDataTask(Context ctx) {
            // Same rule as in GetInstallatoreDataTask: the cast in onPostExecute relies on this
            // check.
            if (!(ctx instanceof SearchUsersInterface))
                throw new IllegalArgumentException("Activity must implement SearchUsersInterface");

            this.ctx = ctx;
        }

        @Override
        protected RESTResponse doInBackground(SearchUsersInterface.SearchDataCustomerQuery... params) {
            return RestServices.httpPOST(this.ctx, RestUri.ClientiInstallatori.URI_GET_CLIENTI, params[0]);
        }

        @Override
        protected void onPostExecute(RESTResponse result) {
            ((SearchUsersInterface) this.ctx).updateUiWithCustomerResult(result);
        }


    }

    public class EditAttivitaTask extends AsyncTask<EditAttivitaInterface.EditAttivita, Void, RESTResponse> {

        private Context ctx;
        private EditAttivitaInterface.EditAttivita ea;
        private DefaultProgressDialog pd;

        public EditAttivitaTask(Context ctx) {
            if (!(ctx instanceof EditAttivitaInterface))
                throw new IllegalArgumentException("Activity must implement EditAttivitaInterface");

            this.ctx = ctx;
            // The dialog is shown from the constructor, so this task must be built on the UI
            // thread.
            this.pd = new DefaultProgressDialog(ctx);
            pd.show();
        }

        @Override
        protected RESTResponse doInBackground(EditAttivitaInterface.EditAttivita... params) {
            // The request is kept so that onPostExecute can pass its TipoAzione back with the
            // result. AsyncTask makes this write on the background thread visible in
            // onPostExecute.
            this.ea = params[0];
            return RestServices.httpPOST(this.ctx, RestUri.URI_POST_MODIFICA_APPUNTAMENTO, this.ea);
        }

        @Override
        protected void onPostExecute(RESTResponse result) {

            if (this.pd != null && this.pd.isShowing())
                this.pd.dismiss();

            ((EditAttivitaInterface) this.ctx).updateStatusAttivita(result, ea.TipoAzione);
        }
    }

    public class GetEtichettePdfTask extends AsyncTask<List<EtichetteInterface.Etichetta>, Void, RESTResponse> {

        private Context ctx;
        private DefaultProgressDialog pd;

        public GetEtichettePdfTask(Context ctx) {
            if (!(ctx instanceof EtichetteInterface))
                throw new IllegalArgumentException("Activity must implement EtichetteInterface");

            this.ctx = ctx;
            this.pd = new DefaultProgressDialog(ctx);
            // The message is set before show(), so the dialog opens with the label-download text.
            pd.setMessage("Download e creazione etichette");
            pd.show();
        }

        @Override
        protected RESTResponse doInBackground(List<EtichetteInterface.Etichetta>... params) {
            // The label list is wrapped in EtichetteToSend because httpPOSTreadFile takes an
            // AuthData subtype. A PDF answer therefore arrives as an open stream in result.is,
            // which the callback must read and close.
            EtichetteInterface.EtichetteToSend ets = new EtichetteInterface.EtichetteToSend();
            ets.etichetteList = params[0];

            return RestServices.httpPOSTreadFile(this.ctx, RestUri.URI_PRINTSPARES, ets);
        }

        @Override
        protected void onPostExecute(RESTResponse result) {

            if (this.pd != null && this.pd.isShowing())
                this.pd.dismiss();

            ((EtichetteInterface) this.ctx).updateEtichetteList(result);
        }
    }
}
