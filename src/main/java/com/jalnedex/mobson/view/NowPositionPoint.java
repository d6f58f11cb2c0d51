/*
 * Draws the current-position marker as a bitmap that turns with the compass heading when both an
 * accelerometer and a magnetometer exist, and as a fixed point image otherwise. Sensor callbacks
 * keep the latest reading from each sensor, turn the pair into an azimuth stored in degree, and
 * ask for a redraw. onDraw rotates the bitmap about its centre inside a square as wide as its
 * diagonal, which onMeasure reports, so no angle clips it.
 */
package com.jalnedex.mobson.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;
import com.jalnedex.mobson.R;

public class NowPositionPoint extends ImageView implements SensorEventListener {
	Bitmap point_image;
	int width;
	int height;
	float degree;
	Matrix matrix = new Matrix();
	private Sensor mSensor;
	private Sensor aSensor;
	private SensorManager sm;
	private float[] accelerometerValues;
	private float[] magneticFieldValues;
	/**
	 * Diagonal of the bitmap: 30 by 40 pixels gives 50, and a square that wide holds the image at
	 * any angle.
	 */
	private double maxwidth;
	
	public boolean GetNorthable()
	{
		// This is true exactly when both sensors exist: the arrow image is then loaded, and the
		// listeners run while the view is attached.
		return mSensor!=null&&aSensor!=null;
	}
	public NowPositionPoint(Activity activity) {
		super(activity);
		sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		aSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if(aSensor!=null&&mSensor!=null)	
		{
			sm.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
			sm.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
			point_image = BitmapFactory.decodeResource(activity.getResources(),	R.drawable.vehicle_arrow);
		}
		else
			point_image = BitmapFactory.decodeResource(activity.getResources(),	R.drawable.vehicle_point);

		width = point_image.getWidth();
		height = point_image.getHeight();
		maxwidth =Math.sqrt(width*width +height*height);
	}
	@Override
	protected void onDraw(Canvas canvas) {		
		matrix.reset();
		// The pre calls run first: the bitmap centre moves to the origin, turns by degree and
		// moves back. Then the post translate shifts by half the slack, which is (10, 5) for 30 by
		// 40 in a side of 50, putting the centre at (25, 25).
		matrix.setTranslate((float)width/2, (float)height/2);//移动图片
		matrix.preRotate(degree);
	
		matrix.preTranslate(-(float)width/2, -(float)height/2);
		matrix.postTranslate((float)(maxwidth-width)/2, (float)(maxwidth-height)/2);//移动图片
		canvas.drawBitmap(point_image, matrix, null);
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The parent's specs are ignored, and the side is the diagonal truncated to whole pixels.
		setMeasuredDimension((int) maxwidth, (int)maxwidth);
	}
	// The sensors run only while the view is shown: other layouts replacing the map, and the end
	// of the activity, detach it.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (GetNorthable()) {
			sm.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
			sm.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		sm.unregisterListener(this);
		super.onDetachedFromWindow();
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
	
		// Values are copied because the framework may reuse the event's array, and a heading needs
		// both sensors to have reported once.
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			magneticFieldValues = event.values.clone();
		
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			accelerometerValues = event.values.clone();
	
		if (magneticFieldValues != null && accelerometerValues != null)
		{
			// Inside this block R names the rotation matrix, hiding the resource class.
			float[] R = new float[9];
			float[] I = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, I,
					accelerometerValues, magneticFieldValues);
			// If no matrix is found, degree keeps its last value and nothing is redrawn.
			if (success)
			{
				float[] values = new float[3];
				SensorManager.getOrientation(R, values);
				// The azimuth comes in radians from minus pi to pi, so degree runs from -180 to
				// 180: pi/2 becomes 90, a quarter turn clockwise on the canvas.
				degree = (float) Math.toDegrees(values[0]);
				invalidate();
			}
		}
	
	}
}
