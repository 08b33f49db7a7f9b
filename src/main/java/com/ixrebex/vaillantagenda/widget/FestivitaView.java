/*
 * Shows one FestivitaTecnico entry as a fixed dark-grey tile. When printTexts is set and an entry
 * is present, its motivazione appears in white at the top-left. The constructor fixes the colours
 * and builds the fill paint, then init attaches the listeners and calls reloadViews. reloadViews
 * rebuilds the children, sets the padding and installs a background drawable that fills the view's
 * drawing rect with BACK_PAINT.
 */
package com.ixrebex.vaillantagenda.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrebex.vaillantagenda.models.FestivitaTecnico;
import com.ixrebex.vaillantagenda.util.AppUtils;

public class FestivitaView extends RelativeLayout {
	private static final int ID_TXT_NAME = 1;

	private static final String TAG = AppUtils.tag(OperationView.class);

	private Context mContext;
	private FestivitaTecnico mFestivita;

	private boolean mPrintTexts;

	/**
	 * Set in the constructor before init runs, because the background drawable installed by
	 * reloadViews paints with it.
	 */
	private final Paint BACK_PAINT;
	private int backgroundColor, txtColor;

	/**
	 * Fills the rect from getDrawingRect, which includes the scroll offset, rather than the
	 * drawable's own bounds, and reports itself as opaque.
	 */
	Drawable background = new Drawable() {
		public void draw(Canvas c) {
			Rect bounds = new Rect();
			getDrawingRect(bounds);

			c.drawRect(new RectF(bounds), BACK_PAINT);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		@Override
		public void setAlpha(int arg0) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
	};


	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {

			// Returning true marks the long press as handled, so it is consumed.
			return true;
		}
	};

	public FestivitaView(Context context, FestivitaTecnico value, boolean printTexts) {
		super(context);
		mContext = context;
		mFestivita = value;
		
		mPrintTexts = printTexts;

		backgroundColor = Color.argb(255, 90, 90, 90);
		txtColor = Color.argb(255, 255, 255, 255);

		BACK_PAINT = new Paint();
		BACK_PAINT.setStyle(Paint.Style.FILL);
		BACK_PAINT.setColor(backgroundColor);

		init();
	}

	private void init() {
		setOnClickListener(mOnClickListener);
		setOnLongClickListener(mOnLongClickListener);
		
		reloadViews();
	}

	private void reloadViews() {
		long t = System.currentTimeMillis();
		// Sizes below are given in dp and scaled by density; at density 2.0 the text is 22 px and
		// the padding is 24 px by 16 px.
		float scale = getResources().getDisplayMetrics().density;
		
		// Clears earlier children, so calling this again does not stack duplicate TextViews.
		removeAllViews();
		RelativeLayout.LayoutParams params;

		// With no entry, or with printTexts off, the tile has only its padding and grey
		// background.
		if (mFestivita != null && mPrintTexts) {
			String text = mFestivita.motivazione;

			TextView tvName = new TextView(mContext);
			tvName.setId(ID_TXT_NAME);
			tvName.setText(text);
			tvName.setTextColor(txtColor);
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * scale);

			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			addView(tvName, params);
		}
		
		setPadding((int) (12 * scale), (int) (8 * scale), (int) (12 * scale), (int) (8 * scale));
				
		setBackgroundDrawable(background);

		Log.d(TAG, "FestivitaView creation: ms=" + (System.currentTimeMillis() - t));
	}
}
