/*
 * Stand-in for the outside page-dot indicator that the action card's image carousel uses; the
 * library itself is not served. It draws one dot per item of the RecyclerView it is attached to and
 * fills the dot of the first visible item. Only the member the project calls is here.
 */
package com.zoho.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PagerScrollingIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            invalidate();
        }
    };

    public PagerScrollingIndicator(Context context) {
        this(context, null);
    }

    public PagerScrollingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Follows this list from now on; a list attached before is let go. */
    public void attachToRecyclerView(RecyclerView list) {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        recyclerView = list;
        list.addOnScrollListener(scrollListener);
        invalidate();
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(dp(12), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        int count = recyclerView.getAdapter().getItemCount();
        int current = 0;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            current = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        float radius = dp(3);
        float gap = dp(10);
        float x = getWidth() / 2f - (count - 1) * gap / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + i * gap, getHeight() / 2f, radius, paint);
        }
    }
}
