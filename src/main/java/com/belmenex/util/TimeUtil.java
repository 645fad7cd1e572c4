package com.belmenex.util;

import java.util.Locale;

/**
 * Time labels.
 */
public class TimeUtil {

	/**
	 * 录音计时, seconds to "mm:ss" (75 gives "01:15")
	 */
	public String getVoiceRecorderTime(int seconds) {
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
