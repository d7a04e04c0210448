/*
 * Turns an alarm broadcast into a message for the user. onReceive puts the intent's extras and the
 * context into a parameter holder and starts an AsyncTask. The task's background step records
 * whether this package has a foreground process and downloads the optional image_url and icon_url
 * bitmaps into that same holder. onPostExecute then reads the holder. If the app is not in the
 * foreground, it posts a status-bar notification whose tap opens InitializerActivity and whose
 * dismissal is broadcast to NotificationDismissReceiver. Otherwise it shows the title and body in
 * a custom toast.
 */
package com.synerio.library.receivers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.synerio.library.R;
import com.synerio.library.activities.InitializerActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Receives alarm intents and shows their content as a notification, or as a toast if the app is in foreground
 *
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The work is moved into a task because the bitmap downloads do network I/O, and onReceive
		// runs on the main thread.
		sendNotification(context, intent);
	}

	/**
	 * Send the notification
	 * 
	 * @param context
	 * @param intent
	 */
	private void sendNotification(Context context, Intent intent) {

		ForegroundCheckTaskParams params = new ForegroundCheckTaskParams(intent.getExtras(), context);
		new ForegroundCheckTask().execute(params);
	}

	/**
	 * Carries data into the task and back out of it. The constructor sets the context and extras,
	 * doInBackground fills mResult and the two bitmaps, and onPostExecute reads all of them.
	 */
	private static class ForegroundCheckTaskParams {
		Context mSender;
		Bundle mExtras;
		Boolean mResult;
		Bitmap mBigPicture;
		Bitmap mBigIcon;

		ForegroundCheckTaskParams(Bundle extras, Context sender) {
			mExtras = extras;
			mSender = sender;
		}
	}

	/**
	 * Each send creates a new task instance, because an AsyncTask can only be executed once.
	 */
	class ForegroundCheckTask extends AsyncTask<ForegroundCheckTaskParams, Void, ForegroundCheckTaskParams> {

		@Override
		protected ForegroundCheckTaskParams doInBackground(ForegroundCheckTaskParams... params) {
			// The foreground state is sampled here, before the downloads, and onPostExecute acts
			// on this value rather than on the state at display time.
			params[0].mResult = isAppOnForeground(params[0]);

			String iconUrl = params[0].mExtras.getString("icon_url");
			String imageUrl = params[0].mExtras.getString("image_url");

			// A missing or empty image_url skips the download and leaves mBigPicture null, which
			// later selects the big-text style.
			if (!TextUtils.isEmpty(imageUrl)) {
				InputStream input = null;
				try
				{
					URL url = new URL(imageUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					input = connection.getInputStream();
					// decodeStream returns null when the bytes are not a decodable image, which
					// has the same effect as having no URL.
					params[0].mBigPicture = BitmapFactory.decodeStream(input);
				}
				catch (Exception ex)
				{
					// A malformed URL, a connection failure or an HTTP error status thrown by
					// getInputStream is only logged, so the notification still goes out without
					// the picture.
					Log.e("CANDELA", "Error", ex);
				}
				finally
				{
					// The stream is closed in finally so it is released on both paths. A failure
					// while closing is swallowed because it cannot change the decoded result.
					if (input != null) {
						try
						{
							input.close();
						}
						catch (Exception ex) { }
					}
				}
			}

			// The icon uses the same download pattern as the picture, independently, so either
			// download can fail without affecting the other.
			if (!TextUtils.isEmpty(iconUrl)) {
				InputStream input = null;
				try
				{
					URL url = new URL(iconUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					input = connection.getInputStream();
					params[0].mBigIcon = BitmapFactory.decodeStream(input);
				}
				catch (Exception ex)
				{
					Log.e("CANDELA", "Error", ex);
				}
				finally
				{
					if (input != null) {
						try
						{
							input.close();
						}
						catch (Exception ex) { }
					}
				}
			}

			return params[0];
		}

		/**
		 * Returns true only if a running process whose name equals the package name has
		 * IMPORTANCE_FOREGROUND. A null process list counts as background.
		 */
		private boolean isAppOnForeground(ForegroundCheckTaskParams params) {
			ActivityManager activityManager = (ActivityManager) params.mSender.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses == null) {
				return false;
			}
			final String packageName = params.mSender.getPackageName();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
						&& appProcess.processName.equals(packageName)) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(ForegroundCheckTaskParams params) {
			Log.d("CANDELA", "In foreground: " + params.mResult);

			if (!params.mResult) {
				NotificationManager notificationManager = (NotificationManager) params.mSender.getSystemService(Context.NOTIFICATION_SERVICE);

				// Casting to int keeps the low 32 bits of the clock. For example, 5000000000 ms
				// becomes 705032704. The result is the request code for both PendingIntents, so
				// FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification's
				// intents.
				int uniqueId = Long.valueOf(System.currentTimeMillis()).intValue();

				String title = params.mExtras.getString("title");
				String msg = params.mExtras.getString("body");

				String promoId = params.mExtras.getString("promo_id");

				String prefsName = params.mSender.getPackageName() + "_prefs";
				SharedPreferences settings = params.mSender.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

				String userName = settings.getString("name", "");
				Log.d("CANDELA", "User Name: " + userName);
				// Prefixes the stored name and lowercases the first letter. For example, "Your
				// order shipped" becomes "N, your order shipped" when the name is N. A null
				// message, a one-character message or an empty name leaves the text unchanged.
				if (!TextUtils.isEmpty(userName) && msg != null && msg.length() > 1) {
					msg = userName + ", " + msg.substring(0, 1).toLowerCase() + msg.substring(1);
				}
				Log.d("CANDELA", "Final message: " + msg);

				// The action extra is used only as the ticker text.
				String action = params.mExtras.getString("action");

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(params.mSender)
				.setSmallIcon(R.drawable.ic_launcher3)
				.setContentTitle(title)
				.setTicker(action)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentText(msg);

				// When a picture was downloaded, the expanded view shows it with msg as the
				// summary. Otherwise BigTextStyle lets the full message expand.
				if (params.mBigPicture != null) {
					Log.d("CANDELA", "Picture found!");
					NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
					style.setSummaryText(msg);
					style.bigPicture(params.mBigPicture);
					mBuilder.setStyle(style);
				}
				else {
					Log.d("CANDELA", "Picture *NOT* found!");
					NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
					mBuilder.setStyle(style.bigText(msg));
				}
				// When no icon was downloaded, the large icon falls back to the bundled launcher
				// drawable.
				if (params.mBigIcon != null) {
					Log.d("CANDELA", "ICON found!");
					mBuilder.setLargeIcon(params.mBigIcon);
				}
				else {
					Log.d("CANDELA", "ICON *NOT* found!");
					Bitmap bm = BitmapFactory.decodeResource(params.mSender.getResources(), R.drawable.ic_launcher);
					mBuilder.setLargeIcon(bm);
				}

				// Fire action when notification is dismissed
				Intent dismissReceiver = new Intent(params.mSender, NotificationDismissReceiver.class);
				// The dismissal intent carries the personalized msg, not the raw body.
				dismissReceiver.putExtra("title", title);
				dismissReceiver.putExtra("msg", msg);

				Intent resultIntent = new Intent(params.mSender, InitializerActivity.class);

				// CLEAR_TOP removes activities above an existing InitializerActivity. SINGLE_TOP
				// makes an instance already on top receive the intent through onNewIntent instead
				// of being recreated.
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				resultIntent.putExtra("title", title);
				resultIntent.putExtra("msg", msg);
				resultIntent.putExtra("notification", "1");

				// promo_id is only attached when non-empty, so receivers find the key absent
				// rather than empty.
				if (!TextUtils.isEmpty(promoId)) {
					dismissReceiver.putExtra("promo_id", promoId);
				}

				if (!TextUtils.isEmpty(promoId)) {
					resultIntent.putExtra("promo_id", promoId);
				}

				// Both PendingIntents share uniqueId, which does not clash because one is a
				// broadcast and the other an activity.
				PendingIntent dismissIntent = PendingIntent.getBroadcast(params.mSender, uniqueId, dismissReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
				PendingIntent pendingIntent = PendingIntent.getActivity(params.mSender, uniqueId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				mBuilder.setDeleteIntent(dismissIntent);
				
				mBuilder.setColor(ActivityCompat.getColor(params.mSender, R.color.recargadobleacuba));
				
				mBuilder.setContentIntent(pendingIntent);

				Notification noti = mBuilder.build();

				// Hide the notification after its selected
				noti.flags |= Notification.FLAG_AUTO_CANCEL;
				// The flags are changed after build(): AUTO_CANCEL removes the notification when
				// it is tapped, and the defaults add the system sound and vibration.
				noti.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

				// A fresh clock reading becomes the notification id, so each post appears as its
				// own entry instead of replacing the previous one.
				notificationManager.notify((int) System.currentTimeMillis(), noti);
			}
			else {
				// Foreground path: no notification is posted. The title and body are shown through
				// the inflated notification layout.
				LayoutInflater inflater = (LayoutInflater) params.mSender.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.notification, null);

				String title = params.mExtras.getString("title");
				String msg = params.mExtras.getString("body");

				TextView txtTitle = (TextView) layout.findViewById(R.id.title);
				txtTitle.setText(title);

				TextView txtMsg = (TextView) layout.findViewById(R.id.message);
				txtMsg.setText(msg);

				// Firing Toast if Status Bar not receive messages
				if (!TextUtils.isEmpty(msg)) {
					// The toast is shown only when the body is non-empty; a title alone produces
					// nothing.
					Toast toast = new Toast(params.mSender);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(layout);
					toast.show();
				}
			}

		}
	}

}
