// Stand-in for android-wheel's WheelView: a vertical picker that is dragged or flung and settles on one item.
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class WheelView extends View {
	private final List<OnWheelScrollListener> listeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Scroller scroller;
	private final GestureDetector gestures;
	private final int itemHeight;
	private ArrayWheelAdapter<?> adapter;
	private int visibleItems = 5;
	private int currentItem;
	/** Pixels the wheel is dragged past currentItem (positive = towards later items). */
	private int offset;
	private boolean scrolling;

	private final Runnable step = new Runnable() {
		public void run() {
			if (scroller.computeScrollOffset()) {
				setPosition(scroller.getCurrY());
				handler.postDelayed(this, 16);
			} else if (scrolling) {
				settle();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		itemHeight = (int) (paint.getTextSize() * 2.2f);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				handler.removeCallbacks(step);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				startScrolling();
				setPosition(position() + (int) dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				startScrolling();
				scroller.fling(0, position(), 0, (int) -vy, 0, 0, 0, maxPosition());
				animateScroll();
				return true;
			}
		});
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		setPosition(position());
		invalidate();
	}

	public ArrayWheelAdapter<?> getAdapter() {
		return adapter;
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		listeners.add(listener);
	}

	/** Always within the adapter's items (0 when it has none). */
	public int getCurrentItem() {
		return Math.max(0, Math.min(currentItem, count() - 1));
	}

	/** Jumps to the item without telling the scrolling listeners. */
	public void setCurrentItem(int index) {
		scroller.forceFinished(true);
		offset = 0;
		currentItem = Math.max(0, Math.min(index, count() - 1));
		invalidate();
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int position() {
		return currentItem * itemHeight + offset;
	}

	private int maxPosition() {
		return Math.max(0, count() - 1) * itemHeight;
	}

	private void setPosition(int pos) {
		pos = Math.max(0, Math.min(pos, maxPosition()));
		currentItem = (pos + itemHeight / 2) / itemHeight;
		offset = pos - currentItem * itemHeight;
		invalidate();
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(listeners)) {
				l.onScrollingStarted(this);
			}
		}
	}

	private void animateScroll() {
		handler.removeCallbacks(step);
		handler.post(step);
	}

	/** Snaps onto the nearest item, then tells the listeners the scroll is over. */
	private void settle() {
		if (offset != 0) {
			scroller.startScroll(0, position(), 0, -offset, 200);
			animateScroll();
			return;
		}
		scrolling = false;
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(listeners)) {
			l.onScrollingFinished(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestures.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& scrolling && scroller.isFinished()) {
			settle();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int center = getHeight() / 2;
		paint.setColor(0x3300a0e0);
		canvas.drawRect(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2, paint);
		float baseline = center - (paint.descent() + paint.ascent()) / 2;
		int half = visibleItems / 2 + 1;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			if (i < 0 || i >= count()) {
				continue;
			}
			boolean current = i == currentItem;
			paint.setColor(current ? Color.BLACK : Color.GRAY);
			paint.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(adapter.getItem(i), getWidth() / 2f,
					baseline + (i - currentItem) * itemHeight - offset, paint);
		}
	}
}
