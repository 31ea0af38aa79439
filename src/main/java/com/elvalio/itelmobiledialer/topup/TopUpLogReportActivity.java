package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

/**
 * The top-up log: the logged top-ups with their status, the balance and registration state that
 * the dialer broadcasts, and the buttons to top up and to check the top-ups' status.
 */
public class TopUpLogReportActivity extends Activity implements LoaderManager.LoaderCallbacks<Object> {

	TopUpSession session;
	DatabaseHelper topUpLog;
	Cursor cursor;
	/**
	 * Starts empty, not null, so it can be read before any status check.
	 */
	String topUpIds[] = new String[0];
	/**
	 * Created on the main thread, so runnables posted here from the receivers change views on that
	 * thread.
	 */
	Handler handler;

	private SimpleCursorAdapter adapter;
	private final BroadcastReceiver balanceReceiver = new BalanceUpdateReceiver(this);
	private final BroadcastReceiver statusReceiver = new StatusCheckReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topup_log);

		session = TopUpSession.getInstance(this);
		topUpLog = DatabaseHelper.getInstance(this);
		handler = new Handler();
		// Gives this screen a dialog, as TopUpSession.progressDialog expects of each top-up
		// screen.
		TopUpSession.progressDialog = new ProgressDialog(this);

		// There is no cursor at first; the loader swaps one in. The column names map to the row
		// views in the same order.
		adapter = new SimpleCursorAdapter(this, R.layout.topup_log_row, null,
				new String[]{"number", "amount", "status", "date"},
				new int[]{R.id.topup_number, R.id.topup_amount, R.id.topup_status, R.id.topup_date}, 0);
		// A status code indexes the topup_status names, and a code outside that array shows as its
		// number. Dates are milliseconds, shown as yyyy-MM-dd HH:mm. Every other column is bound
		// as plain text.
		adapter.setViewBinder((view, rowCursor, column) -> {
			if (column == rowCursor.getColumnIndex("status")) {
				String[] statuses = getResources().getStringArray(R.array.topup_status);
				int status = rowCursor.getInt(column);
				((TextView) view).setText(status >= 0 && status < statuses.length ? statuses[status] : String.valueOf(status));
				return true;
			} else if (column == rowCursor.getColumnIndex("date")) {
				((TextView) view).setText(DateFormat.format("yyyy-MM-dd HH:mm", rowCursor.getLong(column)));
				return true;
			}
			return false;
		});
		((ListView) findViewById(R.id.topup_list)).setAdapter(adapter);
		getLoaderManager().initLoader(0, null, this);

		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		broadcasts.registerReceiver(balanceReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
		broadcasts.registerReceiver(statusReceiver, new IntentFilter(TopUpSession.ACTION_PREFIX + "TOP_UP_CHECK_STATUS"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		broadcasts.unregisterReceiver(balanceReceiver);
		broadcasts.unregisterReceiver(statusReceiver);
		// Started after both receivers are gone, so its answer is not handled by this screen.
		new Thread(new StatusRequestRunnable(this)).start();
	}

	public void onTopUp(View v) {
		new TopUpLoginTask(this).execute();
	}

	/**
	 * Collects the topupid of every listed row, in row order. With no cursor yet, the array is
	 * empty.
	 */
	public void onCheckStatus(View v) {
		Cursor rows = adapter.getCursor();
		topUpIds = new String[rows == null ? 0 : rows.getCount()];
		for (int i = 0; i < topUpIds.length; i++) {
			rows.moveToPosition(i);
			topUpIds[i] = rows.getString(rows.getColumnIndex("topupid"));
		}
		new StatusCheckTask(this).execute();
	}

	/**
	 * May be called off the main thread; the handler moves the view change onto it.
	 */
	void updateBalance(String balance) {
		handler.post(new SetInfoTextRunnable(this, balance));
	}

	void updateRegistrationImage(boolean registered) {
		handler.post(new SetStatusImageRunnable(this, registered ? R.drawable.registered : R.drawable.unregistered));
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		return new TopUpLogLoader(this, this);
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// swapCursor does not close the old cursor, which leaves closing it to the loader.
		adapter.swapCursor((Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		adapter.swapCursor(null);
	}
}
