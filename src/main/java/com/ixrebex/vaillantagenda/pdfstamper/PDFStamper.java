/*
 * Fills the form fields of a PDF template with data looked up by tracing number and writes a
 * stamped copy of it. stampContratto builds a maintenance contract from the activity, its
 * subscription, the subscription type name and the service centre attributes. stampPreFattura
 * builds a pro forma invoice from the activity, the technician data and its cost lines, and
 * computes the totals. Each method reads the template from pdfFileFrom, writes to pdfFileTo and
 * deletes pdfFileTo when an exception is caught. Neither method returns a status or rethrows, so
 * callers only learn of a failure from a missing output file.
 */
package com.ixrebex.vaillantagenda.pdfstamper;

import android.content.Context;
import android.database.Cursor;

import com.ixrebex.vaillantagenda.models.Abbonamento;
import com.ixrebex.vaillantagenda.models.AbbonamentoTipo;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttributiCAT;
import com.ixrebex.vaillantagenda.models.ComuniCap;
import com.ixrebex.vaillantagenda.models.DatiTecnico;
import com.ixrebex.vaillantagenda.models.Marchio;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.Prodotto;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Wrapper around iTextPdf library
 */

public class PDFStamper {
    private static final String TAG = AppUtils.tag(PDFStamper.class);

    /**
     * Loads both the activity and the subscription for the tracing number and returns without
     * creating pdfFileTo if either is missing. Every exception is caught at the end, where its
     * stack trace is printed and pdfFileTo is deleted.
     */
    public static void stampContratto(final Context ctx, final String tracingNumber, final File pdfFileFrom, final File pdfFileTo) {
        try {
            Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, tracingNumber);
            Abbonamento abb = Abbonamento.getAbbonamentoFromTN(ctx, tracingNumber);
            if (att == null || abb == null)
                return;
            // The input is opened before the output. If the output cannot be created, the input is
            // closed here and the exception is rethrown to the outer catch.
            FileInputStream fis = new FileInputStream(pdfFileFrom);
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(pdfFileTo);
            } catch (Exception e) {
                fis.close();
                throw e;
            }
            try {
                PdfReader pdfReader = new PdfReader(fis);
                PdfStamper stamper = new PdfStamper(pdfReader, fos);
                SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.DMY);

                AcroFields form = stamper.getAcroFields();
                // The second appearance state of the "non_acconsente" field is reused as the value
                // that ticks every checkbox field set below.
                String[] vals = form.getAppearanceStates("non_acconsente");
                // The document number and the subscription number both come from the activity id,
                // with the subscription number getting an "A" prefix.
                form.setField("n_abbonamento", "A" + att._id);
                form.setField("n_doc", att._id);
                form.setField("cliente_ragsoc", att.Cliente_Nome_Cognome);
                form.setField("cliente_localita", att.Cliente_Localita);
                form.setField("cliente_indirizzo", att.Cliente_Indirizzo + " " + att.Cliente_NumeroCivico);
                ComuniCap comuneCap = ComuniCap.getComuneById(ctx, att.Cliente_IdComuneCap);
                form.setField("cliente_provincia", comuneCap.provincia);
                form.setField("cliente_cap", comuneCap.zipcode);
                form.setField("cliente_tel", att.Cliente_Telefono);
                form.setField("cliente_email", att.Cliente_Email);
                // The match is case-insensitive, and any other value, including null, ticks the
                // "non proprietario" box, so exactly one of the two boxes is ticked.
                if ("Proprietario".equalsIgnoreCase(att.Cliente_InQualitaDi)) {
                    form.setField("cliente_proprietario", vals[1]);
                } else {
                    form.setField("cliente_non_proprietario", vals[1]);
                }

                if (att.Prodotto_Marchio != null) {
                    Marchio marchio = Marchio.getMarchioFromId(ctx, att.Prodotto_Marchio);
                    if (marchio != null)
                        form.setField("prod_marca", marchio.description);
                }

                // The model lookup needs all three keys, so the model field stays empty if any of
                // model, brand or family is null or if no product matches.
                if (att.Prodotto_Modello != null && att.Prodotto_Marchio != null && att.Prodotto_Famiglia != null) {
                    Prodotto prod = Prodotto.getProdottoFromCodProdottoMarchioFamiglia(ctx, att.Prodotto_Modello, att.Prodotto_Famiglia, att.Prodotto_Marchio);
                    if (prod != null)
                        form.setField("prod_modello", prod.description);
                }

                if (att.Prodotto_PotenzaTermicaNominale_Focolare != null)
                    form.setField("prod_potenza", Float.toString(att.Prodotto_PotenzaTermicaNominale_Focolare));
                form.setField("prod_matricola", att.Prodotto_Matricola);
                String strConType = "";
                String conType = abb.Tipo;
                // Looks up the readable name of the subscription type through the content
                // resolver. If the cursor has no row, abb_tipo is written as an empty string, and
                // the cursor is always closed.
                Cursor ctype = ctx.getContentResolver().query(AbbonamentoTipo.AbbonamentoTipoContract.uriById(conType), new String[] { "Nome" }, null, null, null);
                try {
                    if (ctype.moveToNext()) {
                        strConType = ctype.getString(ctype.getColumnIndex("Nome"));
                    }
                } finally {
                    ctype.close();
                }
                form.setField("abb_tipo", strConType);
                form.setField("abb_datada", sdf.format(abb.DataInizio));
                form.setField("abb_dataa", sdf.format(abb.DataFine));
                form.setField("abb_n_richiami", Integer.toString(abb.NumeroRichiami));
                form.setField("abb_primo_richiamo", Integer.toString(abb.PrimoRichiamo));
                form.setField("abb_frequenza_mesi", Integer.toString(abb.FrequenzaRichiami));
                form.setField("servizi_aggiuntivi", abb.ServiziAggiuntivi);
                if (abb.Importo != null)
                    form.setField("importo_euro", Float.toString(abb.Importo));
                // Each payment code ticks one box: 1 cash, 2 bank transfer, 3 cheque, 4 postal
                // slip, 5 POS. Any other value leaves every payment box unticked.
                if (abb.PagamentoForma != null) {
                    switch (abb.PagamentoForma) {
                        case 1:
                            form.setField("pagamento_contanti", vals[1]);
                            break;
                        case 2:
                            form.setField("pagamento_bonifico", vals[1]);
                            break;
                        case 3:
                            form.setField("pagamento_assegno", vals[1]);
                            break;
                        case 4:
                            form.setField("pagamento_bollettino", vals[1]);
                            break;
                        case 5:
                            form.setField("pagamento_pos", vals[1]);
                            break;
                    }
                }
                // The place of payment is coded 1 to 4 (office, at the visit, bank account, postal
                // account), and an unknown code ticks nothing.
                if (abb.PagamentoLuogo != null) {
                    switch (abb.PagamentoLuogo) {
                        case 1:
                            form.setField("pagarein_sede", vals[1]);
                            break;
                        case 2:
                            form.setField("pagarein_intervento", vals[1]);
                            break;
                        case 3:
                            form.setField("pagarein_ccbancario", vals[1]);
                            break;
                        case 4:
                            form.setField("pagarein_ccpostale", vals[1]);
                            break;
                    }
                }
                // Code 1 means a single payment at signing, code 2 a single payment at the visit,
                // and code 3 ticks the instalments box.
                if (abb.PagamentoModalita != null) {
                    switch (abb.PagamentoModalita) {
                        case 1:
                            form.setField("rate_unica_sottoscrizione", vals[1]);
                            break;
                        case 2:
                            form.setField("rate_unica_intervento", vals[1]);
                            break;
                        case 3:
                            form.setField("usorate", vals[1]);
                            break;
                    }
                }
                form.setField("intestatoa", abb.Intestato_A);
                if (abb.NumeroRate != null)
                    form.setField("numrate", Integer.toString(abb.NumeroRate));
                form.setField("rate_euro", abb.QuotaRate);
                form.setField("ccbancario_text", abb.CCBancario);
                form.setField("ccposte_text", abb.CCPostale);
                form.setField("stipulatoa", abb.Stipulato_A);
                // Both the signing date and the document date are set to the current day, not to a
                // stored date.
                form.setField("stipulato_indata", sdf.format(new Date()));
                form.setField("data", sdf.format(new Date()));
                // A value of exactly 1 ticks the box stating that consent is not given, and any
                // other value leaves it unticked.
                if (abb.AutorizzazionePrivacy == 1)
                    form.setField("non_acconsente", vals[1]);
                AttributiCAT attCat = AttributiCAT.getAttributiCat(ctx);
                form.setField("cat_ragsoc", attCat.denominazione);
                form.setField("cat_localita", attCat.comune);
                form.setField("cat_indirizzo", attCat.indirizzo);
                form.setField("cat_provincia", attCat.provincia);
                form.setField("cat_cap", attCat.cap);
                form.setField("cat_tel", attCat.telefono);
                form.setField("cat_piva", attCat.partita_iva);
                form.setField("cat_email", attCat.email);

                // Closing the stamper is what writes the filled PDF to fos, so it must run before
                // fos is closed in the finally block; if anything throws earlier, the incomplete
                // pdfFileTo is deleted below.
                stamper.close();
            } finally {
                // The input is closed before the output, and both are closed whether or not
                // filling succeeded.
                fis.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            pdfFileTo.delete();
        }
    }

    /**
     * Returns without output if no activity matches the tracing number. Exceptions raised while
     * filling are handled by the inner catch, and those from opening the files or from closing
     * them reach the outer catch. Both catches print the trace and delete pdfFileTo.
     */
    public static void stampPreFattura(final Context ctx, final String tracingNumber, final File pdfFileFrom, final File pdfFileTo) {
        try {
        Attivita att = Attivita.getAttivitaFromTracingNumber(ctx, tracingNumber);
        if (att == null)
            return;
        FileInputStream fis = new FileInputStream(pdfFileFrom);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(pdfFileTo);
        } catch (Exception e) {
            fis.close();
            throw e;
        }
        try {
            PdfReader pdfReader = new PdfReader(fis);
            PdfStamper stamper = new PdfStamper(pdfReader, fos);
            SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.DMY);
            AcroFields form = stamper.getAcroFields();
            // Both formats use a comma as decimal separator. df always shows two decimals (31.0 →
            // "31,00"), while dfIva drops trailing zeros (22.0 → "22", 10.5 → "10,5").
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator(',');
            DecimalFormat df = new DecimalFormat("0.00");
            df.setDecimalFormatSymbols(dfs);
            DecimalFormat dfIva = new DecimalFormat("#.##");
            dfIva.setDecimalFormatSymbols(dfs);
            ComuniCap cap = ComuniCap.getComuneById(ctx, att.Cliente_IdComuneCap);
            form.setField("Cliente_ragSociale", att.Cliente_Nome_Cognome);
            form.setField("Cliente_indirizzo", att.Cliente_Indirizzo + ", " + att.Cliente_NumeroCivico);
            form.setField("Cliente_comuneCap", cap.description);
            // The tax code is preferred, the VAT number is the fallback, and the field stays empty
            // when both are null.
            if (att.Cliente_CodiceFiscale != null)
                form.setField("Cliente_codiceFiscale", att.Cliente_CodiceFiscale);
            else if (att.Cliente_PIVA != null)
                form.setField("Cliente_codiceFiscale", att.Cliente_PIVA);
            // Unlike the customer's town, the installation's town is checked for null, so an
            // unknown location only leaves Impianto_cap empty.
            ComuniCap capUbicazione = ComuniCap.getComuneById(ctx, att.Ubicazione_IdComuneCap);
            form.setField("Impianto_indirizzo", att.Ubicazione_Indirizzo);
            if (capUbicazione != null)
                form.setField("Impianto_cap", capUbicazione.description);
            AttributiCAT cat = AttributiCAT.getAttributiCat(ctx);
            form.setField("CAT_ragSociale", cat.denominazione);
            form.setField("CAT_telefono", cat.telefono);
            form.setField("CAT_partitaIva", cat.partita_iva);
            DatiTecnico dt = DatiTecnico.getDatiTenico(ctx);
            form.setField("Attivita_tipoDocumento", "Fattura pro Forma");
            form.setField("Attivita_tracingNumber", tracingNumber);
            form.setField("Attivita_dataProgrammataVisita", sdf.format(att.Attivita_Data_ProgrammazioneVisita));
            form.setField("Tecnico_nome", dt.denominazione);

            // Each cost line i fills the fields whose names end in "_i", so the template's rows
            // are numbered from 0 in list order.
            List<Preventivo> preFattList = Preventivo.getPrefatturaRigheForTN(ctx, tracingNumber);
            Float[] tot = new Float[preFattList.size()];
            Float[] iva = new Float[preFattList.size()];
            for (int i = 0; i < preFattList.size(); i++) {
                Preventivo preFattura = preFattList.get(i);

                // The line total is quantity times unit price, for example 2 × 15.5 = 31.0, and it
                // is kept in tot for the totals below.
                tot[i] = Float.valueOf(preFattura.Quantita * preFattura.PrezzoUnitario);
                iva[i] = preFattura.Iva;

                form.setField("VoceCosto_qty_" + i, Integer.toString(preFattura.Quantita));
                form.setField("VoceCosto_codice_" + i, preFattura.Codice);
                form.setField("VoceCosto_desc_" + i, preFattura.Descrizione);
                form.setField("VoceCosto_prezzo_" + i, df.format(preFattura.PrezzoUnitario));
                form.setField("VoceCosto_totale_" + i, df.format(tot[i]));
                form.setField("VoceCosto_iva_" + i, dfIva.format(preFattura.Iva));
            }
            // Totale
            Float totImposta = 0.0F;
            // Tax is summed per line as total / 100 × VAT percentage, so lines with different
            // rates add up correctly, for example 31.0 / 100 × 22 = 6.82.
            for (int i = 0; i < preFattList.size(); i++) {
                totImposta += tot[i] / 100 * iva[i];
            }
            // The taxable amount is the sum of the line totals. With the single line above,
            // taxable amount 31,00€, tax 6,82€ and net payable 37,82€ are written. An empty list
            // gives 0,00€ for all three.
            Float totImponibile = 0.0F;
            for (Float singlePrice : tot) {
                totImponibile += singlePrice;
            }
            form.setField("PreFattura_totImponibile", df.format(totImponibile) + "\u20ac");
            form.setField("PreFattura_totImposta", df.format(totImposta) + "\u20ac");
            form.setField("PreFattura_nettoPagare", df.format(totImponibile + totImposta) + "\u20ac");

            // Closing the stamper writes the filled PDF to fos, so it has to happen before fos is
            // closed in the finally block.
            stamper.close();
        } catch (Exception e) {
            e.printStackTrace();
            pdfFileTo.delete();
        } finally {
            fis.close();
            fos.close();
        }
        } catch (Exception e) {
            e.printStackTrace();
            pdfFileTo.delete();
        }
    }
}
