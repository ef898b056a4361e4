// Stands in for android-wheel's kankan.wheel.widget.adapters.ArrayWheelAdapter: wheel rows showing
// the items of an array.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// An out-of-range index throws here; the library returns null.
		T item = items[index];
		return item instanceof CharSequence ? (CharSequence) item : item.toString();
	}
}
