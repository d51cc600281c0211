/*
 * Each start command runs a worker thread that reads the installed packages, compares them with
 * tb_install_app in the database opened through DBHelper, records the vanished ones in
 * tb_delete_app and rewrites tb_install_app, all in one transaction. The service then stops itself
 * for that start id, whether or not the update failed.
 */
package com.valvivia.android.radar.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import com.valvivia.android.radar.db.DBHelper;
import com.valvivia.android.radar.util.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Started by Loading. Brings the app tables that SnsManager.generateAppListXml uploads up to date,
 * then stops: tb_install_app holds the installed packages that are not system apps, and
 * tb_delete_app the packages that were listed there and have been removed since (a package that
 * comes back leaves tb_delete_app).
 */
public class BackGroundService extends Service {

	private static final String TAG = BackGroundService.class.getSimpleName();

	/**
	 * Binding is refused by returning null, so the service only runs through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// The package query and database writes run off the main thread; stopSelf(startId) stops
		// the service only if no newer start has arrived since.
		new Thread() {
			public void run() {
				try {
					updateAppTables();
				} catch (Exception e) {
					Log.w(TAG, "updateAppTables Fail : " + e);
				}
				stopSelf(startId);
			}
		}.start();
		// If the process is killed before finishing, the system does not restart the service until
		// another start command comes.
		return START_NOT_STICKY;
	}

	private void updateAppTables() {
		// A set gives constant-time lookups while the old table rows are checked against it;
		// packages for which Utils.isSystemApp returns true are left out.
		Set<String> installed = new HashSet<String>();
		for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
			if (!Utils.isSystemApp(this, info.packageName)) {
				installed.add(info.packageName);
			}
		}

		DBHelper helper = new DBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = null;
		// If anything throws before setTransactionSuccessful, endTransaction rolls back every
		// insert and delete, so tb_install_app is never left emptied halfway.
		db.beginTransaction();
		try {
			cursor = db.rawQuery("select packagename from tb_install_app", null);
			while (cursor.moveToNext()) {
				String packageName = cursor.getString(0);
				if (!installed.contains(packageName)) {
					ContentValues values = new ContentValues();
					values.put("packagename", packageName);
					// With CONFLICT_IGNORE, a row that breaks a table constraint is skipped
					// instead of failing the whole transaction.
					db.insertWithOnConflict("tb_delete_app", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
			// The cursor over tb_install_app is closed before that table is cleared; setting it to
			// null keeps the finally block from closing it twice.
			cursor.close();
			cursor = null;

			// Example: the table holds {a, b} and {b, c} are installed; a went into tb_delete_app
			// above, the table becomes {b, c}, and any b or c rows leave tb_delete_app.
			db.delete("tb_install_app", null, null);
			for (String packageName : installed) {
				ContentValues values = new ContentValues();
				values.put("packagename", packageName);
				db.insert("tb_install_app", null, values);
				db.delete("tb_delete_app", "packagename=?", new String[] { packageName });
			}
			db.setTransactionSuccessful();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
			db.close();
			helper.close();
		}
	}
}
