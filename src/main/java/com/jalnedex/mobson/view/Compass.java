/*
 * Draws a compass bitmap turned to the device's heading, which comes from the accelerometer and
 * magnetometer together. Sensor events keep the latest reading of each. Once both exist, they give
 * an azimuth that sets the rotation angle and asks for a redraw. The view measures itself as a
 * square whose side is the bitmap's diagonal, so the bitmap fits at any angle. Listeners are
 * registered only when both sensors exist, and they are removed when the view leaves its window.
 */
package com.jalnedex.mobson.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;

public class Compass extends ImageView implements SensorEventListener {
	private float[] accelerometerValues;
	private float[] magneticFieldValues;
	private SensorManager sm;
	private Sensor aSensor, mSensor;
	float degree;
	Bitmap compass_image;
	int width, height;
	/**
	 * Bitmap diagonal, e.g. 50 for a 30x40 image; it is used as both measured sides and for the
	 * centring offset.
	 */
	private double maxwidth;
	Matrix matrix = new Matrix();

	// 获取最大距离
	public double getMaxwidth() {
		return maxwidth;
	}

	public Compass(Activity activity, Bitmap image) {
		super(activity);
		compass_image = image;
		sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);// 获取传感器管理者
		aSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// 获取加速度传感器
		mSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);// 获取地磁场传感器
		// 两个传感器都存在时才注册监听器
		if (aSensor != null && mSensor != null) {
			sm.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
			sm.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		width = image.getWidth();
		height = image.getHeight();
		maxwidth = Math.sqrt(width * width + height * height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
    	// Turns the bitmap about its own centre, then shifts it by half the gap to the square; a
    	// 30x40 bitmap in a 50 square is shifted by (10, 5).
    	matrix.reset();
    	matrix.setTranslate(width / 2.0F, height / 2.0F);
        matrix.preRotate(degree);
        matrix.preTranslate(-(float)width/2,-(float)height/2);
        matrix.postTranslate((float)(maxwidth-width)/2, (float)(maxwidth-height)/2);
        canvas.drawBitmap(compass_image, matrix, null);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.setMeasuredDimension((int) maxwidth, (int) maxwidth);
	}

	// The sensors run only while the view is shown: other layouts replacing the map, and the end
	// of the activity, detach it.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (aSensor != null && mSensor != null) {
			sm.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
			sm.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes this listener from every sensor it was registered for.
		sm.unregisterListener(this);
		super.onDetachedFromWindow();
	}

	// do nothing
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// 传感器数值改变的时候被触发
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticFieldValues = event.values.clone();
		}
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
		}

		// Both readings are needed, so nothing changes until each sensor has reported at least
		// once.
		if (magneticFieldValues != null && accelerometerValues != null) {
			// 初始化旋转矩阵和倾斜矩阵
			float[] R = new float[9];
			float[] I = new float[9];
			// 根据重力传感器和地磁场传感器获得旋转矩阵和倾斜矩阵
			boolean suc = SensorManager.getRotationMatrix(R, I,
					accelerometerValues, magneticFieldValues);
			// If the matrix can't be computed, the old angle stays and no redraw is asked for.
			if (suc) {
				float[] values = new float[3];
				// 旋转矩阵转换为方向角
				SensorManager.getOrientation(R, values);
				// 获取方位角
				degree = -(float) Math.toDegrees(values[0]);
				invalidate();
			}
		}
	}
}
