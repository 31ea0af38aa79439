/*
 * Loads the top-up log cursor off the main thread, storing it in the activity's cursor field as
 * well as returning it, and returns null when no cursor is available.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.elvalio.itelmobiledialer.customview.SimpleCursorLoader;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;

final class TopUpLogLoader extends SimpleCursorLoader {

	final TopUpLogReportActivity activity;
	
	TopUpLogLoader(TopUpLogReportActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	public final Object loadInBackground() {
		return loadCursor();
	}

	@Override
	public final Cursor loadCursor() {
		try {
			this.activity.cursor = DatabaseHelper.getInstance(getContext()).getTopUpLogs();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (this.activity.cursor == null) {
			return null;
		}
		// getCount makes the query run now, on the loader's thread, rather than when the cursor is
		// first read.
		this.activity.cursor.getCount();
		registerContentObserver(this.activity.cursor, DatabaseHelper.topUpLogUri);
		return this.activity.cursor;
	}
}
