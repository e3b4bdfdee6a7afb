/*
 * A view that draws a horizontal bar filled to a percentage and a vertical black line at an
 * indicator percentage, both clamped to 0 to 100. Setters store values and call invalidate, so
 * onDraw repaints with the current state.
 */
package com.lorlavio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorlavio.sfa.R;

/**
 * A progress bar of a target (0-100 %) with a mark where the progress is expected to be now.
 */
public class TargetBar extends View {

	private float mPercent;
	private float mIndicator;
	private final Paint mBackground = new Paint();
	private final Paint mBar = new Paint();
	private final Paint mMark = new Paint();

	public TargetBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBackground.setColor(Color.LTGRAY);
		mMark.setColor(Color.BLACK);
		mMark.setStrokeWidth(4f);
		setBarColor(true);
	}

	public void setPercent(float percent) {
		mPercent = percent;
		invalidate();
	}

	public void setIndicator(float indicator) {
		mIndicator = indicator;
		invalidate();
	}

	public void setBarColor(boolean ok) {
		mBar.setColor(getResources().getColor(ok ? R.color.color_targets_text_ok : R.color.color_targets_text_warning));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		canvas.drawRect(0, 0, w, h, mBackground);
		// Example: width 200 and percent 150 clamp to 100, filling all 200 pixels; an indicator of
		// 25 puts the line at x = 50. The line is drawn last so it stays visible over the bar.
		canvas.drawRect(0, 0, w * Math.max(0f, Math.min(mPercent, 100f)) / 100f, h, mBar);
		float x = w * Math.max(0f, Math.min(mIndicator, 100f)) / 100f;
		canvas.drawLine(x, 0, x, h, mMark);
	}
}
