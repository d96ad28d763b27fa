package com.google.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad network's AdView (com.google.ads), not the real library: a banner view
 * placed in layouts. There is no ad network here: a testing request gets a placeholder banner
 * (a colored bar saying "Test Ad", drawn in onDraw) and onReceiveAd; any other request gets
 * onFailedToReceiveAd with NETWORK_ERROR. The answer is posted to the main looper, so it comes
 * after loadAd returns and reaches a listener set just after it.
 */
public class AdView extends View implements Ad
{
	/** Banner size in dp, as a 320 x 50 banner. */
	private static final int BANNER_WIDTH = 320;
	private static final int BANNER_HEIGHT = 50;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdListener listener;
	/** True once a (test) ad has come; only then is the banner drawn. */
	private boolean hasAd;

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	/** Asks for an ad; the answer reaches the listener later, on the main thread. */
	public void loadAd(final AdRequest request)
	{
		handler.post(new Runnable() {
			public void run() {
				if (request.isTesting()) {
					hasAd = true;
					invalidate();
					if (listener != null)
						listener.onReceiveAd(AdView.this);
				} else {
					if (listener != null)
						listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NETWORK_ERROR);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (BANNER_WIDTH * density), widthMeasureSpec),
				resolveSize((int) (BANNER_HEIGHT * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (!hasAd)
			return;
		int w = getWidth();
		int h = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(0x1E, 0x64, 0xC8));
		canvas.drawRect(0, 0, w, h, paint);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(h * 0.5f);
		canvas.drawText("Test Ad", w / 2f, h / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
	}
}
