package com.tordabex.litemess.Views.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

import com.tordabex.litemess.R;

/**
 * A button that shows work in progress. Progress 0 is the normal state; 1 to 99 is working: the
 * button reads "logging" and, in ENDLESS mode, a bar runs along its bottom without end; 100 is
 * done.
 */
public class ActionProcessButton extends Button {

    public enum Mode {
        ENDLESS
    }

    private static final long ENDLESS_PERIOD = 1200;
    private Mode mMode = Mode.ENDLESS;
    private int mProgress = 0;
    private CharSequence mNormalText;
    private final Paint mPaint = new Paint();

    public ActionProcessButton(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
    }

    public ActionProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setProgress(int progress) {
        if (!isWorking()) {
            mNormalText = getText();
        }
        mProgress = progress;
        setText(isWorking() ? getContext().getString(R.string.login_logging) : mNormalText);
        invalidate();
    }

    private boolean isWorking() {
        return mProgress > 0 && mProgress < 100;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isWorking() && mMode == Mode.ENDLESS) {
            int width = getWidth();
            float start = (SystemClock.uptimeMillis() % ENDLESS_PERIOD) * 2f * width / ENDLESS_PERIOD - width / 2f;
            canvas.drawRect(Math.max(0, start), getHeight() - getHeight() / 12f,
                    Math.min(width, start + width / 2f), getHeight(), mPaint);
            postInvalidateOnAnimation();
        }
    }
}
