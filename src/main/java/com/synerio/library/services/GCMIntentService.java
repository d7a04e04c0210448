/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread. onHandleIntent sends
 * send-error, deleted and regular messages alike to sendNotification, then releases the wake lock
 * taken by GCMBroadcastReceiver. A payload with wzrk_pn goes to CleverTap's notification builder
 * if its nm field is non-empty and is dropped otherwise. Any other payload goes to an AsyncTask
 * that records whether the app is in the foreground and downloads optional picture and icon
 * bitmaps. It then either posts a status-bar notification or shows a toast. Both branches read the
 * title and message keys, apply fallbacks and add the stored user name.
 */
package com.synerio.library.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import com.synerio.library.receivers.GCMBroadcastReceiver;
import com.synerio.library.receivers.NotificationDismissReceiver;
import com.clevertap.android.sdk.CleverTapAPI;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class GCMIntentService extends IntentService {
    public GCMIntentService() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle is only logged. The wake lock is still released below, because that call
        // sits outside this if.
        if (!extras.isEmpty()) {
            Log.d("CANDELA", "Received: " + extras.toString());

            // All three recognized types lead to the same call; any other message type posts
            // nothing.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification(intent);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification(intent);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                sendNotification(intent);
            }
        }
        else {
            Log.e("CANDELA", "No info found in notification");
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Send notification using CleverTap and In-App-Notifications (if app is in foreground)
     * @param intent
     */
    private void sendNotification(Intent intent) {
    	// CleverTap push
    	if (intent.getExtras() != null && intent.getExtras().get("wzrk_pn") != null) {
    		// nm must be non-empty for CleverTap to build a notification; otherwise the payload is
    		// logged and ignored.
    		if (!TextUtils.isEmpty(intent.getExtras().getString("nm"))) {
    			CleverTapAPI.createNotification(this, intent.getExtras());
    		}
    		else {
    			Log.d("CANDELA", "[WARN] **** Ignoring CleverTap empty notification: " + intent.getExtras());
    		}
            // Returning here keeps CleverTap payloads out of the foreground check and the custom
            // notification.
            return;
    	}
    	else {
    		ForegroundCheckTaskParams params = new ForegroundCheckTaskParams(intent.getExtras(), this);
    		// execute returns at once, so onHandleIntent finishes and the wake lock is released
    		// while the downloads may still be running.
    		new ForegroundCheckTask().execute(params);
    	}
    }

    /**
     * Same holder as in AlarmReceiver, except that the sender is typed as the IntentService.
     */
    private static class ForegroundCheckTaskParams {
    	IntentService mSender;
    	Bundle mExtras;
    	Boolean mResult;
    	Bitmap mBigPicture;
    	Bitmap mBigIcon;
        ForegroundCheckTaskParams(Bundle extras, IntentService sender) {
    		mExtras = extras;
    		mSender = sender;
    	}
    }

    /**
     * As an inner class, the task's unqualified getResources, getSystemService and
     * getApplicationContext calls resolve to the enclosing service.
     */
    class ForegroundCheckTask extends AsyncTask<ForegroundCheckTaskParams, Void, ForegroundCheckTaskParams> {

        @Override
        protected ForegroundCheckTaskParams doInBackground(ForegroundCheckTaskParams... params) {
        	// The foreground state is captured before the downloads; onPostExecute uses this
        	// snapshot.
        	params[0].mResult = isAppOnForeground(params[0]);
        	
            String iconUrl = params[0].mExtras.getString("icon_url");
            String imageUrl = params[0].mExtras.getString("image_url");
            
            // A missing or empty image_url leaves mBigPicture null, which selects BigTextStyle
            // later.
            if (!TextUtils.isEmpty(imageUrl)) {
            	InputStream input = null;
            	try
            	{
            		URL url = new URL(imageUrl);
            		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            		connection.setDoInput(true);
            		connection.connect();
            		input = connection.getInputStream();
            		params[0].mBigPicture = BitmapFactory.decodeStream(input);            		
            	}
            	catch (Exception ex)
            	{
            		 // Any failure, including an HTTP error status raised by getInputStream, is
            		 // logged and leaves the bitmap null, so the notification is still posted.
            		 Log.e("CANDELA", "Error", ex);
            	}
            	finally
            	{
            		// Closing happens on both paths; close errors are ignored because they cannot
            		// change the result.
            		if (input != null) {
            			try
            			{
            				input.close();
            			}
            			catch (Exception ex) { }
            		}
            	}
            }
            
            // The icon download is independent of the picture download, so either one can fail
            // alone.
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
    	 * Returns true only for a process named exactly like the package with
    	 * IMPORTANCE_FOREGROUND. A null list counts as background.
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
            // Background path: a status-bar notification is built from the payload.
            if (!params.mResult) {
				// Get the NotificationManager class.
				NotificationManager notificationManager = (NotificationManager) params.mSender.getSystemService(Context.NOTIFICATION_SERVICE);

				// Generate a unique identifier (rounded to 32 bits for Android's PendingIntent).
				int uniqueId = Long.valueOf(System.currentTimeMillis()).intValue();

				// Make title
				String title = params.mExtras.getString("title");
				// A null or empty title is replaced by a fixed string. The toast branch uses a
				// different fixed string.
				if (title == null || title.length() == 0) {
					title = "CANDELA Y PICAPICA";
				}

				// Get message
				String msg = params.mExtras.getString("message");
				// Normalizing a null message to "" lets the length and substring calls below run
				// without a null check.
				if (msg == null || msg.length() == 0) {
					msg = "";
				}

				String promoId = params.mExtras.getString("promo_id");

				String prefsName = params.mSender.getPackageName() + "_prefs";
				SharedPreferences settings = params.mSender.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

				String userName = settings.getString("name", "");
				Log.d("CANDELA", "User Name: " + userName);
				// Unlike AlarmReceiver, the text comes from the message key. With stored name N,
				// "Hello there" becomes "N, hello there". One-character messages stay unchanged.
				if (!TextUtils.isEmpty(userName) && msg.length() > 1) {
					msg = userName + ", " + msg.substring(0, 1).toLowerCase() + msg.substring(1);
				}
				Log.d("CANDELA", "Final message: " + msg);

				// No ticker is set here, unlike the alarm path.
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(params.mSender)
				.setSmallIcon(R.drawable.ic_launcher3)
				.setContentTitle(title)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentText(msg);

				// A downloaded picture is shown in BigPictureStyle with msg as the summary.
				// Otherwise the text expands in BigTextStyle.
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
				if (params.mBigIcon != null) {
					Log.d("CANDELA", "ICON found!");
					mBuilder.setLargeIcon(params.mBigIcon);
				}
				else {
					Log.d("CANDELA", "ICON *NOT* found!");
					// The fallback large icon is the bundled launcher drawable, loaded through the
					// enclosing service's resources.
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
					mBuilder.setLargeIcon(bm);
				}

				// Fire action when notification is dismissed
				Intent dismissReceiver = new Intent(params.mSender, NotificationDismissReceiver.class);
				// The dismissal extras hold the fallback title and the personalized message, so
				// these are what NotificationDismissReceiver reports.
				dismissReceiver.putExtra("title", title);
				dismissReceiver.putExtra("msg", msg);

				Intent resultIntent = new Intent(params.mSender, InitializerActivity.class);

				resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			resultIntent.putExtra("title", title);
    			resultIntent.putExtra("msg", msg);
    			resultIntent.putExtra("notification", "1");

				if (!TextUtils.isEmpty(promoId)) {
					dismissReceiver.putExtra("promo_id", promoId);
				}

				if (!TextUtils.isEmpty(promoId)) {
					resultIntent.putExtra("promo_id", promoId);
				}

				// Both PendingIntents use uniqueId as the request code. They do not collide
				// because one targets an activity and the other a broadcast, and the per-post
				// value stops FLAG_UPDATE_CURRENT from rewriting earlier notifications' extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(params.mSender, uniqueId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				PendingIntent dismissIntent = PendingIntent.getBroadcast(params.mSender, uniqueId, dismissReceiver, PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.setDeleteIntent(dismissIntent);
				mBuilder.setContentIntent(pendingIntent);

				mBuilder.setColor(ActivityCompat.getColor(params.mSender, R.color.recargadobleacuba));

				// Build the notification
				Notification noti = mBuilder.build();

				// Hide the notification after its selected
				noti.flags |= Notification.FLAG_AUTO_CANCEL;
				// Changed after build(): AUTO_CANCEL dismisses the notification on tap, and the
				// defaults add system sound and vibration on top of setSound.
				noti.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

				// A separate clock reading is the notification id, so successive messages stack
				// rather than replace each other.
				notificationManager.notify((int) System.currentTimeMillis(), noti);
			}
			else {
				// Foreground path: the same title and message rules are applied, and the result is
				// shown in a toast that uses the notification layout.
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.notification, null);

				String title = params.mExtras.getString("title");
				if (title == null || title.length() == 0) {
					title = "SMSGratis";
				}

				String msg = params.mExtras.getString("message");
				if (msg == null || msg.length() == 0) {
					msg = "";
				}

				String prefsName = params.mSender.getPackageName() + "_prefs";
				SharedPreferences settings = params.mSender.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

				String userName = settings.getString("name", "");
				Log.d("CANDELA", "User Name: " + userName);
				// The same personalization as the background path keeps the toast text consistent
				// with what a notification would show.
				if (!TextUtils.isEmpty(userName) && msg.length() > 1) {
					msg = userName + ", " + msg.substring(0, 1).toLowerCase() + msg.substring(1);
				}
				Log.d("CANDELA", "Final message: " + msg);

				TextView txtTitle = (TextView) layout.findViewById(R.id.title);
				txtTitle.setText(title);

				TextView txtMsg = (TextView) layout.findViewById(R.id.message);
				txtMsg.setText(msg);

				// Firing Toast if Status Bar not receive messages
				if (!TextUtils.isEmpty(msg)) {
					// msg is "" when the payload had no message, so such payloads show no toast at
					// all.
					Toast toast = new Toast(getApplicationContext());
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(layout);
					toast.show();
				}
			}
        }
        
    }
}
