package com.wheel.widget;

/**
 * Stand-in for the android-wheel picker's OnWheelScrollListener (com.wheel.widget is not served
 * here): told when a touch scroll starts and when the wheel has come to rest on an item.
 */
public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
