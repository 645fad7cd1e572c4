/*
 * Builds a dialog with a DatePicker and a 24-hour TimePicker, both seeded from the given string or
 * the current time. The pickers, assigned in dateTimePicKDialog, are the state getDateTime reads;
 * the change callbacks rewrite the dialog title from them, and the positive button copies the same
 * text into the TextView. dateTimePicKDialog must run before anything calls getDateTime.
 */
package com.belmenex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welrevel.jnwn.liuyihui.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期时间选择对话框 (common_datetime_layout): starts at the time already in the TextView (or now
 * when it holds none), shows the picked time in its title, and on 设置 writes it into the
 * TextView as "yyyy-MM-dd HH:mm".
 */
public class DateTimeView implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	private static final String FORMAT = "yyyy-MM-dd HH:mm";
	private final Activity activity;
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Null until the dialog is built; the callbacks check it so a change before then is ignored.
	 */
	private AlertDialog ad;

	public DateTimeView(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @param inputDate 显示结果的TextView
	 * @param initDateTime 初始时间, "yyyy-MM-dd HH:mm"
	 */
	public AlertDialog dateTimePicKDialog(final TextView inputDate, String initDateTime) {
		Calendar calendar = Calendar.getInstance();
		try {
			// Locale.CHINA fixes the format independently of the device locale; an unparseable
			// string leaves the Calendar at now.
			calendar.setTime(new SimpleDateFormat(FORMAT, Locale.CHINA).parse(initDateTime));
		} catch (ParseException e) {
			// 没有时间时从现在开始
		}
		LinearLayout dateTimeLayout = (LinearLayout) activity.getLayoutInflater().inflate(
				R.layout.common_datetime_layout, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);
		// Calendar.MONTH is 0-based, as DatePicker expects, so no adjustment is needed.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);

		// The title starts as the seeded time and is kept in step by the two change callbacks.
		ad = new AlertDialog.Builder(activity).setTitle(getDateTime()).setView(dateTimeLayout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						inputDate.setText(getDateTime());
					}
				}).setNegativeButton("取消", null).show();
		return ad;
	}

	private String getDateTime() {
		Calendar calendar = Calendar.getInstance();
		// Seconds and milliseconds stay from Calendar.getInstance(), but the format drops them.
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		return new SimpleDateFormat(FORMAT, Locale.CHINA).format(calendar.getTime());
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		if (ad != null) {
			ad.setTitle(getDateTime());
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if (ad != null) {
			ad.setTitle(getDateTime());
		}
	}
}
