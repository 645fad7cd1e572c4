package com.wheel.widget;

/**
 * Stand-in for the android-wheel picker's OnWheelChangedListener (com.wheel.widget is not served
 * here): told each time the wheel's current item changes.
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
