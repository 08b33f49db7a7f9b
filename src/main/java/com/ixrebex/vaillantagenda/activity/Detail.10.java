package com.ixrebex.vaillantagenda.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import com.ixrebex.vaillantagenda.C;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.interfaces.FileResponseListener;
import com.ixrebex.vaillantagenda.interfaces.ProgressDialogHandler;
import com.ixrebex.vaillantagenda.models.Abbonamento;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AuthData;
import com.ixrebex.vaillantagenda.models.PdfFileRequest;
import com.ixrebex.vaillantagenda.models.SerialNumberForHistory;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.models.sync.MainDataSync;
import com.ixrebex.vaillantagenda.restws.RestServices;
import com.ixrebex.vaillantagenda.restws.RestTask;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.FileUtils;
import com.ixrebex.vaillantagenda.widget.DefaultProgressDialog;

import java.io.File;

public class Detail extends Activity implements EditAttivitaInterface, ResponseInterface, ProgressDialogHandler {


    private Context ctx;
    private String mTracingNumber;
    private ProgressDialog progressDialog = null;
    private Attivita.AttivitaTipo mType;

    private boolean plannedForOthers = false;
    private Integer otherTechId = null;
    private String nomeTecnico = "";


    private enum RottamazioneState {
        UNAVAILABLE("L'opzione rottamazione è abilitata solo per le prime accensioni"),
        TEMPORARY_UNAVAILABLE("L'attività non è stata ancora conclusa e/o sincronizzata, effettuare una sincronizzazione prima di procedere"),
        NEED_SERIAL_NUMBER("Il campo matricola è obbligatorio per continuare"),
        NEED_CONTRACT("Non è presente un abbonamento"),
        NEED_VOUCHER_IN_CONTRACT("Il contratto deve avere associato un voucher e il tutto deve essere sincronizzato prima di poter proseguire"),
        AVAILABLE("");

        private String message;

        RottamazioneState(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    /**
     * The checks run in a fixed order, and the first one that fails decides the message shown:
     * type, then serial number, then contract, then voucher, then closed/synced state. Moving a
     * check changes which message the user sees when several conditions fail at once.
     */
    private RottamazioneState isRottamazioneToEnable() {
        if (Attivita.AttivitaTipo.ACCENSIONE.equals(mType)) {
            Attivita currentAtt = Attivita.getAttivitaFromTracingNumber(ctx, mTracingNumber);
            if (TextUtils.isEmpty(currentAtt.Prodotto_Matricola)) {
                return RottamazioneState.NEED_SERIAL_NUMBER;
            } else {
                Abbonamento abb = Abbonamento.getAbbonamentoFromTN(ctx, mTracingNumber);
                if (abb != null) {
                    if (abb.Voucher_ID == null) {
                        return RottamazioneState.NEED_VOUCHER_IN_CONTRACT;
                    } else {
                        // The activity must be closed and synced, with nothing left pending to
                        // send. Otherwise the server may not yet have the data the next screen
                        // needs.
                        if (!currentAtt.Closed || !currentAtt.Synced || currentAtt.ToSend) {
                            return RottamazioneState.TEMPORARY_UNAVAILABLE;
                        } else {
                            return RottamazioneState.AVAILABLE;
                        }
                    }
                } else {
                    return RottamazioneState.NEED_CONTRACT;
                }
            }
        } else {
            return RottamazioneState.UNAVAILABLE;
        }
    }


    private static final int REST_SEND_OPERATION_FOR_CHECK = 1;
    /**
     * The activity is saved first, and a failed save aborts. Then the rottamazione checks run on
     * the stored data. Only a successful send of this activity opens the next screen, in
     * getDataFromRestCall.
     */
    private void openRottamazioneActivity() {
        if (!onSave(null))
            return;

        RottamazioneState rottamazioneState = isRottamazioneToEnable();

        // Any state other than AVAILABLE stops here with its own message; nothing is sent to the
        // server in that case.
        if (!rottamazioneState.equals(RottamazioneState.AVAILABLE)) {
            alert(rottamazioneState.toString());
        } else {
            try {
                RestTask.GenericPOSTCall<MainDataSync> postCall = new RestTask.GenericPOSTCall<>(
                        "api/SyncActivities/SendActivities",
                        ctx,
                        Detail.this, REST_SEND_OPERATION_FOR_CHECK);
                postCall.execute(MainDataSync.buildActivityToSend(ctx, mTracingNumber));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void getDataFromRestCall(RESTResponse resp, int callIndex) {
        // Only REST_SEND_OPERATION_FOR_CHECK is handled. Any other call index throws, so a new
        // call through this listener needs its own case here.
        switch (callIndex) {
            case REST_SEND_OPERATION_FOR_CHECK: {
                if (!resp.isOk()) {
                    alert("Errore di sincronizzazione, controllare che la connessione sia attiva e riprovare");
                    resp.printCallData();
                } else {
                    // RottamazioneActivity receives the tracing number under the "id" key.
                    Intent intent = new Intent(this, RottamazioneActivity.class);
                    intent.putExtra("id", mTracingNumber);
                    startActivity(intent);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Indice di chiamata non mappato");
        }
    }

    private void openCartolinaAccensioneDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.cartolina_dialog_layout, null);
        dialogBuilder.setView(view);
        dialogBuilder.setTitle(R.string.cartolina_dialog_title);
        dialogBuilder.setPositiveButton(R.string.close, null);

        final Dialog dialog = dialogBuilder.create();

        ListView listView = (ListView) view.findViewById(R.id.cartolina_dialog_list);
        // The switch in the click listener depends on this order: 0 signs, 1 opens the signed
        // copy, 2 previews, 3 prints. Reordering or inserting options must be mirrored there.
        String[] options = {"Firma", "Apri", "Anteprima", "Stampa"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.dialog_bigger_text_row, options);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The chooser closes and the shared progress dialog appears before any branch
                // runs. Every branch must therefore end by hiding it, on success and on failure.
                dialog.dismiss();
                showProgressDialog();

                final PdfFileRequest pdfRequest = new PdfFileRequest(PdfFileRequest.DocType.CARTOLINA, mTracingNumber, null);
                final File signedCartolina = getSignedCartolinaFileWithTN();

                switch (position) {
                    case 0: {
                        // The signing flow always downloads a fresh document from the server
                        // instead of reusing the signed copy kept on the device.
                        File tempCartolinaFile = getTempCartolinaFileWithTN();
                        GetPdfAsyncTask task = new GetPdfAsyncTask<>(ctx, "api/PdfPrinter/GetPdfDocumentByType", tempCartolinaFile, new FileResponseListener() {
                            @Override
                            public void onFileReceived(File downloadedFile) {
                                hideProgressDialog();
                                if (downloadedFile != null && downloadedFile.exists()) {
                                    // Signing needs the external signing app. If it is missing,
                                    // the user gets a message and the downloaded file is left in
                                    // place.
                                    if(AppUtils.isAppInstalled("com.dalnedor.appfirmagrafocerta.vaillant", Detail.this)) {
                                        AppUtils.showInformatiBeforeSign(downloadedFile, Detail.this, mTracingNumber, 5);
                                    }
                                    else
                                        alert(R.string.sign_app_not_found);
                                }
                                else {
                                    alert(R.string.connection_error_unknown);
                                }
                            }
                        });
                        task.execute(pdfRequest);
                        break;
                    }
                    case 1:
                        // Opening works only on the signed copy already on the device. No download
                        // is attempted, so an unsigned cartolina cannot be opened from here.
                        if (signedCartolina.exists()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The converted copy is written to the same temp path the
                                        // downloads use, so it overwrites any earlier downloaded
                                        // cartolina for this tracing number.
                                        final File tempPrintFile = getTempCartolinaFileWithTN();
                                        AppUtils.pdfToPngInPdf(ctx, signedCartolina, tempPrintFile);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                                openPdfViewer(tempPrintFile);
                                            }
                                        });
                                    } catch (Exception e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressDialog();
                                            }
                                        });
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } else {
                            hideProgressDialog();
                            alert(R.string.sign_doc_not_found);
                        }
                        break;
                    case 2: {
                        // The shared dialog is hidden at once because GetPdfAsyncTask shows its
                        // own dialog during the download. It is shown again only for the PDF
                        // conversion that follows.
                        hideProgressDialog();
                        File downloadedCartolinaFile = getTempCartolinaFileWithTN();
                        GetPdfAsyncTask task = new GetPdfAsyncTask<>(ctx, "api/PdfPrinter/GetPdfDocumentByType", downloadedCartolinaFile, new FileResponseListener() {
                            @Override
                            public void onFileReceived(final File pdfFile) {
                                if (pdfFile != null && pdfFile.exists()) {
                                    showProgressDialog();
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // A new temp file is used for the preview, so the
                                                // downloaded file is kept as is.
                                                final File tempPreviewFile = FileUtils.newPdfTempFile();
                                                AppUtils.pdfToPngInPdf(ctx, pdfFile, tempPreviewFile);
                                                Detail.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgressDialog();
                                                        openPdfViewer(tempPreviewFile);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                Detail.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgressDialog();
                                                    }
                                                });

                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    thread.start();
                                } else {
                                    alert(R.string.connection_error_unknown);
                                }
                            }
                        });
                        task.execute(pdfRequest);
                        break;
                    }
                    case 3: {
                        // A signed copy on the device is preferred over a fresh download, so the
                        // printout carries the signature whenever one exists.
                        if (signedCartolina.exists()) { //se esiste su cellulare stampo quello, altrimenti ne scarico uno nuovo
                            hideProgressDialog();
                            printFile(signedCartolina);
                        } else {
                            File downloadedCartolinaFile = getTempCartolinaFileWithTN();
                            GetPdfAsyncTask task = new GetPdfAsyncTask<>(ctx, "api/PdfPrinter/GetPdfDocumentByType", downloadedCartolinaFile, new FileResponseListener() {
                                @Override
                                public void onFileReceived(File pdfFile) {
                                    hideProgressDialog();
                                    if (pdfFile != null && pdfFile.exists())
                                        printFile(pdfFile);
                                    else
                                        alert(R.string.connection_error_unknown);
                                }
                            });
                            task.execute(pdfRequest);

                        }
                        break;
                    }
                }

            }
        });
        dialog.show();
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed whenever the activity pauses. This stops it from staying on
        // screen when a background result arrives after the user has left.
        hideProgressDialog();
        super.onPause();
    }

    /**
     * With tracing number "123" this is pdfs/cartolina_123.pdf under external storage. The name is
     * fixed per tracing number, so each new download replaces the last one.
     */
    private File getTempCartolinaFileWithTN() {
        File file = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/cartolina_" + mTracingNumber + ".pdf");
        return file;
    }

    /**
     * With tracing number "123" the signed copy is expected at pdfs/C123.pdf. The signing step has
     * to leave it under this same name.
     */
    private File getSignedCartolinaFileWithTN() {
        File file = new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/C" + mTracingNumber + ".pdf");
        return file;
    }

    private File getDefaultTempPrintFile() {
        return new File(Environment.getExternalStorageDirectory(), "/vaillantagenda/pdfs/printing.png");
    }

    /**
     * The task shows its own progress dialog, separate from the activity's shared one. Only
     * params[0] is sent.
     */
    private static class GetPdfAsyncTask<T extends AuthData> extends AsyncTask<T, Void, File> {
        private String restUri;
        private Context context;
        private ProgressDialog dialog;
        private FileResponseListener fileListener;
        private File outputFile;

        public GetPdfAsyncTask(Context context, String restUri, File outputFile, FileResponseListener fileListener) {
            this.context = context;
            this.dialog = new DefaultProgressDialog(context);
            this.fileListener = fileListener;
            this.restUri = restUri;
            this.outputFile = outputFile;
        }

        @Override
        protected void onPreExecute() {
            this.dialog.show();
        }

        @Override
        protected File doInBackground(T... params) {
            File downloadedFile = null;
            RESTResponse response = RestServices.httpPOSTreadFile(context, restUri, params[0]);
            if (!response.isOk()) {
                response.printCallData();
            } else {
                // A failed call returns null, and the listener still runs with that null. Callers
                // must check for null and for file existence before using the result.
                downloadedFile = AppUtils.createFileFromInputStream(response.is, outputFile);
            }
            return downloadedFile;
        }

        @Override
        protected void onPostExecute(File file) {
            if(this.dialog != null && this.dialog.isShowing())
                this.dialog.dismiss();

            if(fileListener != null)
                fileListener.onFileReceived(file);
        }

    }

    @Override
    public void showProgressDialog() {
        // The dialog is created on first use and reused afterwards, so repeated show/hide pairs
        // act on one instance.
        if(progressDialog == null)
            progressDialog = new DefaultProgressDialog(ctx);
        progressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private class StreamRequired  {

        public File fileRequired;
        public String response;
        public RESTResponse.StatusCode code;

    }
    class TaskAskPdf extends AsyncTask<TaskPdf, Void, StreamRequired>{

        private TaskPdf mTaskPdf;
        StreamRequired result = new StreamRequired();

        @Override
        protected StreamRequired doInBackground(TaskPdf... params) {

            // With no parameters the task returns null. onPostExecute then keeps the previous
            // result.
            if (params.length <= 0)
                return null;

            mTaskPdf = params[0];

            SerialNumberForHistory sNumForHistory = new SerialNumberForHistory();
            sNumForHistory.serialNumber = mTaskPdf.serialNumber;

            RESTResponse resp = RestServices.httpPOSTreadFile(ctx, mTaskPdf.uriFile, sNumForHistory);

            if (!resp.isOk())
                resp.printCallData();
            else {
                // il file è stato correttamente letto
                if(resp.is == null){
                    result.response = resp.response;
                    return result;
                }
                // Every history request writes to the same fixed file name, so a later request
                // overwrites the file from an earlier one.
                result.fileRequired = AppUtils.createFileFromInputStream(resp.is, new File(C.PDF_FOLDER + "tmpSerialNumberHistory.pdf"));

            }

            return result;
        }


        public StreamRequired isResult() {
            return result;
        }

        public void setResult(StreamRequired result) {
            this.result = result;
        }

        @Override
        protected void onPostExecute(StreamRequired result) {

            if (result != null) {
                setResult(result);
            }
            if (mTaskPdf.onFinish != null)
                Detail.this.runOnUiThread(mTaskPdf.onFinish);
        }
    }

    class TaskPdf{

        public Context context;
        public String uriFile;
        public String serialNumber;
        public Runnable onFinish;

        public TaskPdf(Context context, String uriFile, String serialNumber, Runnable onFinish) {
            super();
            this.context = context;
            this.uriFile = uriFile;
            this.serialNumber = serialNumber;
            this.onFinish = onFinish;
        }
    }


    class TaskSendNew extends AsyncTask<MainDataSync, Void, RESTResponse>{

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected RESTResponse doInBackground(MainDataSync... params) {

            String webMethod;
            // Activities planned for another technician go to a separate endpoint that takes that
            // technician's id as a query parameter.
            if (plannedForOthers) {
                webMethod = "api/SyncActivities/SendActivitiesForOthers?otherTechId=" + String.valueOf(otherTechId);
            } else {
                webMethod = "api/SyncActivities/SendActivities";
            }

            return !plannedForOthers ?
                    RestServices.httpPOST(ctx, webMethod, params[0]) :
                    RestServices.httpPOST(ctx, webMethod, params[0]);
        }

        @Override
        protected void onPostExecute(RESTResponse resp) {
            hideProgressDialog();
            // A null response body shows nothing at all. The progress dialog has already been
            // hidden above.
            if (resp.response != null) {
                resp.printCallData();
                if(resp.isOk()){
                    // parse result
                    final String[] respBody = resp.response.split(":");
                    switch (respBody[0]) {
                        // Code 01 means the send succeeded. The screen closes in both branches:
                        // after confirmation when the activity was planned for someone else, or
                        // after forcing a sync otherwise.
                        case "01":
                            if (plannedForOthers) {
                                String message = getString(R.string.detail_technician_planning, nomeTecnico);
                                new AlertDialog.Builder(Detail.this)
                                        .setMessage(message)
                                        .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                // finish also runs from the dismiss listener, so
                                                // closing the dialog in any way, not only with OK,
                                                // leaves the screen.
                                                finish();
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                finish();
                                            }
                                        })
                                        .create()
                                        .show();
                            } else {
                                // The sync is started before finish so it still runs after the
                                // screen has closed.
                                AppUtils.forceOperationSync(ctx);
                                finish();
                            }
                            break;
                        case "02":
                        case "03":
                        case "09":
                        case "00":
                            // Codes 02, 03, 09 and 00 show the whole raw reply, code prefix
                            // included, and leave the screen open.
                            new AlertDialog.Builder(Detail.this)
                                    .setMessage(resp.response)
                                    .setNegativeButton(R.string.OK, null)
                                    .create()
                                    .show();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public enum PreFatturaOperations {
        PRINT,
        SIGN
    }

    public class CreatePreFatturaPdf extends AsyncTask<Void, Void, File> {

        ProgressDialog progress = null;
        PreFatturaOperations opToPerform;


        public CreatePreFatturaPdf(PreFatturaOperations op) {
            this.opToPerform = op;
            // This task uses its own ProgressDialog rather than the shared one, so onPause does
            // not dismiss it.
            progress = new ProgressDialog(ctx);
            progress.setMessage("Operazione in corso");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.show();
        }

        @Override
        protected File doInBackground(Void... params) {
            return stampPreFattura();
        }

        @Override
        protected void onPostExecute(File result) {
            if (progress != null && progress.isShowing())
                progress.dismiss();
            // A null result and a file that was not written both get the same error. The chosen
            // operation runs only on a file that exists.
            if (result == null || !result.exists())
                alert("Errore durante la creazione del pdf preventivo");
            else
                switch (opToPerform) {
                    case PRINT:
                        printFile(result);
                        break;
                    case SIGN:
                        prefatturaFirma(result);
                        break;
                }
        }
    }
}
