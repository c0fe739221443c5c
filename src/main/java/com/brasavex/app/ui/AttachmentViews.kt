/*
 * Builds Kuikly view-builder lambdas for attachments, both the attachments shown under a sent
 * message and the composer row of pending uploads. Each builder is an extension on MainPage that
 * returns a `ViewContainer` extension; nothing is laid out until the caller invokes that lambda
 * inside a parent view, which is why calls end in `()`. Message attachments split into one row of
 * image thumbnails plus full-width file cards, and taps go through openAttachment, which prefers a
 * local file or cached thumbnail before asking the current session. The pending row reads MainPage
 * state (uploadingNames, failedUploadNames, attachObs, attachExpanded, uploadQueue) inside
 * `vif`/`vforIndex` lambdas, so the counts are re-read each time the directives evaluate them.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.Attachment
import com.brasavex.app.model.FileType
import com.brasavex.app.model.FileTypes
import com.brasavex.app.session.AttachSummary
import com.brasavex.app.session.UploadPhase
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.layout.FlexWrap
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Attachment renderers shared by the message bubbles and the composer's
 * pending-attachment row.
 */

// Pending-attachment square in the composer row.
internal const val ATT_PENDING_THUMB = 56f

// Image thumbnail height.
internal const val ATT_THUMB_H = 104f

// Default type tile size (file cards).
internal const val ATT_TILE = 32f

/** Soft tinted background (≈12% alpha) + saturated foreground colour. */
internal fun tileBg(type: FileType): Color = Color(FileTypes.colorOf(type) or 0x1F000000L)
/**
 * ORing in 0xFF000000 forces the alpha byte fully opaque. tileBg ORs in 0x1F instead, which is
 * 31/255 ≈ 12%. Both keep the RGB from FileTypes.colorOf unchanged.
 */
internal fun tileFg(type: FileType): Color = Color(FileTypes.colorOf(type) or 0xFF000000L)

/** Squircle type tile (icon only); the icon size steps with `size`. */
internal fun MainPage.ftypeTile(type: FileType, size: Float = ATT_TILE): ViewContainer<*, *>.() -> Unit {
    // Corner radius scales with the tile, so the default 32 gives 8.96 and a 24 tile gives 6.72.
    val r = size * 0.28f
    // Icon size steps down by threshold. Sizes of 40 or more get 22, 28 to 39 get 18, and anything
    // smaller gets 13. So the default 32 gives 18 and the composer's 24 gives 13.
    val ic = if (size >= 40f) 22f else if (size >= 28f) 18f else 13f
    return {
        View {
            attr {
                width(size); height(size); borderRadius(r)
                backgroundColor(tileBg(type))
                justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
            }
            icon(type.icon, tileFg(type), ic)
        }
    }
}

/** Attachments of a message: images as one row of thumbnails (fewer than 3
 *  images → 2 cols, else 3), files as full-width cards below. Images beyond
 *  one row are counted as "+N" on the last thumbnail. */
internal fun MainPage.messageAttachments(atts: List<Attachment>, maxW: () -> Float): ViewContainer<*, *>.() -> Unit {
    val p = this
    val images = atts.filter { it.type.isImage }
    val files = atts.filterNot { it.type.isImage }
    // One or two images use 2 columns and three or more use 3, so a single image takes half the
    // width rather than all of it.
    val thumbCols = if (images.size < 3) 2 else 3
    val gap = 6f
    // Tile width shares maxW between the columns after subtracting the gaps between them. For
    // example, maxW 300 with 3 columns gives (300 − 12) / 3 = 96. Because it is a lambda, the
    // width is re-read whenever the attributes are re-applied.
    val tile = { ((maxW.invoke() - (thumbCols - 1) * gap) / thumbCols) }
    // Thumbnails are 4:3, so a 96-wide tile is 72 high.
    val tileH = { tile.invoke() * 0.75f }
    // 只显示一行 (thumbCols 张), 其余计入最后一格的 "+N"
    val shown = if (images.size > thumbCols) images.take(thumbCols) else images
    // Worked example: 5 images with 3 columns show 3 thumbnails, and hidden is 2, so the last
    // thumbnail is badged "+2". When no images are cut off, hidden is 0.
    val hidden = images.size - shown.size
    return {
        // 右对齐的附件列
        View { attr { flexDirection(FlexDirection.COLUMN); alignItems(FlexAlign.FLEX_END); width(maxW.invoke()); margin(top = 6f) }
            if (shown.isNotEmpty()) {
                View { attr { flexDirection(FlexDirection.ROW); flexWrap(FlexWrap.WRAP) }
                    shown.forEachIndexed { fi, a ->
                        View {
                            attr {
                                width(tile.invoke()); height(tileH.invoke()); borderRadius(12f)
                                overflow(true); backgroundColor(p.th.bgLayer2)
                                // 最后一格不留右 gap, 整行宽度不超过 maxW
                                margin(bottom = gap, right = if (fi == shown.size - 1) 0f else gap)
                            }
                            event { click { p.openAttachment(a) } }
                            // Only the last shown thumbnail receives the hidden count. All the
                            // others pass 0 and show the size badge instead.
                            attachThumbInner(a, tile, tileH, if (fi == shown.size - 1) hidden else 0)()
                        }
                    }
                }
            }
            if (files.isNotEmpty()) {
                // Each card already carries its own 6 top margin. This adds just 2 more when
                // thumbnails sit above the cards.
                View { attr { flexDirection(FlexDirection.COLUMN); margin(top = if (shown.isNotEmpty()) 2f else 0f) }
                    files.forEach { fileCard(it, maxW)() }
                }
            }
        }
    }
}

/** Thumbnail content: the image once a local path or cached thumbnail exists,
 *  otherwise a tinted type tile; plus a corner badge. */
private fun MainPage.attachThumbInner(a: Attachment, tile: () -> Float, tileH: () -> Float, more: Int): ViewContainer<*, *>.() -> Unit = {
    // 无本地文件且无缓存缩略图时, 按当前会话请求缩略图
    if (a.type.isImage && a.localPath == null && !thumbsMap.containsKey(a.id)) {
        (BrasaVex.currentSession.value)?.let { BrasaVex.requestThumb(it, a.id) }
    }
    vif({ a.localPath != null || thumbsMap.containsKey(a.id) }) {
        Image {
            attr {
                // A local file takes precedence over the cached thumbnail path.
                src(ImageUri.file(a.localPath ?: thumbsMap[a.id] ?: ""))
                width(tile.invoke()); height(tileH.invoke()); resizeCover()
            }
        }
    }
    velse {
        View {
            attr { width(tile.invoke()); height(tileH.invoke()); backgroundColor(tileBg(a.type)); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
            icon(a.type.icon, tileFg(a.type), 22f)
        }
    }
    // 角标: 有更多图片时 "+N", 否则显示大小
    View { attr { absolutePosition(bottom = 6f, right = 6f); backgroundColor(Color(0x66000000L)); borderRadius(6f); padding(top = 1f, bottom = 1f, left = 5f, right = 5f) }
        // The badge shows "+N" when more images were cut off. Otherwise it shows the size text,
        // with a fixed fallback label when that text is empty.
        Text { attr { text(if (more > 0) "+$more" else a.sizeText.ifEmpty { "图片" }); fontSize(10f); color(Color(0xFFFFFFFFL)) } } }
}

/** File card: type tile, name and meta line; tap opens the attachment. */
internal fun MainPage.fileCard(a: Attachment, maxW: () -> Float): ViewContainer<*, *>.() -> Unit {
    val p = this
    return {
        View { attr { width(maxW.invoke()); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); backgroundColor(th.bgLayer2); borderRadius(14f)
                padding(top = 8f, bottom = 8f, left = 10f, right = 12f); margin(top = 6f)
                hairline(th.borderL1) }
            // The whole card is the tap target. The download icon below has no handler of its own.
            event { click { p.openAttachment(a) } }
            ftypeTile(a.type, ATT_TILE)()
            View { attr { flex(1f); flexDirection(FlexDirection.COLUMN); margin(left = 10f) }
                Text { attr { text(a.name); fontSize(Sk.FONT_SECONDARY); color(th.labelPrimary); lines(1); textOverFlowTail() } }
                Text { attr { text(a.metaText); fontSize(Sk.FONT_CAPTION); color(th.labelTertiary); margin(top = 2f); lines(1); textOverFlowTail() } }
            }
            icon("download", th.labelTertiary, 16f)
        }
    }
}

// ---- composer pending-attachment row -------------------------------------

private fun MainPage.pendingFailed(name: String): ViewContainer<*, *>.() -> Unit {
    val p = this
    // The type is inferred from the file name alone, since a failed upload is tracked only by
    // name.
    val type = FileTypes.of(name)
    return {
        View {
            attr {
                width(ATT_PENDING_THUMB); height(ATT_PENDING_THUMB); borderRadius(12f); margin(right = 8f, bottom = 6f)
                backgroundColor(tileBg(type)); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
            }
            icon(type.icon, tileFg(type), 20f)
            View {
                attr {
                    absolutePosition(bottom = 2f, right = 2f)
                    width(16f); height(16f); borderRadius(8f); backgroundColor(p.th.danger)
                    justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                }
                // Only the small close badge is clickable, and it removes this failed entry by
                // name.
                event { click { p.dismissFailedUpload(name) } }
                icon("close", Color(0xFFFFFFFFL), 10f)
            }
        }
    }
}

private fun MainPage.pendingUploading(name: String): ViewContainer<*, *>.() -> Unit {
    val p = this
    val type = FileTypes.of(name)
    return {
        View {
            attr {
                width(ATT_PENDING_THUMB); height(ATT_PENDING_THUMB); borderRadius(12f); margin(right = 8f, bottom = 6f)
                backgroundColor(tileBg(type))
                justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                // Queued items are dimmed to 0.55 opacity, so they can be told apart from files
                // that are actively transferring.
                opacity(if (p.uploadProgressOf(name).phase == UploadPhase.Queued) 0.55f else 1f)
            }
            icon(type.icon, tileFg(type), 20f)
            // 有确定进度时显示进度条, 否则显示 loading 角标
            vif({ p.uploadProgressOf(name).determinate }) {
                View { attr { absolutePosition(left = 6f, right = 6f, bottom = 6f); height(3f); borderRadius(1.5f); backgroundColor(Color(0x33000000L)) }
                    // 44 is the 56 tile width minus the 6 inset on each side, so the fraction
                    // fills the track exactly. For example, a fraction of 0.5 gives a width of 22.
                    View { attr { width(p.uploadProgressOf(name).fraction * 44f); height(3f); borderRadius(1.5f); backgroundColor(p.th.brand) } }
                }
            }
            velse {
                View {
                    attr { absolutePosition(right = 4f, bottom = 4f); width(14f); height(14f); borderRadius(7f); backgroundColor(p.th.bgBase) }
                    p.ongoingMatrix(10f)()
                }
            }
        }
    }
}

private fun MainPage.pendingReady(a: BrasaVex.PendingAttachment): ViewContainer<*, *>.() -> Unit {
    val p = this
    val type = FileTypes.of(a.name)
    return {
        // The square image preview needs both an image type and a local path. Anything else falls
        // back to the name chip below.
        if (type.isImage && a.path != null) {
            View {
                attr {
                    width(ATT_PENDING_THUMB); height(ATT_PENDING_THUMB); borderRadius(12f); margin(right = 8f, bottom = 6f)
                    overflow(true); backgroundColor(p.th.bgLayer2)
                }
                // The `!!` relies on the path check in the enclosing `if`.
                Image { attr { src(ImageUri.file(a.path!!)); width(ATT_PENDING_THUMB); height(ATT_PENDING_THUMB); resizeCover() } }
                View {
                    attr {
                        absolutePosition(right = 3f, top = 3f)
                        width(18f); height(18f); borderRadius(9f); backgroundColor(Color(0x66000000L))
                        justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                    }
                    // Removal is keyed by receiptId rather than by name.
                    event { click { BrasaVex.removeAttachment(a.receiptId) } }
                    icon("close", Color(0xFFFFFFFFL), 11f)
                }
            }
        } else {
            View {
                attr {
                    flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); backgroundColor(p.th.bgLayer2); borderRadius(12f)
                    padding(top = 5f, bottom = 5f, left = 6f, right = 8f); margin(right = 8f, bottom = 6f)
                    // The chip is capped at 62% of the row width, so one long name cannot take a
                    // whole line. The text is truncated at the tail instead.
                    maxWidth(p.rowWidth() * 0.62f)
                }
                ftypeTile(type, 24f)()
                Text { attr { text(a.name); fontSize(Sk.FONT_CAPTION); color(p.th.labelPrimary); margin(left = 6f, right = 6f); lines(1); textOverFlowTail() } }
                View { attr { width(18f); height(18f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                    event { click { BrasaVex.removeAttachment(a.receiptId) } }
                    icon("close", p.th.labelTertiary, 11f) }
            }
        }
    }
}

/**
 * Composer pending-attachment row: aggregate upload progress, a summary line
 * with retry/expand/collapse actions, and tiles for failed, uploading and
 * ready attachments.
 */
internal fun MainPage.pendingAttachments(): ViewContainer<*, *>.() -> Unit {
    // Recomputed on every call so the directives below follow the live state.
    fun summary(): AttachSummary {
        // Queued uploads are counted separately. They are subtracted from the uploading total, and
        // the result is clamped at 0.
        val queued = uploadingNames.count { uploadProgressOf(it).phase == UploadPhase.Queued }
        return AttachSummary.of((uploadingNames.size - queued).coerceAtLeast(0), failedUploadNames.size, attachObs.size, queued, attachExpanded)
    }
    // Preview slots left after the failed tiles, filled by uploading items first.
    fun previewBudget(): Int = (summary().previewCount - summary().failed).coerceAtLeast(0)
    fun uploadingShown(): Int = uploadingNames.size.coerceAtMost(previewBudget())
    fun readyShown(): Int = attachObs.size.coerceAtMost((previewBudget() - uploadingShown()).coerceAtLeast(0))
    return {
        View {
            attr { flexDirection(FlexDirection.COLUMN) }
            // ── 合并进度条 ── 所有上传聚合为一条, 实时刷新 ──
            vif({ uploadingNames.isNotEmpty() && uploadQueue.total > 0 }) {
                View {
                    attr { flexDirection(FlexDirection.COLUMN); margin(bottom = 6f) }
                    View {
                        attr { width(rowWidth()); height(4f); borderRadius(2f); backgroundColor(th.borderL2); overflow(true) }
                        View { attr { width(rowWidth() * uploadQueue.fraction); height(4f); borderRadius(2f); backgroundColor(th.brand) } }
                    }
                    // The label is built from the queue together with the progress of whichever
                    // name the queue marks as current.
                    Text { attr { text(uploadQueue.label(uploadProgressOf(uploadQueue.currentName))); fontSize(Sk.FONT_CAPTION); color(th.labelCaption); lines(1); textOverFlowTail(); margin(top = 4f) } }
                }
            }
            // 摘要行 + 重试 / 展开 / 收起
            vif({ summary().showSummary }) {
                View {
                    attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); margin(bottom = 4f) }
                    Text { attr { text(summary().label); fontSize(Sk.FONT_CAPTION); color(th.labelCaption) } }
                    vif({ summary().failed > 0 }) {
                        View {
                            attr { padding(top = 3f, bottom = 3f, left = 8f, right = 8f); borderRadius(8f); margin(left = 8f); backgroundColor(th.brandSoft) }
                            event { click { retryFailedUploads() } }
                            Text { attr { text("重试失败 ${summary().failed} 项"); fontSize(Sk.FONT_CAPTION); color(th.brand); fontWeightBold() } }
                        }
                    }
                    vif({ summary().collapsed }) {
                        View {
                            attr { padding(top = 3f, bottom = 3f, left = 8f, right = 8f); margin(left = 8f) }
                            // Setting attachExpanded changes what AttachSummary.of receives, which
                            // in turn changes previewCount and the hidden count on the next
                            // evaluation.
                            event { click { attachExpanded = true } }
                            Text { attr { text("展开全部 ${summary().total} 项"); fontSize(Sk.FONT_CAPTION); color(th.brand) } }
                        }
                    }
                    // The collapse action only appears once more than 6 items are expanded.
                    // Smaller sets have nothing to collapse.
                    vif({ attachExpanded && summary().total > 6 }) {
                        View {
                            attr { padding(top = 3f, bottom = 3f, left = 8f, right = 8f); margin(left = 8f) }
                            event { click { attachExpanded = false } }
                            Text { attr { text("收起"); fontSize(Sk.FONT_CAPTION); color(th.labelSecondary) } }
                        }
                    }
                }
            }
            View {
                attr { flexDirection(FlexDirection.ROW); flexWrap(FlexWrap.WRAP); alignItems(FlexAlign.CENTER); margin(bottom = 4f) }
                vforIndex({ failedUploadNames }) { name, _, _ -> pendingFailed(name)() }
                // Every item keeps an empty wrapper View, and only its content is conditional. As
                // the budget changes, items appear or disappear in place without rebuilding the
                // list.
                vforIndex({ uploadingNames }) { name, idx, _ -> View { vif({ idx < uploadingShown() }) { pendingUploading(name)() } } }
                vforIndex({ attachObs }) { a, idx, _ -> View { vif({ idx < readyShown() }) { pendingReady(a)() } } }
                // "+N" 折叠占位 — 点击展开
                vif({ summary().hidden > 0 }) {
                    View {
                        attr { width(ATT_PENDING_THUMB); height(ATT_PENDING_THUMB); borderRadius(12f); margin(right = 8f, bottom = 6f)
                            backgroundColor(th.bgLayer2); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                        event { click { attachExpanded = true } }
                        Text { attr { text("+${summary().hidden}"); fontSize(Sk.FONT_SECONDARY); fontWeightBold(); color(th.labelSecondary) }}
                    }
                }
            }
        }
    }
}

/** Opens an attachment: a local file or cached thumbnail is previewed
 *  directly, otherwise the preview is loaded through the current session. */
internal fun MainPage.openAttachment(a: Attachment) {
    // 1) local path or cached thumbnail
    (a.localPath ?: thumbsMap[a.id])?.let { openLocalPreview(it, a.name); return }
    // 2) needs an open session
    val sid = BrasaVex.currentSession.value ?: run { attachError = "还没打开会话，稍后再试"; return }
    // This is reached only when no local file or cached thumbnail exists and a session is open.
    // Without a session, attachError is set and the function returns before this line.
    openAttachmentPreview(sid, a)
}
