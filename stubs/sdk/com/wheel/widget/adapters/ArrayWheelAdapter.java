package com.wheel.widget.adapters;

import android.content.Context;

/**
 * Stand-in for the android-wheel picker's ArrayWheelAdapter (com.wheel.widget is not served here):
 * the items of an array, shown by WheelView as their toString() texts.
 */
public class ArrayWheelAdapter<T> {

	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount() || items[index] == null) {
			return null;
		}
		return items[index].toString();
	}
}
