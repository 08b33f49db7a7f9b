/*
 * Draws one agenda operation as a coloured tile whose text uses the inverse of the operation's
 * background colour. reloadViews builds the children: the customer name at the bottom-left, a
 * status icon at the top-right, a type icon to its left and optional coloured circle markers. In
 * wide mode it adds a larger header line with address and contact details, and the small line
 * shows last-service dates instead. When the tile is clickable, a click looks up product
 * activities for the operation's date and time slot. One match opens Detail directly; several show
 * a picker dialog first.
 */
package com.ixrebex.vaillantagenda.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.OperationDialog;
import com.ixrebex.vaillantagenda.R;
import com.ixrebex.vaillantagenda.activity.Detail;
import com.ixrebex.vaillantagenda.activity.PrintPreview;
import com.ixrebex.vaillantagenda.adapters.OperationDialogAdapter;
import com.ixrebex.vaillantagenda.models.ComuniCap;
import com.ixrebex.vaillantagenda.models.DescrizioneProdottoAttivita;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.DateUtils;
import com.ixrebex.vaillantagenda.widget.data.Operation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("ViewConstructor")
public class OperationView extends RelativeLayout {
	private static final int ID_TXT_NAME = 1;

	private static final String TAG = AppUtils.tag(OperationView.class);

	private Context mContext;
	private Operation mOperation;

	/**
	 * These flags are fixed at construction; changing them means building a new view.
	 */
	private final boolean mPrintTexts;
	private final boolean mWide;
	private final boolean mClickable;
	private final Paint BACK_PAINT;
	private final int backgroundColor, txtColor;
	/**
	 * Holds the operation's programmedDate, or null with no operation; it is read only in the
	 * click handler, after a non-null check on mOperation.
	 */
	private final Date mCurrentDate;

	/**
	 * Rebuilt each time the multi-match dialog opens; the item click indexes it by list position,
	 * so it must match the adapter's order.
	 */
	public List<OperationDialog> listOperation;

	private OperationDialogAdapter dialogAdapter;

	/**
	 * Fills the view's drawing rect with BACK_PAINT; it reports TRANSLUCENT because the colour can
	 * carry alpha, as the transparent no-operation fallback does.
	 */
	Drawable background = new Drawable() {
		public void draw(Canvas c) {
			float scale = getResources().getDisplayMetrics().density;
			Rect bounds = new Rect();
			getDrawingRect(bounds);

			c.drawRect(new RectF(bounds), BACK_PAINT);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int arg0) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
	};

	@SuppressLint("SimpleDateFormat")
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOperation != null) {
				SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.FULL);
				// The date (FULL format) and both slot times are quoted inline into the condition,
				// so a row matches only when all three equal the stored strings.
				String condition = "dataProgrammazioneVisita = '" + sdf.format(mCurrentDate)+"' " +
						"AND oraProgrammazioneVisitaInizio= '"+mOperation.oraInizio+"' " +
						"AND oraProgrammazioneVisitaFine= '"+mOperation.oraFine+"'";
				List<DescrizioneProdottoAttivita> descrizioneList = DescrizioneProdottoAttivita
						.getDescrizioniProdottiAttivitaByCondition(mContext, condition);

				// With zero matches the click does nothing.
				if(descrizioneList.size() != 0){
					if (descrizioneList.size() == 1) {
						Intent i = new Intent(mContext, Detail.class);

						i.putExtra("id", descrizioneList.get(0)._id);
						mContext.startActivity(i);
					} else {
						// Several products in the same slot: let the user pick one
						listOperation = new ArrayList<>();
						
						for(DescrizioneProdottoAttivita descrizioneProdotto: descrizioneList){
							listOperation.add(new OperationDialog(descrizioneProdotto.matricola,
									descrizioneProdotto._id, descrizioneProdotto.modello, descrizioneProdotto.marchio,
									descrizioneProdotto.famiglia, descrizioneProdotto.closed));
						}
						
						// Several products share this slot, so the user picks one from a list
						// built by OperationDialogAdapter.
						AlertDialog.Builder db = new AlertDialog.Builder(getContext());
						db.setTitle(mContext.getString(R.string.operationview_select_matricola));

						final ListView list = new ListView(getContext());
						dialogAdapter = new OperationDialogAdapter(mContext, R.layout.operation_dialog_row, listOperation);
						list.setAdapter(dialogAdapter);
						db.setView(list);

						db.setNegativeButton("Indietro", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						// Created before the item listener is set, so that listener can dismiss
						// this same dialog before opening Detail with the chosen entry's
						// tracingNumber.
						final Dialog dialog = db.create();
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
								dialog.dismiss();
								Intent i = new Intent(mContext, Detail.class);

								i.putExtra("id", listOperation.get(position).tracingNumber);
								mContext.startActivity(i);
							}
						});
						dialog.show();

						DisplayMetrics metrics = new DisplayMetrics();
						WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
						windowManager.getDefaultDisplay().getMetrics(metrics);
						int width = metrics.widthPixels;
						// Resizes the window after show() to 80% of the screen width; a 1080 px
						// wide screen gives an 864 px dialog.
						dialog.getWindow().setLayout((int) (width * .8f), LayoutParams.WRAP_CONTENT);
					}
				}
			}
		}
	};

	View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (mOperation != null) {
				Intent i = new Intent(mContext, PrintPreview.class);
				i.putExtra("id", mOperation.tracingNumber);
				mContext.startActivity(i);
			}
			return true;
		}
	};

	public OperationView(Context context, Operation value, boolean printTexts, boolean wide, boolean clickable) {
		super(context);
		mContext = context;
		mOperation = value;

		mPrintTexts = printTexts;
		mWide = wide;
		mClickable = clickable;

		BACK_PAINT = new Paint();
		BACK_PAINT.setStyle(Paint.Style.FILL);

		// The text takes each RGB channel as 255 minus the background channel, with alpha forced
		// to 255; a (200, 50, 0) background gives (55, 205, 255) text.
		if (mOperation != null) {
			mCurrentDate = mOperation.programmedDate;
			backgroundColor = mOperation.backgroundColor;
			// Text is drawn in the inverse of the background colour
			txtColor = Color.argb(255, 255 - Color.red(backgroundColor), 255 - Color.green(backgroundColor),
					255 - Color.blue(backgroundColor));
		} else {
			mCurrentDate = null;
			// The int 255 is 0x000000FF, so alpha is 0 and the fill is transparent; the text
			// colour has alpha 0 as well.
			backgroundColor = 255;
			txtColor = Color.argb(0, 255, 255, 255);
		}

		BACK_PAINT.setColor(backgroundColor);

		init();
	}

	private void init() {
		// Views built with clickable false get no click listener.
		if (mClickable) {
			setOnClickListener(mOnClickListener);
		}

		reloadViews();
	}

	private void reloadViews() {
		long t = System.currentTimeMillis();
		float scale = getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams params;

		removeAllViews();

		// At density 2 the padding is 24 px on the sides and 16 px at the top and bottom.
		setPadding((int) (12 * scale), (int) (8 * scale), (int) (12 * scale), (int) (8 * scale));

		if (mOperation != null && mPrintTexts) {
			TextView tvName = new TextView(mContext);
			tvName.setId(ID_TXT_NAME);
			// A "(P) " prefix marks a processed operation.
			if(mOperation.processed){
				tvName.setText("(P) " + mOperation.customerName);
			}
			else {
				tvName.setText(mOperation.customerName);
			}
			tvName.setTextColor(txtColor);
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * scale);

			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.setMargins(0, (int) (5 * scale), 0, 0);
			addView(tvName, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			ImageView img = new ImageView(mContext);
			// FATTURATO reuses the open icon; a status outside these four cases leaves the image
			// with no background.
			switch (mOperation.status) {
				case APERTO:
					img.setBackgroundResource(R.drawable.opstatus_open);
					break;
				case CONCLUSO:
					img.setBackgroundResource(R.drawable.opstatus_ok);
					break;
				case PIANIFICATO:
					img.setBackgroundResource(R.drawable.opstatus_planned);
					break;
				case FATTURATO:
					img.setBackgroundResource(R.drawable.opstatus_open);
					break;
			}
			img.setId(ID_TXT_NAME);
			
			addView(img, params);
			
			// The type icon sits left of the child with id ID_TXT_NAME, with a 5 dp right margin.
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.LEFT_OF, ID_TXT_NAME);
			
			img = new ImageView(mContext);
			
			// Only ACCENSIONE and INTERVENTO get an image.
			switch (mOperation.type) {
				case ACCENSIONE:
					img.setBackgroundResource(R.drawable.optype_a);
					break;
				case INTERVENTO:
					img.setBackgroundResource(R.drawable.optype_i);
					break;
			}
			
			params.setMargins(0, 0, (int) (5 * scale), 0);
			// A separate id lets the circle markers below anchor to the left of the type icon.
			img.setId(ID_TXT_NAME+1);
			
			addView(img, params);

			// A blue circle marks processed operations and is anchored left of the type icon.
			if(mOperation.processed){
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.LEFT_OF, ID_TXT_NAME+1);

				img = new ImageView(mContext);
				img.setBackgroundResource(R.drawable.bluecircle);

				params.setMargins(0, 0, (int) (5 * scale), 0);
				addView(img, params);
			}

			// Closed operations get a yellow circle while tosend is still true and a green one
			// once it is false, in the same slot left of the type icon; open operations get no
			// circle.
			if(mOperation.tosend && mOperation.closed){
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.LEFT_OF, ID_TXT_NAME+1);

				img = new ImageView(mContext);
				img.setBackgroundResource(R.drawable.yellowcircle);

				params.setMargins(0, 0, (int) (5 * scale), 0);
				addView(img, params);
			}
			else if(!mOperation.tosend && mOperation.closed) {
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.LEFT_OF, ID_TXT_NAME + 1);

				img = new ImageView(mContext);
				img.setBackgroundResource(R.drawable.greencircle);

				params.setMargins(0, 0, (int) (5 * scale), 0);
				addView(img, params);
			}

			// Wide mode adds a 16 dp header at the top: name, street and number, zip, town,
			// region, then the phone and customer notes when they are non-empty.
			if (mWide) {
				ComuniCap ccCliente = ComuniCap.getComuneById(mContext, mOperation.idComuneCap);

				StringBuilder sb = new StringBuilder();
				if(mOperation.processed){
					sb.append("(P)").append(" ");
				}

				sb.append(mOperation.customerName).append(" - ").append(mOperation.indirizzo).append(", ")
						.append(mOperation.numero_civ).append(" - ").append(ccCliente.zipcode).append(", ")
						.append(ccCliente.name).append(" (").append(ccCliente.regione).append(")");
				if ((mOperation.telefono != null) && (!mOperation.telefono.isEmpty()))
					sb.append(", ").append(mContext.getString(R.string.operationview_tel)).append(": ").
							append(mOperation.telefono);
				if ((mOperation.noteCliente != null) && (!mOperation.noteCliente.isEmpty()))
					sb.append(", ").append(mOperation.noteCliente);
				tvName.setText(sb.toString());

				TextView tvBig = new TextView(mContext);

				tvBig.setText(sb.toString());
				tvBig.setTextColor(txtColor);
				tvBig.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * scale);

				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// alignWithParent makes the view fall back to the parent edges when an anchor
				// cannot be found.
				params.alignWithParent = true;
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.setMargins(0, 0, 0, (int) (5 * scale));
				addView(tvBig, params);

				StringBuilder sb1 = new StringBuilder();

				SimpleDateFormat sdf = DateUtils.getSdf(DateUtils.Format.DMY);

				sb1.append(mContext.getString(R.string.detail_lbl_hist_ultimamanutenzione)).append(": ");
				// A null date leaves its label with an empty value.
				if (mOperation.ultimaManutenzione != null)
					sb1.append(sdf.format(mOperation.ultimaManutenzione));
				// Ten spaces separate the three date fields on one line.
				sb1.append("          ");
				sb1.append(mContext.getString(R.string.detail_lbl_hist_ultimointervento)).append(": ");
				if (mOperation.ultimoIntervento != null)
					sb1.append(sdf.format(mOperation.ultimoIntervento));
				sb1.append("          ");
				sb1.append(mContext.getString(R.string.detail_lbl_hist_ultimaanalisifumi)).append(": ");
				if (mOperation.ultimaAnalisiFumi != null)
					sb1.append(sdf.format(mOperation.ultimaAnalisiFumi));

				// In wide mode the small bottom line ends up showing the last maintenance,
				// intervention and flue-analysis dates in place of the name.
				tvName.setText(sb1.toString());
			}
		}

		// The background drawable is installed again on each rebuild.
		setBackgroundDrawable(background);
		Log.d(TAG, "OperationView creation: ms=" + (System.currentTimeMillis() - t));
	}
}
