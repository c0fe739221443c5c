/*
 * Keeps a microphone-type foreground service running for the length of a recording, with an
 * ongoing notification that shows elapsed time and a Stop action. The companion's start and stop
 * are the entry points. onStartCommand either records the start time, goes foreground and begins a
 * one-second ticker that rebuilds and reposts the notification, or, for the Stop action, only
 * broadcasts ACTION_STOP inside the package. The ticker runs on the main looper and is removed in
 * onDestroy.
 */
package com.brasavex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.brasavex.app.voice.RecordingSession

/**
 * 录音前台服务：录音期间起一个麦克风类型的前台服务，
 * 通知区常驻"已录时长 + 停止"按钮。
 */
class MicSessionService : Service() {

    companion object {
        /**
         * One id is used for the notification, and it also serves as the request code of the two
         * PendingIntents (the second one adds 1).
         */
        private const val ID_RECORDING = 0x5201
        private const val CH_RECORDING = "voice-recording"
        /**
         * ACTION_STOP is both the action on the notification's service intent and the action of
         * the package-local broadcast that intent triggers.
         */
        const val ACTION_STOP = "com.brasavex.app.action.STOP_RECORDING"
        private const val EXTRA_STARTED_AT = "startedAt"

        /** 录音开始调：起前台服务 + 通知开计时。 */
        fun start(context: Context, startedAtMs: Long) {
            // startedAtMs travels as an extra, and onStartCommand treats a missing or non-positive
            // value as the current time.
            val i = Intent(context, MicSessionService::class.java).putExtra(EXTRA_STARTED_AT, startedAtMs)
            try {
                // From Android O, a service started with startForegroundService must call
                // startForeground soon after, which goForeground does. Start failures here are
                // only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
                else context.startService(i)
            } catch (t: Throwable) {
                Log.w("SK-Mic", "startForegroundService 失败: ${t.javaClass.simpleName} ${t.message}")
            }
        }

        /** 录音结束/丢弃调：停服务撤通知。 */
        fun stop(context: Context) {
            try {
                // Stopping the service runs onDestroy, and the foreground notification goes away
                // with the service.
                context.stopService(Intent(context, MicSessionService::class.java))
            } catch (t: Throwable) {
                Log.w("SK-Mic", "stopService 失败: ${t.javaClass.simpleName}")
            }
        }
    }

    /**
     * Epoch milliseconds that the elapsed clock counts from.
     */
    private var startedAt = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Publishes, then reschedules itself a second later, so the clock in the notification updates
     * once per second until removed.
     */
    private val ticker = object : Runnable {
        override fun run() {
            publish(); handler.postDelayed(this, 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 通知"停止"按钮 → 转发一条本包广播
        if (intent?.action == ACTION_STOP) {
            Log.i("SK-Mic", "通知里点了停止")
            // setPackage keeps the broadcast inside this app.
            sendBroadcast(Intent(ACTION_STOP).setPackage(packageName))
            // 不动前台/计时
            return START_NOT_STICKY
        }
        // For example, an extra of 0 or no extra at all fails takeIf, so timing starts at
        // System.currentTimeMillis().
        startedAt = intent?.getLongExtra(EXTRA_STARTED_AT, 0L)?.takeIf { it > 0 }
            ?: System.currentTimeMillis()
        goForeground()
        // Removing first means a repeated start restarts the ticker instead of running two in
        // parallel.
        handler.removeCallbacks(ticker); handler.post(ticker)
        Log.i("SK-Mic", "录音前台服务已起 startedAt=$startedAt")
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stops the once-per-second reposting, so no update is posted after the service is gone.
        handler.removeCallbacks(ticker)
        Log.i("SK-Mic", "录音前台服务已停")
        super.onDestroy()
    }

    // ── 通知 ──
    private fun goForeground() {
        val n = build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q, the microphone foreground type is passed explicitly. Any failure to go
                // foreground is only logged.
                startForeground(ID_RECORDING, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(ID_RECORDING, n)
            }
        } catch (t: Throwable) {
            Log.w("SK-Mic", "startForeground 失败: ${t.javaClass.simpleName} ${t.message}")
        }
    }

    private fun publish() {
        // Posting under the same id replaces the existing notification instead of adding another.
        val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
        try { nm.notify(ID_RECORDING, build()) } catch (t: Throwable) {
            Log.w("SK-Mic", "notify 失败: ${t.javaClass.simpleName}")
        }
    }

    private fun build(): Notification {
        // Elapsed time is recomputed from startedAt on every build, so a late tick does not make
        // the clock drift.
        val clock = RecordingSession.clock(System.currentTimeMillis() - startedAt)
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, the channel must exist before a notification can be posted to it;
            // creating an existing channel again does not duplicate it.
            ensureChannel()
            Notification.Builder(this, CH_RECORDING)
        } else {
            // Before O there are no channels, so low priority is set on the builder instead.
            Notification.Builder(this).setPriority(Notification.PRIORITY_LOW)
        }
        return b
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("正在录音 · $clock")
            .setContentText("息屏或切到别的 App 也会继续录 · 文字结束后进输入框")
            .setStyle(Notification.BigTextStyle().bigText("正在录音 · $clock\n息屏或切到别的 App 也会继续录；结束后文字进输入框，不会自动发送。"))
            .setContentIntent(openApp())
            .addAction(0, "停止", stopIntent())
            .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
            .build()
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val ch = NotificationChannel(CH_RECORDING, "录音进行中",
            NotificationManager.IMPORTANCE_LOW).apply {
            description = "会议/长录音期间常驻；显示已录时长并可一键停止"
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)
    }

    private fun openApp(): PendingIntent {
        // If the package has no launch intent, MainActivity is targeted by class name.
        val i = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent().setClassName(packageName, "com.brasavex.app.MainActivity")
        // NEW_TASK with SINGLE_TOP lets a tap bring the app forward instead of stacking a
        // duplicate top activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android, and UPDATE_CURRENT
        // refreshes an existing matching PendingIntent.
        return PendingIntent.getActivity(this, ID_RECORDING, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun stopIntent(): PendingIntent {
        val i = Intent(this, MicSessionService::class.java).setAction(ACTION_STOP)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Request code ID_RECORDING + 1 keeps this PendingIntent distinct from the one openApp
            // builds. On O and later it starts the service in the foreground, and onStartCommand
            // then handles ACTION_STOP.
            PendingIntent.getForegroundService(this, ID_RECORDING + 1, i, flags)
        else PendingIntent.getService(this, ID_RECORDING + 1, i, flags)
    }
}
