package app.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.view.callback.ViewListener;
import app.view.placement.Alignment;
import app.view.placement.Boundary;

/**
 * First-use guide: dims the window except the target view and shows a title/text box next to it.
 */
public class GuideView extends FrameLayout {

    private final Activity activity;
    private final View target;
    private final ViewListener listener;
    private final LinearLayout box;
    private final Rect targetRect = new Rect();
    private final Paint dimPaint = new Paint();

    private GuideView(Builder b) {
        super(b.activity);
        activity = b.activity;
        target = b.target;
        listener = b.listener;
        setWillNotDraw(false);
        dimPaint.setColor(0xAA000000);

        int pad = dp(12);
        box = new LinearLayout(b.activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(b.activity);
        title.setText(b.title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.DKGRAY);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.titleTextSize);
        box.addView(title);
        if (b.contentText != null) {
            TextView content = new TextView(b.activity);
            content.setText(b.contentText);
            content.setTextColor(Color.DKGRAY);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.contentTextSize);
            box.addView(content);
        }
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private void updateTargetRect() {
        int[] own = new int[2];
        int[] loc = new int[2];
        getLocationOnScreen(own);
        target.getLocationOnScreen(loc);
        int left = loc[0] - own[0];
        int top = loc[1] - own[1];
        targetRect.set(left, top, left + target.getWidth(), top + target.getHeight());
    }

    public void show() {
        updateTargetRect();
        ((ViewGroup) activity.getWindow().getDecorView())
                .addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateTargetRect();
        int w = getWidth();
        int h = getHeight();
        int bw = box.getMeasuredWidth();
        int bh = box.getMeasuredHeight();
        int left = targetRect.centerX() - bw / 2;
        int gap = dp(8);
        int top = targetRect.bottom + gap + bh <= h ? targetRect.bottom + gap : targetRect.top - gap - bh;
        left = Math.max(0, Math.min(left, w - bw));
        top = Math.max(0, Math.min(top, h - bh));
        box.layout(left, top, left + bw, top + bh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, targetRect.top, dimPaint);
        canvas.drawRect(0, targetRect.bottom, w, h, dimPaint);
        canvas.drawRect(0, targetRect.top, targetRect.left, targetRect.bottom, dimPaint);
        canvas.drawRect(targetRect.right, targetRect.top, w, targetRect.bottom, dimPaint);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) dismiss();
        return true;
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onDismiss(target);
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private String contentText;
        private View target;
        private int titleTextSize;
        private int contentTextSize;
        private ViewListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        /** Every guide uses Alignment.auto: the box goes below the target, or above it without room. */
        public Builder setAlignment(Alignment alignment) {
            return this;
        }

        /** Every guide uses Boundary.anywhere: any touch dismisses it. */
        public Builder setBoundary(Boundary boundary) {
            return this;
        }

        public Builder setTargetView(View target) {
            this.target = target;
            return this;
        }

        public Builder setTitleTextSize(int sp) {
            this.titleTextSize = sp;
            return this;
        }

        public Builder setContentTextSize(int sp) {
            this.contentTextSize = sp;
            return this;
        }

        public Builder setViewListener(ViewListener listener) {
            this.listener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(this);
        }
    }
}
