/*
 * Draws one bitmap centred in the padded area and can spin it without stopping. startRotate starts
 * a background thread that turns the shared draw matrix 30 degrees counterclockwise about the
 * bitmap centre every 80 ms and requests a redraw. stopRotate, setImageBitmap and detachment
 * interrupt that thread. The view is disabled while spinning. setImageBitmap creates the matrix,
 * so it must run before startRotate or stopRotate.
 */
package com.brirolor.u9.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

public class RotateImageView extends View {
	/**
	 * Bitmap to show in this view
	 */
	private Bitmap mBitmap;
	/**
	 * If this is a rotate image view
	 */
	private boolean clickRotate;
	private Matrix mDrawMatrix;
	private int mBitmapWidth;
	private int mBitmapHeight;
	private static final int ROTATE_SPEED = 80;
	private Thread rotateThread;
	/**
	 * An interrupt during sleep throws, and the catch swallows it to end the loop; the
	 * interrupted() check stops a thread that is interrupted while awake.
	 */
	private class RotateThread extends Thread{
		@Override
		public void run() {
			try {
				for(;;){
					if(interrupted()){
						break;
					}
					// At 30 degrees per 80 ms step a full turn takes 12 steps, 960 ms.
					mDrawMatrix.postRotate(-30, mBitmapWidth/2, mBitmapHeight/2);
					postInvalidate();
					Thread.sleep(ROTATE_SPEED);
				}
			} catch (Exception e) {
				
			}
			// Clearing the field lets a later startRotate create a fresh thread; a thread already
			// replaced by stopRotate leaves the field to its successor.
			if(rotateThread==this){
				rotateThread=null;
			}
		}
	}
	
	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public RotateImageView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		
	}
	public void startRotate(){
		// Only one spinner runs at a time; a second call while one is active just disables the
		// view again.
		if(rotateThread==null){
			rotateThread=new RotateThread();
			rotateThread.start();
		}
		setEnabled(false);
	}
	public void stopRotate(){
		if(rotateThread!=null){
			rotateThread.interrupt();
			rotateThread=null;
		}
		mDrawMatrix.reset();
		postInvalidate();
		setEnabled(true);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if(mBitmap!=null){
			int contentWidth=getMeasuredWidth();
			int contentHeight=getMeasuredHeight();
			int paddingLeft = getPaddingLeft();
			int paddingRight = getPaddingRight();
			int paddingTop=getPaddingTop();
			int paddingBottom=getPaddingBottom();
			contentWidth-=(paddingLeft+paddingRight);
			contentHeight-=(paddingTop+paddingBottom);
			// Example: a 200-wide view with 10 padding on each side leaves 180, so a 60-wide
			// bitmap is shifted to 10 + 90 - 30 = 70, centring it; the same holds vertically.
			canvas.translate(paddingLeft+contentWidth/2-mBitmap.getWidth()/2, paddingTop+contentHeight/2-mBitmap.getHeight()/2);
			canvas.drawBitmap(mBitmap, mDrawMatrix, null);
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only interrupts; unlike stopRotate it leaves rotateThread for the exiting thread to
		// clear and does not re-enable the view.
		if(rotateThread!=null){
			rotateThread.interrupt();
		}
	}
	public void setImageResource(int id){
		Bitmap bitmap=BitmapFactory.decodeResource(getResources(), id);
		setImageBitmap(bitmap);
	}
	public void setImageBitmap(Bitmap value){
		// Any rotation is reset so the new image starts upright, and a running spinner is stopped.
		if(mDrawMatrix==null){
			mDrawMatrix=new Matrix();
		}else{
			mDrawMatrix.reset();
		}
		if(rotateThread!=null){
			rotateThread.interrupt();
			rotateThread=null;
			setEnabled(true);
		}
		// A null bitmap keeps the previous image but still resets the rotation.
		if(value!=null){
			mBitmap=value;
			mBitmapWidth=mBitmap.getWidth();
			mBitmapHeight=mBitmap.getHeight();
		}
		invalidate();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	

}
