/*
 * Runs a foreground service that checks the audio manager every 1500 ms. While music plays it
 * switches the ringer to vibrate, and once music stops it puts back the ringer mode it saved.
 * onStartCommand handles two actions: the start action posts an ongoing notification and starts
 * the polling runnable on the handler; the stop action cancels the runnable, restores the ringer
 * and stops the service. The runnable and restoreLastRingerMode share lastRingerMode, where -1
 * means nothing is saved. onCreate must run first because it fetches the AudioManager that both of
 * them use.
 */
package com.norvelio.stop.disturbation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class ForegroundService extends Service {

    private static final String TAG = ForegroundService.class.getSimpleName();
    private Context mContext;
    /**
     * Ringer mode saved before vibrate is forced; restoreLastRingerMode sets it back to -1 after
     * applying it, so one saved mode is restored at most once.
     */
    private int lastRingerMode = -1;
    private AudioManager manager = null;
    /**
     * Delay in milliseconds between polls; every run of the runnable reschedules itself with it.
     */
    private long timeForRunnable = 1500;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;
        manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            // A START_STICKY restart can deliver a null intent; returning early keeps the service
            // alive without starting or stopping the polling.
            if (intent == null) return Service.START_STICKY;


            if (intent.getAction() == null || intent.getAction().isEmpty())
                return Service.START_STICKY;


            String action = intent.getAction();

            // Actions are matched ignoring case; any other action falls through and only returns
            // START_STICKY.
            if (action.equalsIgnoreCase(Constants.START_FOREGROUND_ACTION)) {

                Intent notificationIntent = new Intent(mContext, MainActivity.class);
                notificationIntent.setAction(Constants.MAIN_ACTION);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Tapping the notification opens MainActivity in a fresh task because of the
                // new-task and clear-task flags.
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                        notificationIntent, 0);

                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.big_icon);
                NotificationManager mNotificationManager = (NotificationManager) this.mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder;
                // From Android O a notification needs a channel, so a channel with the fixed id
                // "ID" is created before the builder uses it; older versions use the builder
                // without a channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel =
                            new NotificationChannel(
                                    "ID", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(mChannel);

                    mBuilder = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
                } else {
                    mBuilder = new NotificationCompat.Builder(getApplicationContext());
                }
                mBuilder.setSmallIcon(R.drawable.dnd_bell)
                                .setColor(ContextCompat.getColor(mContext, R.color.app_color))
                                .setContentTitle(mContext.getString(R.string.app_name))
                                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                                .setTicker("Monitoring your music...")
                                .setContentText("Monitoring your music...")
                                .setContentIntent(pendingIntent)
                                .setOngoing(true);

                startForeground(Constants.NOTIFICATION_ID,
                        mBuilder.getNotification());

                // A delay of 0 runs the first poll as soon as the handler's looper reaches it;
                // after that the runnable keeps itself going.
                handler.postDelayed(runnable, 0);
            } else if (action.equalsIgnoreCase(Constants.STOP_FOREGROUND_ACTION)) {
                try {
                    handler.removeCallbacks(runnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.i(TAG, "Stop Foreground Intent");
                // Restoring before stopping puts back the pre-music ringer mode if the service is
                // stopped while music is still playing.
                restoreLastRingerMode();
                stopForeground(true);
                stopSelf(startId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    public void restoreLastRingerMode() {
            if (lastRingerMode != -1) {
                manager.setRingerMode(lastRingerMode);
                lastRingerMode = -1;
            }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "In onDestroy");
        try {
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created when the service object is constructed, so the handler posts to the thread that
     * builds the service, which is the main thread for an Android service.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {

        @Override
        public void run() {

            try {
                NotificationManager mNotMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The interruption filter can only be read from Android M on; if reading it
                // throws, the stack trace is printed and the ringer check still runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int currentInterruptFilter = mNotMan.getCurrentInterruptionFilter();
                    // Leave the ringer alone while priority-only or alarms-only Do Not Disturb is on
                    if ((currentInterruptFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) || (currentInterruptFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS)) {
                        handler.postDelayed(this, timeForRunnable);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            int currentMode = manager.getRingerMode();

            if (manager.isMusicActive()) {
                // Once vibrate has been forced, later polls skip this branch, so the first saved
                // mode is kept: a ringer that was normal stays saved through the whole song.
                if (currentMode != AudioManager.RINGER_MODE_VIBRATE) {
                    lastRingerMode = manager.getRingerMode();

                    Log.d(TAG, "Music is active");

                    manager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                }
            }
            else {
                // With nothing saved (-1) this branch is harmless, because restoreLastRingerMode skips
                // the restore.
                if (currentMode != lastRingerMode){
                    Log.d(TAG, "Music is not active");

                    restoreLastRingerMode();
                }
            }
            // Every path through run reschedules the next poll; only removeCallbacks, in the stop
            // action or in onDestroy, ends the loop.
            handler.postDelayed(this, timeForRunnable);
        }
    };
}
