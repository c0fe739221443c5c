/*
 * Turns a task state into one system notification, posted on the UI thread of the activity last
 * given to attach. update skips a state whose signature matches the previous one. It then ensures
 * the channels exist, picks a channel and ID from the phase, cancels the other two IDs so that at
 * most one of the three shows, and posts. A null state clears all three. The weak activity
 * reference and the last signature are shared by every call, so attach must run before anything is
 * shown.
 */
package com.brasavex.app.platform

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import java.lang.ref.WeakReference

/** 任务状态 → 安卓系统通知（在主线程发出）。 */
object NotifyHost {
    /**
     * Three channels: Done and Failed share CH_DONE, so the phase decides which of the three is
     * used.
     */
    private const val CH_RUNNING = "task-running"
    private const val CH_WAITING = "task-waiting"
    private const val CH_DONE = "task-done"
    /**
     * One notification ID per channel; posting under one ID cancels the other two.
     */
    private const val ID_RUNNING = 0x5101
    private const val ID_WAITING = 0x5102
    private const val ID_DONE = 0x5103
    /**
     * Request code for the permission dialog; the result goes to the attached activity's own
     * permission callback.
     */
    private const val REQ_NOTIFICATIONS = 0x5110

    /**
     * Weak so that this singleton does not keep a finished activity alive; it stays null until
     * attach is called.
     */
    private var actRef: WeakReference<Activity>? = null
    /**
     * Signature of the last state seen; null stands for "no state", so repeated null states are
     * skipped too.
     */
    private var lastSig: String? = null

    fun attach(activity: Activity?) { actRef = activity?.let { WeakReference(it) } }

    fun update(state: TaskNotifyState?) {
        val a = actRef?.get()
        // Example: two Running states with the same session, title and detail give equal
        // signatures, and the second returns here.
        val sig = state?.let { "${it.phase}|${it.sessionId}|${it.title}|${it.detail}" }
        if (sig == lastSig) return
        // The signature is recorded before the activity and permission checks, so the same state
        // sent again later is still skipped even if it was never posted.
        lastSig = sig
        if (a == null) return
        val nm = a.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // runOnUiThread runs the block at once when already on the UI thread; otherwise it posts
        // it.
        a.runOnUiThread {
            try {
                if (state == null) { cancelAll(nm); return@runOnUiThread }
                // Creating a channel whose ID already exists is accepted by the system, so this
                // runs on every post.
                ensureChannels(nm)
                val (channel, id) = when (state.phase) {
                    TaskPhase.Running -> CH_RUNNING to ID_RUNNING
                    TaskPhase.Waiting -> CH_WAITING to ID_WAITING
                    TaskPhase.Done, TaskPhase.Failed -> CH_DONE to ID_DONE
                }
                // When permission is denied, nothing is cancelled, so an earlier notification
                // under another ID stays shown.
                if (!allowed(a)) {
                    Log.i("SK-Notify", "skip post (permission denied) phase=${state.phase}")
                    return@runOnUiThread
                }
                listOf(ID_RUNNING, ID_WAITING, ID_DONE).filter { it != id }.forEach { nm.cancel(it) }
                nm.notify(id, build(a, state, channel))
                Log.i("SK-Notify", "post id=$id phase=${state.phase} title=${state.title}")
            } catch (t: Throwable) {
                // Any platform error is only logged, so a failed post never reaches the caller.
                Log.w("SK-Notify", "post failed: ${t.javaClass.simpleName} ${t.message}")
            }
        }
    }

    /** 没授权就弹系统权限框（已授权则不做任何事）。 */
    fun requestPermission() {
        val a = actRef?.get() ?: return
        // Below API 33 posting needs no runtime grant, so no dialog is shown.
        if (Build.VERSION.SDK_INT >= 33 && !allowed(a)) {
            a.runOnUiThread {
                runCatching {
                    a.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
                    Log.i("SK-Notify", "request POST_NOTIFICATIONS")
                }
            }
        }
    }

    private fun allowed(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun cancelAll(nm: NotificationManager) { listOf(ID_RUNNING, ID_WAITING, ID_DONE).forEach { nm.cancel(it) } }

    private fun ensureChannels(nm: NotificationManager) {
        // Channels only exist from Android O on; older builders use setPriority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        nm.createNotificationChannel(NotificationChannel(CH_RUNNING, "任务进行中", NotificationManager.IMPORTANCE_LOW)
            .apply { description = "有回合正在生成或跑工具（静默常驻）"; setShowBadge(false) })
        nm.createNotificationChannel(NotificationChannel(CH_WAITING, "等待你回答", NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = "模型问了问题，在等你作答" })
        nm.createNotificationChannel(NotificationChannel(CH_DONE, "任务完成", NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = "回合已完成或失败" })
    }

    private fun build(ctx: Context, s: TaskNotifyState, channel: String): Notification {
        val (title, text) = when (s.phase) {
            TaskPhase.Running -> "任务正在进行" to textOf(s)
            TaskPhase.Waiting -> "等待你回答" to textOf(s)
            TaskPhase.Done -> "任务已完成" to textOf(s)
            TaskPhase.Failed -> "任务失败" to textOf(s)
        }
        // Before O, priority follows the channel importances: low for Running, default for the
        // rest.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, channel)
        else @Suppress("DEPRECATION") Notification.Builder(ctx).setPriority(
            if (s.phase == TaskPhase.Running) Notification.PRIORITY_LOW else Notification.PRIORITY_DEFAULT
        )
        b.setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent(ctx, s.sessionId))
            .setAutoCancel(s.phase == TaskPhase.Done || s.phase == TaskPhase.Failed)
            .setOngoing(s.phase == TaskPhase.Running)
            .setOnlyAlertOnce(s.phase == TaskPhase.Running)
            .setShowWhen(s.phase != TaskPhase.Running)
        return b.build()
    }

    /** 点通知 → 回到本应用并深链到该会话。 */
    private fun contentIntent(ctx: Context, sessionId: String): PendingIntent {
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent().setClassName(ctx.packageName, "com.brasavex.app.MainActivity")
        launch.action = Intent.ACTION_VIEW
        launch.data = Uri.parse("brasavex://session/$sessionId")
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code comes from the session ID, and the URI differs per session, so each
        // session has its own PendingIntent. FLAG_UPDATE_CURRENT refreshes a matching one in
        // place.
        return PendingIntent.getActivity(ctx, sessionId.hashCode(), launch, flags)
    }

    /**
     * Example: title "Build" with blank detail gives "Build"; with detail "step 2" it gives "Build
     * · step 2".
     */
    private fun textOf(s: TaskNotifyState) = if (s.detail.isBlank()) s.title else "${s.title} · ${s.detail}"
}
