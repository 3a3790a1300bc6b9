/*
 * Shows each message as a new timestamped line at the top of a TextView, keeping at most maxLines
 * of the earlier lines below it.
 */
package com.symevan;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class MessageHandler extends Handler {
	private int maxLines;
	private StringBuffer logBuffer;
	private TextView logView;
	@SuppressLint("SimpleDateFormat")
	private static DateFormat timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss");

	@Override
	public void handleMessage(Message msg) {
		Date date = new Date();
		logBuffer.append(timeFormat.format(date)).append(":");
		// StringBuffer.append of a null obj writes the text "null".
		logBuffer.append(msg.obj);
		String text = logView.getText().toString();
		// Example: with maxLines 2, text "a\r\nb\r\nc" becomes "<time>:msg\r\na\r\nb", and older
		// lines drop.
		if (text != null && !"".equals(text)) {
			String[] str = text.split("\r\n");
			if (str != null) {
				for (int i = 0; i < maxLines; i++) {
					if (i >= str.length)
						break;
					logBuffer.append("\r\n");
					logBuffer.append(str[i]);
				}
			}
		}
		logView.setText(logBuffer.toString());
		// Emptying the reused buffer keeps the next message from carrying this one's text.
		logBuffer.setLength(0);
		
	}
}
