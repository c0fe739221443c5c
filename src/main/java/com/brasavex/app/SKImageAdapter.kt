/*
 * Turns Kuikly image requests into Android drawables. fetchDrawable picks one decoder by the
 * source's form; every decoder reports failure as null, which fetchDrawable swaps for a shared
 * transparent placeholder, so the callback never gets null. Base64 and file sources use a two-pass
 * decode capped by MAX_DIM.
 */
package com.brasavex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import android.util.Log
import com.brasavex.app.platform.DeviceTier
import com.brasavex.app.platform.deviceTier
import com.tencent.kuikly.core.render.android.KuiklyRenderViewContext
import com.tencent.kuikly.core.render.android.adapter.HRImageLoadOption
import com.tencent.kuikly.core.render.android.adapter.IKRImageAdapter
import java.net.URLDecoder

/**
 * 图片适配：drawable / base64 / assets / file 四个分支；
 * base64 与 file 先取 bounds 再按 [DeviceTier] 决定的最大边长降采样解码。
 * 解码失败时回调透明占位图。
 */
class SKImageAdapter(private val context: Context) : IKRImageAdapter {

    /**
     * Read anew on every access: 2048 px for the Full tier, 1280 px otherwise, as the longest
     * allowed side.
     */
    private companion object {
        /** 按设备档位分级的最大像素边长。 */
        val MAX_DIM: Int
            get() = if (deviceTier() == DeviceTier.Full) 2048 else 1280
    }

    /**
     * Built on the first fallback, then shared by all failed requests.
     */
    private val empty: Drawable by lazy {
        // 1x1 透明占位图。
        BitmapDrawable(context.resources, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.TRANSPARENT)
        })
    }

    override fun fetchDrawable(imageLoadOption: HRImageLoadOption, callback: (Drawable?) -> Unit) {
        val src = imageLoadOption.src
        val drawable = when {
            // drawable://资源名?tint=HEXRGB：应用内资源，支持 tint 着色。
            src.startsWith("drawable://") -> decodeDrawable(src)
            imageLoadOption.isBase64 -> decodeBase64(src)
            imageLoadOption.isAssets -> decodeAssets(imageLoadOption)
            imageLoadOption.isFile -> decodeFile(src)
            else -> null
        }
        callback(drawable ?: empty)
    }

    private fun decodeDrawable(src: String): Drawable? = try {
        val body = src.removePrefix("drawable://")
        val name = body.substringBefore('?')
        // All text after tint= counts, so tint=ff0000&x=1 passes and is cut to ff0000; shorter
        // values mean no tint.
        val tint = body.substringAfter("tint=", "").takeIf { it.length >= 6 }
        var id = context.resources.getIdentifier(name, "drawable", context.packageName)
        // 找不到时再尝试带 "ic_" 前缀的资源名
        if (id == 0 && !name.startsWith("ic_")) {
            // Example: star is missing, so ic_star is tried.
            id = context.resources.getIdentifier("ic_$name", "drawable", context.packageName)
        }
        if (id == 0) {
            Log.w("SK-Image", "drawable not found: $name")
            null
        } else {
            // Bad hex makes parseColor throw inside runCatching, leaving the drawable untinted but
            // still returned.
            context.getDrawable(id)?.also { d -> tint?.let {
                runCatching { d.setTint(Color.parseColor("#${it.take(6)}")) }
            } }
        }
    } catch (e: Throwable) {
        Log.e("SK-Image", "decodeDrawable failed: ${e.javaClass.simpleName}")
        null
    }

    // 按 drawable 的内在尺寸返回宽高。
    override fun getDrawableWidth(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float =
        drawable.intrinsicWidth.toFloat()

    override fun getDrawableHeight(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float =
        drawable.intrinsicHeight.toFloat()

    private fun decodeBase64(src: String): Drawable? {
        // For data:image/png;base64,AAAA only the text after the first comma is decoded; malformed
        // base64 throws into the catch.
        val data = if (src.startsWith("data:image")) src.substringAfter(',') else src
        return try {
            val bytes = Base64.decode(data, Base64.DEFAULT)
            decodeSampledBytes(bytes)?.let { BitmapDrawable(context.resources, it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun decodeAssets(option: HRImageLoadOption): Drawable? {
        return try {
            // Assets are decoded at full size, without MAX_DIM sampling.
            context.assets.open(option.src.substring("assets://".length)).use {
                decode(it.readBytes())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * file:// 降采样解码：先 bounds 求 inSampleSize 再真解码。
     *
     * URL 解码失败时沿用原路径；整个过程的任何 Throwable（含 OOM）都返回 null。
     */
    private fun decodeFile(src: String): Drawable? = runCatching {
        val path = src.removePrefix("file://").let {
            runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it)
        }
        decodeSampledFile(path)?.let { BitmapDrawable(context.resources, it) }
    }.getOrNull()

    private fun decodeSampledFile(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // A non-image or missing file leaves the sizes at -1, so nothing is decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halves until the longer side fits: a 4000 px side gives sample 4 under 1280 (4000, 2000,
        // 1000) but 2 under 2048.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_DIM) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /**
     * Same sizing as the file path, for in-memory bytes.
     */
    private fun decodeSampledBytes(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_DIM) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /**
     * One full-size decode; null if the bytes are no image.
     */
    private fun decode(bytes: ByteArray): Drawable? =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { BitmapDrawable(context.resources, it) }
}
