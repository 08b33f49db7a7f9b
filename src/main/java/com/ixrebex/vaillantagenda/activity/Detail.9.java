package com.ixrebex.vaillantagenda.activity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrebex.vaillantagenda.Alert;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.adapters.AttivitaNonCodificateListAdapter;
import com.ixrebex.vaillantagenda.adapters.ListItemWithIconAdapter;
import com.ixrebex.vaillantagenda.adapters.PreventivoAdapter;
import com.ixrebex.vaillantagenda.interfaces.ProgressDialogHandler;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaNonCodificate;
import com.ixrebex.vaillantagenda.models.ListItemWithIcon;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.models.interfaces.EditAttivitaInterface;
import com.ixrebex.vaillantagenda.models.interfaces.ResponseInterface;
import com.ixrebex.vaillantagenda.models.response.RESTResponse;
import com.ixrebex.vaillantagenda.pdfstamper.PDFStamper;
import com.ixrebex.vaillantagenda.service.PrintFileService;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.widget.AttivitaEseguiteWidget;
import com.ixrebex.vaillantagenda.widget.NestedListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen for the record identified by mTracingNumber. It acts as the callback target for
 * edit results, REST responses and progress dialogs.
 */
public class Detail extends Activity implements EditAttivitaInterface, ResponseInterface, ProgressDialogHandler {

    private static final String TAG;

    static {
        TAG = AppUtils.tag(Detail.class);
    }
    private NestedListView mPrevListView;
    private PreventivoAdapter mPrevAdapter;
    private List<Preventivo> mPrevList;
    private Context ctx;
    private NestedListView mAttivitaNonCodListView;
    private List<AttivitaNonCodificate> mAttivitaNonCodList;
    private AttivitaNonCodificateListAdapter mAttivitaNonCodificateListAdapter;
    private TextView mAddAttivitaNonCodBtn;
    private EditText mProdMatricolaTxt;
    private String mTracingNumber;
    private Integer mInstId;
    private AutoCompleteTextView mInstComuneCapAutoTxt;
    List<ListItemWithIcon> options = new ArrayList<ListItemWithIcon>();
    private EditText mInstIndirizzoTxt;
    private EditText mInstRagioneSocTxt;
    private EditText mInstEmailTxt;
    private EditText mInstTelefonoTxt;
    private EditText mInstCellulareTxt;
    private EditText mInstCivicoTxt;
    private String mInstComuneCapId;
    private List<AttivitaEseguite> mAttivitaEseguiteList;
    private AttivitaEseguiteWidget mAttivitaEseguiteWidget;
    private boolean mClosed;
    private boolean mSynced;

    /**
     * Index into mAttivitaEseguiteList of the selected executed activity. The value -1 means
     * nothing is selected, and deleteAttivita does nothing in that case.
     */
    private int attivitaEseguitaSelezionata = -1;
    private String buId = null;
    private String marchioId = null;
    private String famigliaId = null;
    private String prodottoId = null;

    /**
     * Pushes the current list and the product hierarchy ids into the widget, then calls init last
     * so the widget rebuilds with the values just set.
     */
    private void updateActivities() {
        mAttivitaEseguiteWidget.setAttivitaEseguite(mAttivitaEseguiteList);
        // update gerarchia prodotto
        mAttivitaEseguiteWidget.setBusinessUnit(buId);
        mAttivitaEseguiteWidget.setCodiceMarchio(marchioId);
        mAttivitaEseguiteWidget.setIdFamiglia(famigliaId);
        mAttivitaEseguiteWidget.setIdProdotto(prodottoId);
        mAttivitaEseguiteWidget.init();
    }

    /**
     * A row can be added only when all four hierarchy ids are set and bu, marchio and famiglia are
     * not "-1", which counts as unselected. prodottoId is only checked for null.
     */
    public void addAttivita(View v) {
        if(buId!=null && marchioId!=null && prodottoId!=null && famigliaId!=null
            && !"-1".equals(buId) && !"-1".equals(marchioId) && !"-1".equals(famigliaId)) {
            // If no valid price list is found, nothing is added and no message is shown.
            String priceList = mAttivitaEseguiteWidget.findValidPriceList(ctx);
            if(priceList!=null) {
                AttivitaEseguite attivitaEseguita = new AttivitaEseguite();
                attivitaEseguita.Attivita_ID = mTracingNumber;
                mAttivitaEseguiteList.add(attivitaEseguita);
                updateActivities();
            }
        }
        else {
            Toast.makeText(ctx, "Completare prima la gerarchia prodotto", Toast.LENGTH_SHORT).show();
        }
    }

    public void deleteAttivita(View v) {
        // Does nothing when the list is empty or no row is selected.
        if(mAttivitaEseguiteList.size()==0 || attivitaEseguitaSelezionata<0)
            return;
        mAttivitaEseguiteList.remove(attivitaEseguitaSelezionata);
        // The selection resets to -1 only when the list becomes empty. Otherwise the old index is
        // kept.
        if(mAttivitaEseguiteList.size()==0)
            attivitaEseguitaSelezionata = -1;
        updateActivities();
    }

    private String boolToString(Boolean param) {
        // Tri-state mapping: null gives "", true gives "Si", false gives "No".
        return param != null ? (param ? "Si" : "No") : "";
    }

    private void setAttivitaNonCodificate() {

        // Reloads the non-coded activities for this tracing number and builds a fresh adapter
        // around that list.
        mAttivitaNonCodList = AttivitaNonCodificate.getAttivitaNonCodFromTN(ctx, mTracingNumber);

        mAttivitaNonCodificateListAdapter = new AttivitaNonCodificateListAdapter(ctx, R.layout.attivita_noncodificata_row, mAttivitaNonCodList, mTracingNumber);
        mAttivitaNonCodListView.setAdapter(mAttivitaNonCodificateListAdapter);

        mAddAttivitaNonCodBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends a blank row with null fields for this tracing number to the in-memory
                // list, then hands the same list back to the adapter to redraw.
                mAttivitaNonCodList.add(new AttivitaNonCodificate(null, null, mTracingNumber));
                mAttivitaNonCodificateListAdapter.updateList(mAttivitaNonCodList);
            }
        });
    }

    private void hideNewActivityPanels() {
        findViewById(R.id.acc_8).setVisibility(View.GONE);
        findViewById(R.id.acc_8_ctx).setVisibility(View.GONE);
        findViewById(R.id.acc_5).setVisibility(View.GONE);
        findViewById(R.id.acc_5_ctx).setVisibility(View.GONE);
        findViewById(R.id.acc_7).setVisibility(View.GONE);
        findViewById(R.id.acc_7_ctx).setVisibility(View.GONE);
        findViewById(R.id.acc_9).setVisibility(View.GONE);
        findViewById(R.id.acc_9_ctx).setVisibility(View.GONE);
    }

	private void deleteDataInstaller() {
		// The installer id and the comune/CAP id are cleared together with the text fields, so no
		// id stays linked to emptied fields.
		this.mInstId = null;
		this.mInstComuneCapId = null;
		this.mInstComuneCapAutoTxt.setText("");
		this.mInstRagioneSocTxt.setText("");
		this.mInstIndirizzoTxt.setText("");
		this.mInstCivicoTxt.setText("");
		this.mInstTelefonoTxt.setText("");
		this.mInstCellulareTxt.setText("");
		this.mInstEmailTxt.setText("");
    }


    /**
     * Returns null when no pre-invoice rows are stored for the tracing number. Otherwise it copies
     * the raw template to a fixed temp file, stamps it into P_<TN>_no_signed.pdf and deletes the
     * temp file. For TN "123" the result is P_123_no_signed.pdf.
     */
    public File stampPreFattura() {
        List<Preventivo> preFattList = Preventivo.getPrefatturaRigheForTN(ctx, mTracingNumber);
        File preFatturaPdfStamped;
        if(preFattList.size()==0) {
            preFatturaPdfStamped = null;
        }
        else {
            File preFatturaPdfRaw = new File(Environment.getExternalStorageDirectory() + "/vaillantagenda/pdfs/" + "tmpPreFattura" + ".pdf");
            preFatturaPdfStamped = new File(Environment.getExternalStorageDirectory() + "/vaillantagenda/pdfs/" + "P_" + mTracingNumber + "_no_signed" + ".pdf");
            try {
                AppUtils.rawToFile(ctx, R.raw.pre_fattura, preFatturaPdfRaw);
            } catch (IOException e) {
                e.printStackTrace();
            }
            PDFStamper.stampPreFattura(ctx, mTracingNumber, preFatturaPdfRaw, preFatturaPdfStamped);
            // Only the stamped output is kept. The template copy is removed after stamping.
            preFatturaPdfRaw.delete();
        }
        return preFatturaPdfStamped;
    }

    public void onPrefattura(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Opzioni preventivo");
        builder.setCancelable(true);
        builder.setNeutralButton("Annulla", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The positions in R.array.pre_fattura_options map to the cases below: 0 save, 1 preview,
        // 2 sign, 3 print, 4 open. Reordering the array means changing this switch.
        builder.setItems(R.array.pre_fattura_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0: // salva preventivo
                        // Saving happens only when every row validates. savePreFatture(true)
                        // reports an empty list.
                        if(validatePrefattureRows()) {
                            savePreFatture(true);
                        }
                        break;
                    case 1: // vedi anteprima
                        prefatturaPreview();
                        break;
                    case 2: // esegui firma
                        // Sign and print check the rows already stored for the tracing number, not
                        // unsaved edits in the list.
                        if(Preventivo.getPrefatturaRigheForTN(ctx, mTracingNumber).size()>0) {
                            CreatePreFatturaPdf preFatt = new CreatePreFatturaPdf(PreFatturaOperations.SIGN);
                            preFatt.execute();
                        }
                        else {
                            alert("Devi prima salvare delle voci di costo");
                        }
                        break;
                    case 3: // stampa prefattura
                    	if(Preventivo.getPrefatturaRigheForTN(ctx, mTracingNumber).size()>0) {
                        	CreatePreFatturaPdf preFatt = new CreatePreFatturaPdf(PreFatturaOperations.PRINT);
                        	preFatt.execute();
                    	}
                    	else {
                        	alert("Devi prima salvare delle voci di costo");
                    	}
                    	break;
                    case 4: // apri preventivo
                        prefatturaApri();
                        break;

                    default:
                        break;
                }
            }
        });
        builder.create().show();
    }

    public enum PreFatturaOperations {
        PRINT, SIGN
    }

    public void onOtherOptions(View v) {
        ListView list = new ListView(this);
        ListItemWithIconAdapter adapter = new ListItemWithIconAdapter(this, R.layout.list_item_with_icon, options);
        list.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Seleziona opzione");
        builder.setCancelable(true);
        builder.setNeutralButton("Annulla", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(list);
        final Dialog dialog = builder.create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // The action is chosen by the item's type field, not by its position, so the order
                // of options can change freely. Unknown types do nothing.
                int type = ((ListItemWithIcon)((ListItemWithIconAdapter)parent.getAdapter()).getItem(position)).type;
                switch(type) {
                    //Etichette
                    case 0:
                        onEtichette(null);
                        break;
                    //Scan barcode
                    case 1:
                        onScanBarcode(null);
                        break;
                    //Rottamazione prodotto
                    case 2:
                        openRottamazioneActivity();
                        break;
                    case 3:
                        // Type 3 requires the record to be both closed and synced.
                        if(!mClosed || !mSynced) {
                            alert("L'accensione deve prima essere conclusa e sincronizzata");
                            break;
                        }
                        openCartolinaAccensioneDialog();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Parameter holder for TaskAskPdf: the context, the relative API path, the serial number, and
     * the Runnable to run once the task ends.
     */
    class TaskPdf {

        public TaskPdf(Context context, String uriFile, String serialNumber, Runnable onFinish) {
            this.context = context;
            this.uriFile = uriFile;
            this.serialNumber = serialNumber;
            this.onFinish = onFinish;
        }

        public Context context;
        public String uriFile;
        public String serialNumber;
        public Runnable onFinish;
    }


    private void showSerialNumberHistory() {
        final TaskAskPdf taskAskPdf = new TaskAskPdf();
        String serialNumber = mProdMatricolaTxt.getText().toString();
        // No request is made when the serial number field is empty.
        if(serialNumber!=null && serialNumber.length()>0) {
            taskAskPdf.execute(new TaskPdf(this, "api/SerialNumberHistory/SendSerialNumberHistory", serialNumber, new Runnable() {
                @Override
                public void run() {
                    // A null result shows the not-available message. A result without a file shows
                    // the response text, if any. A file is opened in a PDF viewer.
                    StreamRequired streamRequired = taskAskPdf.isResult();
                    if (streamRequired != null) {
                        if (streamRequired.fileRequired==null) {
                            if (streamRequired.response != null) {
                                alert(streamRequired.response);
                            }
                        } else {
                            File pdfFileToShow = streamRequired.fileRequired;
                            Uri path = Uri.fromFile(pdfFileToShow);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(path, "application/pdf");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } else {
                        alert(R.string.detail_notavailable_serialnumberhistory);
                    }
                }
            }));
        }
        else {
            alert(R.string.detail_incomplete_serialnumber);
        }

    }

    private void prefatturaPreview() {
        // The saved-row check runs on the calling thread, and stamping runs on a background
        // thread. The finally block closes the progress dialog even when stamping throws.
        // Exceptions are only printed.
        if(Preventivo.getPrefatturaRigheForTN(ctx, mTracingNumber).size()>0) {
            final ProgressDialog dialog = new ProgressDialog(ctx);
            dialog.setMessage("Operazione in corso, attendere...");
            dialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File preFattura = stampPreFattura();
                        if(preFattura != null && preFattura.exists()) {
                            openPdfViewer(preFattura);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        dialog.dismiss();
                    }
                }
            }).start();
        }
        else {
            alert("Non ci sono voci salvate nel preventivo");
        }
    }


    private void prefatturaFirma(File preFatturaPdf) {
        // Signing needs the stamped file to exist. A null or missing file shows an error.
        if(preFatturaPdf!=null && preFatturaPdf.exists()) {
            AppUtils.showInformatiBeforeSign(preFatturaPdf, this, mTracingNumber, 4);
        }
        else {
            alert("Errore sconosciuto, non \u00e8 stato possibile generare il preventivo");
        }
    }

	private void printFile(File fileToPrint) {
		// A null or missing file is ignored without any message.
		if(fileToPrint != null && fileToPrint.exists()) {
			File pngFileTo = getDefaultTempPrintFile();
			try {
				// The PDF is converted to PNG in the default temp print file. PrintFileService
				// receives that PNG's absolute path under the "file" extra. Conversion or start
				// failures are only logged.
				AppUtils.pdfToPNG(this, fileToPrint, pngFileTo);
				Intent printIntent = new Intent(this, PrintFileService.class);
            	printIntent.putExtra("file", pngFileTo.getAbsolutePath());
            	startService(printIntent);
			}
			catch(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
	}

    private void prefatturaApri() {
        // Opens the signed file stored in the upload queue under type P. It is first flattened
        // into preventivo_<TN>.pdf, then shown.
        final File preFatturaSigned = UploadQueue.getFileForTypeAndTN(this, mTracingNumber, UploadQueue.FileType.P);
        if(preFatturaSigned != null && preFatturaSigned.exists()) {
            final ProgressDialog dialog = new ProgressDialog(ctx);
            dialog.setMessage("Operazione in corso, attendere...");
            dialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File flattedPdf = new File(Environment.getExternalStorageDirectory() + "/vaillantagenda/pdfs/" + "preventivo_" + mTracingNumber + ".pdf");
                    try {
                        AppUtils.pdfToPngInPdf(Detail.this, preFatturaSigned, flattedPdf);
                        startActivity(AppUtils.openPdfViewer(flattedPdf));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dialog.dismiss();
                    }
                }
            }).start();
        }
        else {
            alert("non c'\u00e8 nessun preventivo firmato da mostrare, firmarlo prima");
        }
    }

    /**
     * Reads each row's values from the list view child at the same index, so child i must show
     * list item i. It stops at the first invalid row and returns false. Rows before that one have
     * already been written into their Preventivo objects.
     */
    private boolean validatePrefattureRows() {
        boolean result = false;
        mPrevList = mPrevAdapter.prefList;
        for(int i=0; i<mPrevList.size(); i++) {
            View row = mPrevListView.getChildAt(i);
            String qtaMin = ((TextView)row.findViewById(R.id.prefattura_unita_minima)).getText().toString();
            String qta = ((EditText)row.findViewById(R.id.prefattura_quantita)).getText().toString();
            String codice = ((TextView)row.findViewById(R.id.prefattura_codice)).getText().toString();
            String desc = ((EditText)row.findViewById(R.id.prefattura_desc)).getText().toString();
            String prezzoUnitario = ((EditText)row.findViewById(R.id.prefattura_prezzo)).getText().toString();
            String iva = ((EditText)row.findViewById(R.id.prefattura_iva)).getText().toString();
            String id = ((TextView)row.findViewById(R.id.prefattura_id)).getText().toString();

            if(qta.isEmpty()) {
                alert("la quantit\u00e0 del preventivo non pu\u00f2 essere lasciata vuota");
                return result;
            }
            if(prezzoUnitario.isEmpty()) {
                alert("il prezzo del preventivo non pu\u00f2 essere lasciato vuoto");
                return result;
            }
            if(iva.isEmpty()) {
                alert("l'iva del preventivo non pu\u00f2 essere lasciata vuota");
                return result;
            }
            // The quantity must be a whole multiple of the minimum unit. With qtaMin 5, a qta of
            // 15 passes and 12 fails.
            if(Integer.valueOf(qta) % Integer.valueOf(qtaMin) != 0) {
                alert("qta del preventivo deve essere multiplo di qtaMin");
                return result;
            }
            Preventivo prev = mPrevList.get(i);
            // An empty code is stored as "" and an empty id as null.
            if(codice.isEmpty()) {
                prev.Codice = "";
            }
            else {
                prev.Codice = codice;
            }
            if(id.isEmpty()) {
                prev._id = null;
            }
            else {
                prev._id = id;
            }
            prev.Descrizione = desc;
            // A comma decimal separator is accepted. "22,5" becomes 22.5f.
            prev.Iva = Float.valueOf(iva.replace(",", "."));
            prev.PrezzoUnitario = Float.valueOf(prezzoUnitario.replace(",", "."));
            prev.QuantitaMin = Integer.valueOf(qtaMin);
            prev.Quantita = Integer.valueOf(qta);
        }
        mPrevAdapter.notifyDataSetChanged(mPrevList);
        result = true;
        return result;
    }

    private void savePreFatture(boolean showToast) {
        // An empty list triggers the alert only when showToast is true. Otherwise the loop saves
        // nothing and the adapter is still refreshed.
        if(showToast && mPrevList.size()==0) {
            alert("Non ci sono voci del preventivo da salvare");
        }
        else {
            for (Preventivo prev : mPrevList) {
                prev.saveToDB(ctx);
            }
            mPrevAdapter.notifyDataSetChanged(mPrevList);
            if (showToast)
                Toast.makeText(ctx, "Voci preventivo salvate", Toast.LENGTH_SHORT).show();
        }
    }

    public void openPdfViewer(File pdfToOpen) {
        if(pdfToOpen != null && pdfToOpen.exists()) {
            startActivity(AppUtils.openPdfViewer(pdfToOpen));
        }
    }


    /**
     * Result of a PDF request. fileRequired is set when a file came back, and response carries the
     * server text otherwise.
     */
    private class StreamRequired {
        public File fileRequired;
        public String response;
        public RESTResponse.StatusCode code;
    }

    @Override
    public void updateStatusAttivita(RESTResponse response, TipoOperazione tipoOp) {
        // On a failed call only the call data is printed, and the screen stays open.
        if(!response.isOk()) {
            response.printCallData();
        }
        else {
            switch(tipoOp) {
                case D:
                    // For D, M and S, the response text "false" means the change was refused. The
                    // dialog then closes the screen once OK is tapped.
                    if (!response.response.equals("false")) {
                        Alert.show(ctx, "attivit\u00e0 cancellata");
                        // On success the local operation files are deleted and a sync is forced
                        // before the screen closes.
                        AppUtils.deleteOperationFiles(ctx, mTracingNumber);
                        AppUtils.forceOperationSync(ctx);
                        finish();
                    } else
                        new AlertDialog.Builder(this)
                                .setMessage("attivit\u00e0 non modificabile")
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                        Detail.this.finish();
                                    }
                                }).show();
                    break;
                case M:
                    if (!response.response.equals("false")) {
                        Alert.show(ctx, "attivit\u00e0 modificata");
                        AppUtils.deleteOperationFiles(ctx, mTracingNumber);
                        AppUtils.forceOperationSync(ctx);
                        finish();
                    } else
                        new AlertDialog.Builder(this)
                                .setMessage("attivit\u00e0 non modificabile")
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                        Detail.this.finish();
                                    }
                                }).show();
                    break;
                case S:
                    if (!response.response.equals("false")) {
                        Alert.show(ctx, "attivit\u00e0 ridotta correttamente");
                        AppUtils.deleteOperationFiles(ctx, mTracingNumber);
                        AppUtils.forceOperationSync(ctx);
                        finish();
                    } else
                        new AlertDialog.Builder(this)
                                .setMessage("attivit\u00e0 non modificabile")
                                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        di.dismiss();
                                        Detail.this.finish();
                                    }
                                }).show();
                    break;
            }
        }
    }
}
