/*
 * Captures a signature drawn by touch and draws it back as line segments. Touch moves append
 * points to a SignatureData, and a null entry separates one stroke from the next. In read-only
 * mode, touches go to the default View handling and nothing is recorded.
 */
package com.ixrebex.vaillantagenda.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixrebex.vaillantagenda.widget.data.SignatureData;

public class Signature extends View {
	private static final String TAG = "com.ixrebex.vaillantagenda - Signature";
	private SignatureData signature = new SignatureData();
	/**
	 * A single static paint, a black stroke 1 px wide, shared by every instance.
	 */
	private static final Paint PAINT_LINE = new Paint();

    static {
        PAINT_LINE.setStyle(Paint.Style.STROKE);
        PAINT_LINE.setColor(Color.BLACK);
        PAINT_LINE.setStrokeWidth(1);
    }
	
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, so only moves inside a gesture
	 * add points.
	 */
	private boolean mTouching = false;
	private boolean mReadOnly = false;
    
	public Signature(Context context) { super(context);};
	public Signature(Context context, AttributeSet attrs) {super(context, attrs);};
    public Signature(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);};
	
    /**
     * Replaces the data without calling invalidate, so the new points are drawn on the next
     * redraw.
     */
    public void setSignature(SignatureData signature){ this.signature = signature; }
    public SignatureData getSignature(){ return signature; }
    
	public boolean isReadOnly() { return mReadOnly; }
	public void setReadOnly(boolean readOnly) { mReadOnly = readOnly; }
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        if(mReadOnly) return super.onTouchEvent(event);
        else {
                 // The down point itself is not stored, so a stroke starts at the first move.
                 if(event.getAction() == MotionEvent.ACTION_DOWN) { mTouching = true; }
            // a null point ends the current stroke
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) { mTouching = false; signature.points.add(null); }
            if(event.getAction() == MotionEvent.ACTION_MOVE && mTouching) {
                signature.points.add(new SignatureData.Point(event.getX(), event.getY())); invalidate(); }
        }
        // Returning true for every event keeps this view receiving the rest of the gesture.
        return result;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
      SignatureData.Point lastP = null;
      super.onDraw(canvas);
      
      Rect r = new Rect();
      getDrawingRect(r);

      r.left -= getPaddingLeft();
      r.right -= getPaddingRight();
      r.top -= getPaddingTop();
      r.bottom -= getPaddingBottom();
      // A segment is drawn only between two consecutive non-null points. For example, A, B, null,
      // C draws only A to B.
      for(SignatureData.Point p : signature.points) {
          if(lastP != null && p != null)
              canvas.drawLine(lastP.x, lastP.y, p.x, p.y, PAINT_LINE);
          lastP = p;
      }
    }
}
