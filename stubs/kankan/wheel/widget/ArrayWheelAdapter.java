// Stand-in for android-wheel's ArrayWheelAdapter: the items a WheelView shows, as their toString() text.
package kankan.wheel.widget;

public class ArrayWheelAdapter<T> {
	private final T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	public String getItem(int index) {
		return index < 0 || index >= getItemsCount() || items[index] == null ? "" : items[index].toString();
	}
}
