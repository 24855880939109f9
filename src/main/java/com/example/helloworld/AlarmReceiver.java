/*
 * Runs a memo alarm when a broadcast arrives: it loops the default alarm tone, vibrates on a
 * repeating pattern, posts notification 1001 with a stop button, and schedules an automatic stop
 * 90 seconds later. The player, the timer task and the playing flag are static, so state survives
 * across the separate receiver instances that handle the start broadcast, the "STOP_ALARM"
 * broadcast from the button, and the delayed task. stopAlarm undoes all of it and is reached from
 * each of these paths.
 */
package com.example.helloworld;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Static so that a broadcast handled by a new receiver instance can still reach and release
     * the player that an earlier instance started.
     */
    private static MediaPlayer mediaPlayer;
    private static Handler stopHandler = new Handler(Looper.getMainLooper());
    private static Runnable stopRunnable;

    // 静态变量，用于跟踪闹钟是否正在播放
    private static boolean isPlaying = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 检查是否是停止闹钟的操作
        if (intent != null && "STOP_ALARM".equals(intent.getAction())) {
            // The stop button's PendingIntent targets this same receiver with this action, so the
            // stop path must return here before any alarm setup runs.
            stopAlarm(context);
            return;
        }

        // 如果已经在播放闹钟，先停止
        if (isPlaying) {
            // Stopping first releases the old player and removes the old 90 s task. A second alarm
            // then leaves no orphaned looping player, and the first alarm's timer cannot cut the
            // new alarm short.
            stopAlarm(context);
        }

        // 获取传递的备忘录信息
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        if (title == null) title = "📅 备忘录提醒";
        if (content == null) content = "您有一条备忘";

        // 1. 播放默认闹钟声音
        try {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (ringtoneUri == null) {
                // If neither tone can be prepared, create() returns null and the null check below
                // skips playback, so the alarm goes on with only vibration and the notification.
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            mediaPlayer = MediaPlayer.create(context, ringtoneUri);
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true); // 循环播放
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when create() returns null and no sound plays, because vibration and the
        // notification still start and the 90 s stop must end them.
        isPlaying = true;

        // 2. 循环振动
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // On both branches repeat index 0 loops the whole array, so the closing 1000 ms and
            // the next cycle's opening 1000 ms run back to back. The result is 1 s on, 0.5 s off,
            // then 2 s on and 0.5 s off repeatedly, until vibrator.cancel() in stopAlarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 振动模式：振动1秒，暂停0.5秒，循环重复
                long[] pattern = {0, 1000, 500, 1000}; // 初始延迟0，振动1秒，暂停0.5秒，振动1秒
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0)); // 0表示从头开始重复
            } else {
                // 兼容旧版本的振动模式
                long[] pattern = {0, 1000, 500, 1000}; // 初始延迟0，振动1秒，暂停0.5秒，振动1秒
                vibrator.vibrate(pattern, 0); // 0表示从头开始重复
            }
        }

        // 3. 准备通知栏通知
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "memo_channel";

        // 创建通知渠道 (Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "备忘录提醒",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setSound(null, null); // 不使用通知自带声音，我们自己播放
            channel.enableVibration(false); // 不使用通知自带振动，我们自己控制
            notificationManager.createNotificationChannel(channel);
        }

        // 点击通知打开主界面
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 创建停止闹钟的广播意图
        Intent stopIntent = new Intent(context, AlarmReceiver.class);
        // onReceive checks only this action string to tell a stop request from a new alarm, so the
        // two literals must match.
        stopIntent.setAction("STOP_ALARM");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                context,
                1, // 不同的requestCode
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 构建通知，添加停止按钮
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .addAction(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "停止闹钟",
                        stopPendingIntent
                )
                .build();

        // 4. 显示通知
        notificationManager.notify(1001, notification);

        // 5. 定义1分30秒后自动停止闹钟的任务
        stopRunnable = () -> {
            if (isPlaying) {
                // The isPlaying guard makes a task that still fires after a manual stop do
                // nothing.
                stopAlarm(context);
                // 同时取消通知
                notificationManager.cancel(1001);
            }
        };

        // 6. 延迟1分30秒执行停止任务
        stopHandler.postDelayed(stopRunnable, 90 * 1000); // 1分30秒 = 90秒
    }

    // 停止闹钟的方法
    public static void stopAlarm(Context context) {
        // 停止播放并释放资源
        if (mediaPlayer != null) {
            try {
                // Only a started player is stopped, but release() runs in every case so the
                // player's resources are freed even if start() never ran.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when stop or release throws, so the next alarm always creates a fresh
            // player instead of touching a released one.
            mediaPlayer = null;
        }
        isPlaying = false;

        // 停止振动
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }

        // 移除延迟停止任务
        if (stopRunnable != null) {
            // Removing the task matters when the stop comes from the button or a new alarm,
            // because otherwise the old 90 s timer could later end an alarm it did not start.
            stopHandler.removeCallbacks(stopRunnable);
            stopRunnable = null;
        }

        // 取消通知
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id 1001 as notify in onReceive; changing one id without the other would
        // leave the notification showing after the alarm ends.
        notificationManager.cancel(1001);
    }
}
