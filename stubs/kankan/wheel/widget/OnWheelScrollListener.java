// Stand-in for android-wheel's OnWheelScrollListener: told when a user scroll of a WheelView starts and settles.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
