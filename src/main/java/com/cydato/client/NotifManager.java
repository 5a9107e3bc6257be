package com.cydato.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class NotifManager extends FirebaseMessagingService {
    public static final int NOTIFICATION_ID = 1;

    private static NotificationManager mNotificationManager;
    private static Context ctx = null;
    private static String token=null;

    private static String SENDER_ID = "YOUR_FCM_SENDER_ID";


    /**
     * Runs at most one hub registration per day, keyed on the stored date string. The stored date
     * changes only after a successful registration, so a failed attempt is retried on the next
     * call. The application context is kept in ctx for the background task.
     */
    public static void register(Context context) {
        try {
            ctx = context.getApplicationContext();

            // Register for push notifications
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            int year = calendar.get(java.util.Calendar.YEAR);
            int month = calendar.get(java.util.Calendar.MONTH);
            int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);

            // Calendar.MONTH is zero-based, so January contributes "0". Parts are joined with "-"
            // so that no two dates give the same string, and the same scheme is written back by
            // registerWithNotificationHubs, so both must change together.
            String currentDate = Integer.toString(year) + "-" + Integer.toString(month) + "-" + Integer.toString(day);
            String lastRegDate = Config.getRegTime(ctx);
            // Make sure that registration is done on a daily bases
            if (!currentDate.equals(lastRegDate)) {
                // Any exception here, including from reading the stored date, is swallowed, and
                // the registration is skipped for this call.
                registerWithNotificationHubs();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the token on the calling thread and stores it in the static field the background task
     * reads. That field is shared with any other call that writes it.
     */
    public static void unregister(final Context context){
        try {
            Log.d("Watchete", "Unregistering from Notification hub");
            ctx = context.getApplicationContext();
            token = Config.getmToken(context);

            new AsyncTask() {

                @Override
                protected Object doInBackground(Object... params) {
                    try {

                        String mRegId = Config.getmRegId(ctx);
                        Log.d("Watchete", "User registration ID to unregister from NH: " + mRegId);
                        ConnectionAdapter.unregisterForPushNotifications(token, mRegId, ctx);
                    }catch (Exception ignored){}
                    // Clear the stored registration ID
                    Config.setmRegId("", ctx);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception ignored){}
    }

    /**
     * Needs ctx to be set by register first. All failures are swallowed, and then neither the
     * registration ID nor the date is saved.
     */
    private static void registerWithNotificationHubs() {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                    try {
                        Log.d("Watchete", "Starting registration");
                        // Get the user ID, fetching it from the server if not stored yet
                        String mUserId = Config.getmUserId(ctx);
                        Log.d("Watchete", "Got UserID from config:" + mUserId);

                        String mRegId = Config.getmRegId(ctx);

                        // A missing user ID is fetched once from the server. If that also yields
                        // nothing, the rest is skipped and no registration happens.
                        if (mUserId == null) {
                            Log.d("Watchete", "User ID is null, requesting it from Connection adapter");
                            UserInfo u = ConnectionAdapter.get_user_info(ctx);
                            if (u != null) {
                                Config.setmUserId(u.id, ctx);
                                mUserId = u.id;
                            }
                            Log.d("Watchete", "UserId retrieved and saved" + mUserId);
                        }

                        if (mUserId != null) {
                            // Starts empty so the loop below can tell that the completion listener
                            // has not stored a token yet.
                            final AtomicReference<String> registrationKey = new AtomicReference<>("");
                            Log.d("Watchete", "Getting token from FCM");
                            // A failed request stores null: isEmpty below then throws, and the catch
                            // skips this registration.
                            FirebaseMessaging.getInstance().getToken()
                                    .addOnCompleteListener(task -> {
                                                registrationKey.set(task.isSuccessful() ? task.getResult() : null);
                                                 });
                            // Wait until the FCM token has arrived
                            while(registrationKey.get().isEmpty())
                            {
                                Thread.sleep(100);
                            }
                           Log.d("Watchete", "Retrieved registration ID from FCM");

                            String regID;
                            Log.d("Watchete", "Registering to hub");
                            // The previously stored registration ID is passed along with the new
                            // FCM token. An empty result means registration did not succeed.
                            regID = ConnectionAdapter.registerForPushNotifications(registrationKey.get(), mRegId, ctx);
                            if (!regID.equals("")) {
                                Log.d("Watchete", "Registered to hub");

                                // Save the date of the latest push notification registration
                                java.util.Calendar calendar = java.util.Calendar.getInstance();
                                int year = calendar.get(java.util.Calendar.YEAR);
                                int month = calendar.get(java.util.Calendar.MONTH);
                                int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);

                                // Store the registration ID and date after successful registration
                                Config.setmRegId(regID, ctx);
                                Config.setRegTime(Integer.toString(year) + "-" + Integer.toString(month) + "-" + Integer.toString(day), ctx);
                            }
                        }
                    }catch (Exception ignored){}

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Incoming messages should be handled here
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only data payloads are handled. A missing key reaches sendNotification as null.
        if(message.getData().size() > 0) {
            final Map<String, String> messageData = message.getData();

            sendNotification(messageData.get("taskId"), messageData.get("taskName"), messageData.get("message"));
        }
    }

    // This method for raising a notification
    private void sendNotification(String taskId, String taskName, String msg) {
        // The service itself is the context, so a fresh process posts the notification too.
        Context ctx = this;
        try {
            mNotificationManager = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // Create an intent that will be executed when the user taps the notification
            Intent notification = new Intent(ctx, LoginActivity.class);
            // The task ID travels in the extras, so tapping the notification opens LoginActivity
            // with it.
            notification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("taskId", taskId);
            notification.putExtras(bundle);

            // An explicit mutability flag is required for PendingIntents on newer Android
            // versions.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    ctx, (int) System.currentTimeMillis(), notification, PendingIntent.FLAG_IMMUTABLE);

            String ChannelId = "cydato";// The id of the channel.
            CharSequence name = "Cydato";// The user-visible name of the channel.

            // On Android O and later a notification is not shown without a channel. Creating a
            // channel that already exists with the same ID does not replace it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel = new NotificationChannel(ChannelId, name, importance);

                mNotificationManager.createNotificationChannel(mChannel);
            }

            // An empty or missing task name falls back to "Cydato" as the title.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, ChannelId)
                            .setColor(ctx.getResources().getColor(R.color.cydato))
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(taskName == null || taskName.equals("")?"Cydato":taskName)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setTicker(msg)
                            .setContentText(msg)
                            .setAutoCancel(true);


            mBuilder.setContentIntent(contentIntent);
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // The ID is taken from the clock in milliseconds, so notifications posted at different
            // times do not replace one another.
            mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());

        }catch (Exception ignored){}
    }
}
