package com.brasavex.app.platform

import android.app.ActivityManager
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import com.brasavex.app.BuildConfig
import com.brasavex.app.net.SkAndroid

/** 机型档位：Lite = 系统标记的低内存机，动效与解码尺寸降级。 */
enum class DeviceTier { Full, Lite }

private val tier: DeviceTier by lazy {
    val am = runCatching { SkAndroid.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager }.getOrNull()
    if (am?.isLowRamDevice == true) DeviceTier.Lite else DeviceTier.Full
}

fun deviceTier(): DeviceTier = tier

/** 版本行，如 "0.3.2 (121)"。 */
fun appVersionLine(): String = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

/** 当前线程名（日志用）。 */
fun threadTag(): String = Thread.currentThread().name

/** 构建配置里的默认 ASR key（BuildConfig.ASR_KEY；未配置时为空）。 */
fun asrKeyDefault(): String = BuildConfig.ASR_KEY

private val codePaint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE } }

/** 等宽字体下一行代码的原生测量宽度（与 [fontSize] 同单位）；测量失败返回 NaN。 */
fun nativeCodeLineWidth(line: String, fontSize: Float): Float = runCatching {
    synchronized(codePaint) {
        codePaint.textSize = fontSize
        codePaint.measureText(line)
    }
}.getOrDefault(Float.NaN)
