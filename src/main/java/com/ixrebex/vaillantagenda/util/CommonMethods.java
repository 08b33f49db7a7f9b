/*
 * Maps rows from the app's content providers onto model objects through reflection. Each public
 * query method first asks getContentUri for the provider address tied to the requested model
 * class, runs a ContentResolver query, and hands each cursor row to mapColumnAndProperties. That
 * method writes column values into the object's own declared fields whose names equal the column
 * names. The single-object variants read only the first row and return null when there is none,
 * while the list variants map every row. The cursor is closed in a finally block even when mapping
 * throws.
 */
package com.ixrebex.vaillantagenda.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixrebex.vaillantagenda.interfaces.CommonInterface;
import com.ixrebex.vaillantagenda.models.Abbonamento;
import com.ixrebex.vaillantagenda.models.AbbonamentoTipo;
import com.ixrebex.vaillantagenda.models.AbbonamentoVersione;
import com.ixrebex.vaillantagenda.models.Attivita;
import com.ixrebex.vaillantagenda.models.AttivitaEseguite;
import com.ixrebex.vaillantagenda.models.AttivitaNonCodificate;
import com.ixrebex.vaillantagenda.models.AttivitaRicambi;
import com.ixrebex.vaillantagenda.models.AttivitaRichiamo;
import com.ixrebex.vaillantagenda.models.AttributiCAT;
import com.ixrebex.vaillantagenda.models.BusinessUnit;
import com.ixrebex.vaillantagenda.models.ComuniCap;
import com.ixrebex.vaillantagenda.models.DatiTecnico;
import com.ixrebex.vaillantagenda.models.DescrizioneProdottoAttivita;
import com.ixrebex.vaillantagenda.models.Famiglia;
import com.ixrebex.vaillantagenda.models.FestivitaTecnico;
import com.ixrebex.vaillantagenda.models.InformativaCliente;
import com.ixrebex.vaillantagenda.models.Marchio;
import com.ixrebex.vaillantagenda.models.MotiviRipianificazione;
import com.ixrebex.vaillantagenda.models.OperationTypes;
import com.ixrebex.vaillantagenda.models.Preventivo;
import com.ixrebex.vaillantagenda.models.Prodotto;
import com.ixrebex.vaillantagenda.models.ProductActivityValueManagement;
import com.ixrebex.vaillantagenda.models.SpareParts;
import com.ixrebex.vaillantagenda.models.StrutturaRete;
import com.ixrebex.vaillantagenda.models.TipologiaProdotto;
import com.ixrebex.vaillantagenda.models.UploadQueue;
import com.ixrebex.vaillantagenda.models.VersioneProdotto;
import com.ixrebex.vaillantagenda.models.VoceDiCosto;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommonMethods {

	/**
	 * Builds an item URI from the id, so the provider is expected to return at most one row; only
	 * the first row is mapped. If nothing matches, the result is null. The selection array is the
	 * projection, so columns left out of it leave their fields untouched.
	 */
	public static <T extends CommonInterface> T getObjectByRowId(Context context, Class<T> clazz,
			Object id, String[] selection) throws Exception {

		T obj = null;
		Uri uri = getContentUri(id, clazz);

		Cursor c = context.getContentResolver().query(uri, selection, null, null, null);

		try {

			// moveToNext on a fresh cursor moves to the first row; a false result means the query
			// matched nothing and obj stays null.
			if (c.moveToNext()) {
				obj = clazz.newInstance();
				mapColumnAndProperties(c, obj);
			}
		} finally {
			c.close();
		}

		return obj;
	}

	/**
	 * Queries the whole table with a SQL-style filter and returns only the first match.
	 */
	public static <T extends CommonInterface> T getObjectByConditions(Context context, Class<T> clazz,
			String[] selection, String whereClause, String[] whereParams) throws Exception {

		T obj = null;
		Uri uri = getContentUri(null, clazz);

		// Sorting by _id makes the pick repeatable: with the usual ascending order, the row with
		// the lowest _id that matches is the one returned.
		Cursor c = context.getContentResolver().query(uri, selection, whereClause, whereParams, 
				"_id");
		try {

			if (c.moveToNext()) {
				obj = clazz.newInstance();
				mapColumnAndProperties(c, obj);
			}
		} finally {
			c.close();
		}

		return obj;
	}
	
	/**
	 * Same as getObjectByConditions, but the caller's sortOrder decides which matching row comes
	 * first and is therefore returned.
	 */
	public static <T extends CommonInterface> T getObjectByConditionsWithOrder(Context context, 
			Class<T> clazz, String[] selection, String whereClause, String[] whereParams, 
			String sortOrder) throws Exception {

		T obj = null;
		Uri uri = getContentUri(null, clazz);

		Cursor c = context.getContentResolver().query(uri, selection, whereClause, whereParams, 
				sortOrder);
		try {

			if (c.moveToNext()) {
				obj = clazz.newInstance();
				mapColumnAndProperties(c, obj);
			}
		} finally {
			c.close();
		}

		return obj;
	}

	/**
	 * Returns every matching row as a new object, in whatever order the provider gives when no
	 * sort is passed. The result is an empty list, never null, when nothing matches.
	 */
	public static <T extends CommonInterface> List<T> getObjectsListByConditions(Context context, 
			Class<T> clazz,String[] selection, String whereClause, String[] whereParams) throws Exception {

		List<T> list = new ArrayList<T>();
		Uri uri = getContentUri(null, clazz);

		Cursor c = context.getContentResolver().query(uri, selection, whereClause, whereParams, null);

		try {

			// A new instance is made per row because mapColumnAndProperties fills the object in
			// place. The model class therefore needs an accessible no-argument constructor.
			while (c.moveToNext()) {
				T obj = clazz.newInstance();
				mapColumnAndProperties(c,obj);
				list.add(obj);
			}
		} finally {
			c.close();
		}

		return list;
	}
	
	/**
	 * List variant with an explicit sortOrder, so the list order follows the query rather than the
	 * provider default.
	 */
	public static <T extends CommonInterface> List<T> getObjectsListByConditionsWithOrder(Context context, 
			Class<T> clazz,String[] selection, String whereClause, String[] whereParams, 
			String sortOrder ) throws Exception {

		List<T> list = new ArrayList<T>();
		Uri uri = getContentUri(null, clazz);

		Cursor c = context.getContentResolver().query(uri, selection, whereClause, whereParams, 
				sortOrder);

		try {

			while (c.moveToNext()) {
				T obj = clazz.newInstance();
				mapColumnAndProperties(c,obj);
				list.add(obj);
			}
		} finally {
			c.close();
		}

		return list;
	}

	/**
	 * Asks only for the _id column, so the emptiness check does not load every column.
	 */
	public static <T extends CommonInterface> boolean isTableEmpty(Context context, 
			Class<T> clazz) throws Exception {
		return isTableEmpty(context, clazz, new String[] {"_id"});
	}
	
	/**
	 * Ritorna true se la query sul content uri della Classe corrispondente
	 * non restituisce righe rispetto alla proiezione dei campi specificata
	 * @param projection se null vengono richieste tutte le colonne
	 */
	public static <T extends CommonInterface> boolean isTableEmpty(Context context, 
			Class<T> clazz, String[] projection) throws Exception {
		Uri uri = getContentUri(null, clazz);
		
		String[] ss = (projection == null ? null : projection);
		Cursor c = context.getContentResolver().query(uri, ss, null, null, null);
		try
		{
			// Any row count of one or more means not empty; zero rows gives true.
			return (c.getCount() > 0 ? false : true);
		} finally {
			if (c != null) {c.close();}
		}
	}
	
	/**
	 * Copies the current cursor row into obj. It loops over the fields declared directly on obj's
	 * class, so inherited fields are not filled. For each field it looks for a column with exactly
	 * the same name. A null column sets the field to null; otherwise the first matching type check
	 * converts the value. Fields whose type matches none of the checks keep their current value.
	 */
	@SuppressLint("SimpleDateFormat")
	private static <T> T mapColumnAndProperties(Cursor c, T obj) throws Exception {

		// The date formatter is the single shared instance held by DateUtils in the FULL pattern.
		SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.FULL);

		for (Field field : obj.getClass().getDeclaredFields()) {
			// Without setAccessible, field.set would throw IllegalAccessException on private
			// fields.
			field.setAccessible(true); // make private fields accessibles
			String name = field.getName();

			// Each break leaves the column scan once a field has been filled, since only one
			// column can share its name.
			for (String columnName : c.getColumnNames()) {
				if (name.equals(columnName)) {
					if (c.isNull(c.getColumnIndex(columnName))) {
						field.set(obj, null);
					} else {

						// The checks compare against wrapper classes such as Integer and Boolean.
						// A field declared as primitive int or boolean matches none of them.
						if (Integer.class.isAssignableFrom(field.getType())) {
							field.set(obj, c.getInt(c.getColumnIndex(columnName)));
							break;
						}

						// Booleans are stored as integers: any value above zero becomes true, so 1
						// or 2 give true, while 0 or a negative number gives false.
						if (Boolean.class.isAssignableFrom(field.getType())) {
							field.set(obj, c.getInt(c.getColumnIndex(columnName)) > 0);
							break;
						}

						if (String.class.isAssignableFrom(field.getType())) {
							field.set(obj, c.getString(c.getColumnIndex(columnName)));
							break;
						}

						if (Float.class.isAssignableFrom(field.getType())) {
							field.set(obj, c.getFloat(c.getColumnIndex(columnName)));
							break;
						}

						if (Long.class.isAssignableFrom(field.getType())) {
							field.set(obj, c.getLong(c.getColumnIndex(columnName)));
							break;
						}

						if (Double.class.isAssignableFrom(field.getType())) {
							field.set(obj, c.getDouble(c.getColumnIndex(columnName)));
							break;
						}

						// The text must follow the FULL pattern, year-month-day, a literal T, then
						// hour:minute:second. Otherwise parse throws ParseException, which ends
						// the whole mapping.
						if (Date.class.isAssignableFrom(field.getType())) {
							String toParse = c.getString(c.getColumnIndex(columnName));
							Date date = sdf.parse(toParse);
							field.set(obj, date);
							break;
						}

						// The stored text must equal an enum constant's name exactly, including
						// case. For any other text, Enum.valueOf throws IllegalArgumentException.
						if (Enum.class.isAssignableFrom(field.getType())) {
							String enumFromDB = c.getString(c.getColumnIndex(columnName));
							@SuppressWarnings({ "rawtypes", "unchecked" })
							Enum enums = Enum.valueOf((Class) field.getType(), enumFromDB);
							field.set(obj, enums);
							break;
						}

					}

				}
			}
		}

		return obj;
	}

	/**
	 * Resolves a model class to its provider URI. A non-null id gives that class's single-item URI
	 * from uriById, and a null id gives the table-wide CONTENT_URI.
	 */
	private static <T extends CommonInterface> Uri getContentUri(Object id, Class<T> clazz) throws Exception {

		String stringId = null;

		Uri uri = null;

		// trasformo l'id in string
		if (id != null) {
			// Only Integer and String ids are accepted. For example, the Integer 42 becomes "42"
			// before it is passed to uriById, while a Long id raises IllegalArgumentException.
			if (id instanceof Integer) {
				stringId = Integer.toString((Integer) id);
			} else if (id instanceof String) {
				stringId = (String) id;
			} else {
				throw new IllegalArgumentException("l'id non è di tipo Integer o String");
			}
		}

		if (id != null) {

			// The chains test clazz.isAssignableFrom(Model.class), which is true when clazz is
			// that model or one of its supertypes. The first branch that passes wins, so the order
			// of the branches decides which URI is used.
			if (clazz.isAssignableFrom(Attivita.class)) {
				uri = Attivita.AttivitaContract.uriById(stringId);

			} else if (clazz.isAssignableFrom(AttivitaEseguite.class)) {
				uri = AttivitaEseguite.AttivitaEseguiteContract.uriById(stringId);
			
			} else if (clazz.isAssignableFrom(AttivitaRichiamo.class)) {
				uri = AttivitaRichiamo.AttivitaRichiamoContract.uriById(stringId);
			} else if (clazz.isAssignableFrom(AttivitaNonCodificate.class)) {
				uri = AttivitaNonCodificate.AttivitaNonCodificateContract.uriById(stringId);
			} else if (clazz.isAssignableFrom(Abbonamento.class)) {
				uri = Abbonamento.AbbonamentoContract.uriById(stringId);
			} else if (clazz.isAssignableFrom(UploadQueue.UploadQueueContract.class)) {
				uri = UploadQueue.UploadQueueContract.uriById(stringId);
			} else if (clazz.isAssignableFrom(ComuniCap.class)) {
				uri = ComuniCap.ComuniCapContract.uriById(stringId);
			} else if (clazz.isAssignableFrom(AttivitaRicambi.class)) {
				uri = AttivitaRicambi.AttivitaRicambiContract.uriById(stringId);
			} else if (clazz.isAssignableFrom(BusinessUnit.class)) {
				uri = BusinessUnit.BusinessUnitContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(Marchio.class)) {
				uri = Marchio.MarchioContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(Famiglia.class)) {
				uri = Famiglia.FamigliaContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(Prodotto.class)) {
				uri = Prodotto.ProdottoContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(AbbonamentoTipo.class)) {
				uri = AbbonamentoTipo.AbbonamentoTipoContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(AbbonamentoVersione.class)) {
				uri = AbbonamentoVersione.AbbonamentoVersioneContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(DatiTecnico.class)) {
				uri = DatiTecnico.DatiTecnicoContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(SpareParts.class)) {
				uri = SpareParts.SparePartsContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(AttributiCAT.class)) {
				uri = AttributiCAT.AttributiCATContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(InformativaCliente.class)) {
				uri = InformativaCliente.InformativaClienteContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(VoceDiCosto.class)) {
				uri = VoceDiCosto.VoceDiCostoContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(Preventivo.class)) {
				uri = Preventivo.PreventivoContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(VersioneProdotto.class)) {
				uri = VersioneProdotto.VersioniContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(TipologiaProdotto.class)) {
				uri = TipologiaProdotto.TipologieContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(UploadQueue.class)) {
				uri = UploadQueue.UploadQueueContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(MotiviRipianificazione.class)) {
				uri = MotiviRipianificazione.MotiviRipianificazioneContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(FestivitaTecnico.class)) {
				uri = FestivitaTecnico.FestivitaTecnicoContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(DescrizioneProdottoAttivita.class)) {
				uri = DescrizioneProdottoAttivita.DescrizioneProdottoAttivitaContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(OperationTypes.class)) {
				uri = OperationTypes.OperationTypesContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(StrutturaRete.class)) {
				uri = StrutturaRete.StrutturaReteContract.uriById(stringId);
			}else if (clazz.isAssignableFrom(ProductActivityValueManagement.class)) {
				uri = ProductActivityValueManagement.ProductActivityValueManagementContract.uriById(stringId);
			}

		} else {

			// Mirrors the id branch above, entry by entry, but returns the collection URI used by
			// the condition queries and isTableEmpty.
			if (clazz.isAssignableFrom(Attivita.class)) {
				uri = Attivita.AttivitaContract.CONTENT_URI;

			} else if (clazz.isAssignableFrom(AttivitaEseguite.class)) {
				uri = AttivitaEseguite.AttivitaEseguiteContract.CONTENT_URI;
			
			} else if (clazz.isAssignableFrom(AttivitaRichiamo.class)) {
				uri = AttivitaRichiamo.AttivitaRichiamoContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(AttivitaNonCodificate.class)) {
				uri = AttivitaNonCodificate.AttivitaNonCodificateContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(Abbonamento.class)) {
				uri = Abbonamento.AbbonamentoContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(UploadQueue.UploadQueueContract.class)) {
				uri = UploadQueue.UploadQueueContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(ComuniCap.class)) {
				uri = ComuniCap.ComuniCapContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(AttivitaRicambi.class)) {
				uri = AttivitaRicambi.AttivitaRicambiContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(BusinessUnit.class)) {
				uri = BusinessUnit.BusinessUnitContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(Marchio.class)) {
				uri = Marchio.MarchioContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(Famiglia.class)) {
				uri = Famiglia.FamigliaContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(Prodotto.class)) {
				uri = Prodotto.ProdottoContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(AbbonamentoTipo.class)) {
				uri = AbbonamentoTipo.AbbonamentoTipoContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(AbbonamentoVersione.class)) {
				uri = AbbonamentoVersione.AbbonamentoVersioneContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(DatiTecnico.class)) {
				uri = DatiTecnico.DatiTecnicoContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(SpareParts.class)) {
				uri = SpareParts.SparePartsContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(AttributiCAT.class)) {
				uri = AttributiCAT.AttributiCATContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(InformativaCliente.class)) {
				uri = InformativaCliente.InformativaClienteContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(VoceDiCosto.class)) {
				uri = VoceDiCosto.VoceDiCostoContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(Preventivo.class)) {
				uri = Preventivo.PreventivoContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(VersioneProdotto.class)) {
				uri = VersioneProdotto.VersioniContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(TipologiaProdotto.class)) {
				uri = TipologiaProdotto.TipologieContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(UploadQueue.class)) {
				uri = UploadQueue.UploadQueueContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(MotiviRipianificazione.class)) {
				uri = MotiviRipianificazione.MotiviRipianificazioneContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(FestivitaTecnico.class)) {
				uri = FestivitaTecnico.FestivitaTecnicoContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(DescrizioneProdottoAttivita.class)) {
				uri = DescrizioneProdottoAttivita.DescrizioneProdottoAttivitaContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(OperationTypes.class)) {
				uri = OperationTypes.OperationTypesContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(StrutturaRete.class)) {
				uri = StrutturaRete.StrutturaReteContract.CONTENT_URI;
			} else if (clazz.isAssignableFrom(ProductActivityValueManagement.class)) {
				uri = ProductActivityValueManagement.ProductActivityValueManagementContract.CONTENT_URI;
			}
		}

		// A class that no branch recognised ends here with an exception that names it, instead of
		// a query against a null URI.
		if (uri == null) {
			throw new IllegalArgumentException("Nessuna classe corrispondente a : " 
						+ clazz.getCanonicalName() + ", aggiungerla alla lista in "
						+ "CommonMethods.getContentUri");
		}

		return uri;
	}

}
