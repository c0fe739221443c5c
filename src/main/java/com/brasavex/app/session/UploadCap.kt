package com.brasavex.app.session

import com.brasavex.app.i18n.AppLang
import com.brasavex.app.i18n.Tr
import com.brasavex.app.model.FileTypes
import com.brasavex.app.platform.PickedFile

/**
 * Maximum number of pending images.
 */
const val MAX_PENDING_IMAGES = 20

/** Whether this picked file is an image, judged by FileTypes from name and mime. */
fun isImagePick(f: PickedFile): Boolean = FileTypes.of(f.name, f.mime).isImage

/** Pending image count = uploaded image attachments + uploading image attachments.
 *  In-flight names already among the uploaded ones are not counted twice. */
fun countPendingImages(attachments: List<String>, inFlight: List<String>): Int {
    val doneImages = attachments.filter { FileTypes.of(it).isImage }
    val doneNames = doneImages.toHashSet()
    // Only in-flight names already uploaded are skipped. Repeats within attachments are each
    // counted. For example, attachments [a.png, b.png] with inFlight [b.png, c.png] gives 2 + 1 =
    // 3.
    val uploading = inFlight.count { FileTypes.of(it).isImage && it !in doneNames }
    return doneImages.size + uploading
}

/**
 * Message for an image count beyond the cap; empty when within range.
 */
fun imageCapMessage(currentImages: Int, cap: Int = MAX_PENDING_IMAGES, lang: AppLang = AppLang.Chinese): String {
    // Exactly at the cap is allowed. For example, 23 images with cap 20 passes "23", "20" and the
    // excess "3".
    return if (currentImages <= cap) ""
    else Tr.f("composer.errorImageCap", lang, currentImages.toString(), cap.toString(), (currentImages - cap).toString())
}
