/*
 * Posts the step alarm as a notification on a vibrating high-importance channel, optionally with a
 * full-screen intent that opens AlarmActivity with the step's id, title, body and language.
 * showAlarmNotification refreshes the channel before each post. Posting and cancelling share one
 * tag and id, so a new alarm replaces the one already shown and cancelAlarmNotification removes
 * it.
 */
package app.alarm.step;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import channel.ChannelFactory;
import com.prilenix.app.alarm.AlarmActivity;

import java.util.Locale;

public abstract class AlarmNotifier {
  static int getNotificationIcon(Context context) {
		// getIdentifier returns 0 when no drawable of that name exists, and then the application's
		// own icon is used instead.
		int resource = context.getResources().getIdentifier("ic_stat_prilenix", "drawable", context.getPackageName());
		return resource != 0 ? resource : context.getApplicationInfo().icon;
  }

  public static boolean canUseFullScreenIntent(Context context) {
    // Before Android 14 a full-screen intent needs no runtime grant, so the check passes; a
    // missing NotificationManager counts as not allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    return notificationManager != null && notificationManager.canUseFullScreenIntent();
  }

  public static void cancelAlarmNotification(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Tag and id must match the pair used in notify below, or the posted alarm is not removed.
    if (notificationManager != null) notificationManager.cancel("prilenix-alarm", 4242);
  }

  public static void createAlarmChannel(Context context, String locale) {
		// Channels exist only from Android O; on older devices priority and vibration are set on
		// the builder instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channel name and description follow the given language, else the device language.
		if (manager == null) return;
    String languageTag = Locale.getDefault().toLanguageTag();
		ChannelSetup.ensureChannels();
		NotificationChannel channel = ChannelFactory.create(
      "prilenix_step_alarm",
      LocalizedStrings.localizedString(
        locale,
        languageTag,
        3
      ),
      NotificationManager.IMPORTANCE_HIGH
    );
		channel.setDescription(
      LocalizedStrings.localizedString(
        locale,
        languageTag,
        4
      )
    );
		channel.setSound(null, null);
		channel.enableVibration(true);
		// Values are in milliseconds, starting with a 0 ms delay and then alternating on and off:
		// buzz 250, pause 120, buzz 250, pause 120, buzz 400, 1140 ms in all.
		channel.setVibrationPattern(new long[] { 0, 250, 120, 250, 120, 400 });
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		channel.setBypassDnd(false);
		// Creating a channel whose id already exists updates only its name and description, so
		// sound, vibration and the other settings above take effect only on first creation.
		manager.createNotificationChannel(channel);
	}

	public static void showFullScreenAlarm(Context context, String stepId, String title, String body, String lang) {
		showAlarmNotification(context, stepId, title, body, lang, true);
	}

  public static void showAlarmNotification(Context context, String stepId, String title, String body, String lang, boolean fullScreen) {
			Context appContext = context.getApplicationContext();
      createAlarmChannel(appContext, lang);
			NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager == null) return;
			Intent intent = new Intent(appContext, AlarmActivity.class)
				.putExtra("stepId", stepId)
				.putExtra("title", title)
				.putExtra("body", body)
				.putExtra("lang", lang == null ? "" : lang)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 4242 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites
			// its extras, so an older notification opens the latest step; the same intent is both
			// the tap target and the full-screen target.
			PendingIntent pending = PendingIntent.getActivity(appContext, 4242, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			@SuppressWarnings("deprecation")
			Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? NotificationBuilders.createBuilder(appContext, "prilenix_step_alarm")
				: new Notification.Builder(appContext);
        builder
        .setSmallIcon(getNotificationIcon(appContext))
        .setContentTitle(title)
        .setContentText(body)
        .setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setAutoCancel(true)
         .setContentIntent(pending);
         if (fullScreen) builder.setFullScreenIntent(pending, true);
      Bitmap picture = StepStore.loadPicture(appContext, stepId);
      if (picture != null) builder.setLargeIcon(picture);
      // Pre-O notifications have no channel, so the channel's priority and vibration pattern are
      // copied onto the builder here.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        builder.setPriority(Notification.PRIORITY_MAX)
        .setVibrate(new long[] { 0, 250, 120, 250, 120, 400 });
      }
			try {
        manager.notify("prilenix-alarm", 4242, builder.build());
      } catch (SecurityException e) {}
		}
}
