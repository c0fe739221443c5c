/*
 * Builds a skills screen that probes what the server supports, lists the result as ordered blocks
 * and, for FULL capability, uploads a zip skill package. reload calls BrasaVex.probeSkills on a
 * lifecycle coroutine. On a UI turn it then sets cap and errorText before rebuildBlocks turns
 * catalog rows or list entries into SkillBlock values, which body renders with vforIndex. The
 * detail sheets, the upload sheet and the toast are overlays toggled by observable fields.
 * installSkill reads and Base64-encodes the picked zip on skIoDispatcher, uploads it and reports
 * the outcome. State writes from coroutines and callbacks go through postToUi, which drops them
 * once pageWillDestroy has cleared pageAlive.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.model.ThemeMode
import com.brasavex.app.model.sizeMb1f
import com.brasavex.app.platform.InputBridge
import com.brasavex.app.platform.PickedFile
import com.brasavex.app.platform.SafeAreaInsetsBridge
import com.brasavex.app.platform.applySystemBars
import com.brasavex.app.platform.isSystemDark
import com.brasavex.app.session.SkillCap
import com.brasavex.app.session.SkillCatalogRow
import com.brasavex.app.session.SkillListEntry
import com.brasavex.app.session.skillRowEffective
import com.brasavex.app.session.skillUploadTarget
import com.brasavex.app.sync.skIoDispatcher
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.withContext

/**
 * Upload cap in bytes: 50 × 1024 × 1024 = 52,428,800. It is compared with the declared size before
 * reading and is also passed to read.
 */
private const val SKILL_ZIP_MAX_BYTES = 50 * 1024L * 1024L

/**
 * Started on a lifecycle coroutine by install, which has already set busy. On every exit path the
 * finally block posts busy = false, so picking, cancelling and installing unlock again. State
 * writes go through postToUi because this function hops between dispatchers.
 */
internal suspend fun SkillsPage.installSkill(file: PickedFile) {
    try {
        // Rejects by declared size alone, before any bytes are read. For example, 62,914,560 bytes
        // (60 MB) exceeds 52,428,800, so the error is set and the function returns at once.
        if (file.size > SKILL_ZIP_MAX_BYTES) {
            postToUi { uploadError = "zip 超过 50 MB 上限（声明 ${sizeMb1f(file.size)} MB）" }
            return
        }
        // 读取本体可能慢，放后台线程；base64 编码也算重活。
        val bytes = withContext(skIoDispatcher) { file.read(SKILL_ZIP_MAX_BYTES) { _, _ -> } }
        // Encoding is a second hop onto the same dispatcher, so neither the byte array nor the
        // string is built on the UI turn. A full 52,428,800-byte zip becomes 4 × ceil(52,428,800 /
        // 3) = 69,905,068 Base64 characters.
        val b64 = withContext(skIoDispatcher) { b64Encode(bytes) }
        // The destination comes from the sheet's global/workspace toggle together with
        // BrasaVex.hostCwd.
        val target =
            skillUploadTarget(targetWorkspace, BrasaVex.hostCwd)
        // 返回 null 表示安装成功，否则为错误信息。
        val err = BrasaVex.uploadSkill(target, b64, overwrite)
        // Success and failure both change state, so the whole outcome is posted as one UI block.
        postToUi {
            if (err == null) {
                toast("已安装 ${file.name}")
                closeSheets()
                // Refreshes the list so the new skill appears; this is ignored if a probe is
                // already in flight.
                reload()
            } else {
                uploadError = err
                // The match ignores case, so an error containing "CONFLICT" reveals the overwrite
                // checkbox. conflictHint stays true until openUpload resets it, and the error text
                // stays visible next to it.
                if (err.contains("conflict", ignoreCase = true)) conflictHint = true
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being shown as a read
        // failure; the finally block still runs.
        throw e
    } catch (e: Exception) {
        // Any other exception becomes an inline error, whether it comes from the read, the
        // encoding, the target lookup or the upload call. A null message shows as "-".
        postToUi { uploadError = "读取文件失败：${e.message ?: "-"}" }
    } finally {
        // Runs on every exit, including the early size rejection and cancellation, so busy cannot
        // stay stuck while the page is alive.
        postToUi { busy = false }
    }
}

// 技能页：探测技能面 → 分层列表 → 上传 zip 技能包
class SkillsPage : Pager() {

    /** 技能面分层列表的有序块。 */
    sealed interface SkillBlock {
        /**
         * Section header: title carries the count and sub a short explanation.
         */
        data class Head(val title: String, val sub: String) : SkillBlock
        /**
         * FULL-capability catalog row; tapping it opens the catalog detail sheet through
         * detailRow.
         */
        data class Row(val row: SkillCatalogRow) : SkillBlock
        /**
         * LIST-capability read-only entry; tapping it opens the entry detail sheet through
         * detailEntry.
         */
        data class RoRow(val entry: SkillListEntry) : SkillBlock
        /**
         * Centred hint text that rebuildBlocks places at the end of each list.
         */
        data class Invite(val text: String) : SkillBlock
    }

    /**
     * Calls Sk.of with the current dark value on every access instead of caching, so builders that
     * read th use the current mode.
     */
    internal val th: SkTheme get() = Sk.of(dark)

    /**
     * Written only by syncDark, through postToUi, and only when the resolved value differs.
     */
    var dark by observable(false)

    // ── 探测面状态 ──
    var loading by observable(true)
    /**
     * Stays NONE until a probe succeeds. loading starts true, so no capability view is shown
     * before the first result.
     */
    var cap: SkillCap by observable(SkillCap.NONE)
    /**
     * Replaced wholesale by rebuildBlocks and rendered in order by vforIndex.
     */
    var blocks by observableList<SkillBlock>()
    /**
     * Set by rebuildBlocks: a count line for FULL, a read-only label for LIST and a no-interface
     * label otherwise. Only summaryStrip displays it.
     */
    var summary by observable("")
    /**
     * When both are present the catalog error wins over the list error. It becomes null after a
     * probe that reports neither.
     */
    var errorText: String? by observable(null)

    // ── 详情 sheet（二选一当前档：full 行 / ro 行；互斥）──
    var detailRow: SkillCatalogRow? by observable(null)      // full 档查看某条技能
    var detailEntry: SkillListEntry? by observable(null)     // ro 档信息行（只读展示）

    // ── 上传 sheet（仅 full）：zip + 目标分类（全局/工作区）+ overwrite ──
    var uploadOpen by observable(false)
    /** 已选 zip 文件。 */
    private var pickedFile: PickedFile? = null
    /**
     * Observable display copies of pickedFile for the view. The sheet tests pickedName, not
     * pickedFile, to decide whether a file is shown.
     */
    var pickedName by observable("")
    /**
     * Formatted in megabytes by sizeMb1f, or left empty when the picker reports a negative size.
     */
    var pickedSize by observable("")
    /** true = 当前工作区；false = 全局。 */
    var targetWorkspace by observable(false)
    /**
     * Sent with the upload and reset to false each time the sheet opens.
     */
    var overwrite by observable(false)
    /** 目标根已有同名技能时显示覆盖勾选。 */
    var conflictHint by observable(false)
    /** 上传流程错误，内联红字；空 = 无错。 */
    var uploadError by observable("")
    /**
     * True from the moment install starts until installSkill's finally posts it back. While it is
     * set, install, file picking, cancel and scrim taps do nothing.
     */
    var busy by observable(false)

    // ── 一次性 toast ──
    var toastText by observable("")
    /**
     * toast sets both fields, and its timer clears only toastShow, so the last text remains until
     * the next toast.
     */
    var toastShow by observable(false)

    /** 探测是否在进行中，防止重复探测。 */
    private var reloadInFlight = false
    /** 页面是否存活；延迟回调写状态前校验。 */
    private var pageAlive = true

    // ── 生命周期 ──────────────────────────────────────────────────────────
    override fun createEvent(): ComposeEvent = ComposeEvent()

    /**
     * Clears the flag before base teardown. Posted writes and timers then stop taking effect, and
     * the theme polling loop exits at its next check.
     */
    override fun pageWillDestroy() {
        println("[SK] skills page destroy")
        pageAlive = false  // 先置 false，让之后的 postToUi 回调短路
        super.pageWillDestroy()
    }

    /**
     * BrasaVex is initialised first because the font size, the theme mode and the probe all read
     * from it.
     */
    override fun onCreatePager(pagerId: String, pageData: JSONObject) {
        super.onCreatePager(pagerId, pageData)
        BrasaVex.ensureInit()
        // Any failure while applying the font size is swallowed so the page still opens.
        try { Sk.setFontPt(BrasaVex.settings.value.fontPt) } catch (_: Throwable) {}
        // Resolves the theme before the first probe is queued.
        syncDark()
        reload()
        // Re-reads the theme every 500 ms so that a settings or system change shows without
        // reopening the page. The loop ends once pageAlive is false.
        lifecycleScope.launch {
            while (pageAlive) { syncDark(); delay(500) }
        }
    }

    /**
     * System mode asks the platform on each call, which is why the loop above polls rather than
     * reading once.
     */
    private fun syncDark() {
        val d = when (BrasaVex.settings.value.themeMode) {
            ThemeMode.Dark -> true
            ThemeMode.Light -> false
            ThemeMode.System -> isSystemDark()
        }
        // Comparing first avoids redundant writes and system bar updates. For example, with Light
        // mode every poll after the first posts a block that does nothing.
        postToUi { if (d != dark) { dark = d; applySystemBars(d) } }
    }

    /** 把状态改动排到 UI 回合执行；页面已销毁则跳过。 */
    internal fun postToUi(block: () -> Unit) {
        // Skips scheduling entirely once the page is gone.
        if (!pageAlive) return
        // The delay of 0 defers the block to a later turn of this pager. Liveness is checked again
        // when it runs, because the page can be destroyed in between.
        setTimeout(pagerId, 0) { if (pageAlive) block() }
    }

    /** 重新探测技能面；已有探测在进行时忽略。 */
    internal fun reload() {
        // The flag is set at call time but cleared only inside the posted result block, so the
        // guard covers the whole probe and its state update.
        if (reloadInFlight) return
        reloadInFlight = true
        // Queued through postToUi before the coroutine starts, so it precedes the result block
        // posted below.
        postToUi { loading = true }
        lifecycleScope.launch {
            // 探测失败时 snap 为 null，loading 仍会复位
            val snap = try { BrasaVex.probeSkills() } catch (_: Throwable) { null }
            postToUi {
                if (snap != null) {
                    // cap must be assigned before rebuildBlocks, because rebuildBlocks branches on
                    // it.
                    cap = snap.cap
                    errorText = snap.catalogError ?: snap.listError
                    // A missing catalog counts as no rows, which makes the FULL branch show the
                    // empty-state invite.
                    rebuildBlocks(snap.catalog?.rows ?: emptyList(), snap.entries)
                }
                loading = false
                // Cleared here only, so any reload called before this point is ignored.
                reloadInFlight = false
            }
        }
    }

    /** 按探测结果重建 blocks：LIST = 会话可调用列表；FULL = 按来源分段（workspace / global / builtin）；其余无块。 */
    private fun rebuildBlocks(rows: List<SkillCatalogRow>, entries: List<SkillListEntry>) {
        // Built in a local list and swapped in at the end, so blocks changes by one clear and one
        // addAll.
        val out = mutableListOf<SkillBlock>()
        when (cap) {
            // LIST uses only the session entries; catalog rows are ignored.
            SkillCap.LIST -> {
                out.add(SkillBlock.Head("会话可调用 · ${entries.size}", "当前会话可见的技能"))
                for (e in entries) out.add(SkillBlock.RoRow(e))
                out.add(SkillBlock.Invite("会话里输入 /技能名 即可调用（如 /tdd）\n「用户专用」= 只能你以 /名字 调用，模型目录看不到"))
                summary = "只读"
            }
            SkillCap.FULL -> {
                // Counts every row, including sources skipped below. For example, 2 workspace, 1
                // global and 1 with source "plugin" give a total of 4, while only 3 rows are
                // listed.
                summary = "共 ${rows.size} 个 · 生效 ${rows.count { skillRowEffective(it) }} 个"
                // 只按明确来源分段，未知来源不显示。
                val bySrc = rows.groupBy { it.source }
                val srcLabel = mapOf("workspace" to "工作区", "global" to "全局",
                    "builtin" to "内置")
                // Fixed order: workspace, global, builtin. A group with no rows gets no header.
                for (k in listOf("workspace", "global", "builtin")) {
                    val list = bySrc[k].orEmpty()
                    if (list.isEmpty()) continue
                    // Only the workspace header carries the note that it takes precedence over
                    // global.
                    val note = if (k == "workspace") " · 优先于全局" else ""
                    out.add(SkillBlock.Head("${srcLabel[k]} · ${list.size}", "${list.size} 个$note"))
                    for (r in list) out.add(SkillBlock.Row(r))
                }
                // Tests all rows, not the listed ones, so if every row has an unknown source the
                // non-empty invite appears with nothing above it.
                if (rows.isEmpty()) {
                    out.add(SkillBlock.Invite("还没有技能：点下方「上传技能包」，\n或在电脑端放进 ~/.agents/skills"))
                } else {
                    out.add(SkillBlock.Invite("会话里输入 /技能名 即可调用 · 同名时当前工作区优先"))
                }
            }
            else -> summary = "无接口"
        }
        blocks.clear(); blocks.addAll(out)
    }

    // ── 点行只弹只读详情 ──
    private fun openDetail(row: SkillCatalogRow) { println("[SK] skills tap row=${row.name}"); detailEntry = null; detailRow = row }
    private fun openDetailEntry(e: SkillListEntry) { detailRow = null; detailEntry = e }

    // ── 动作：关闭所有弹层 ──
    internal fun closeSheets() {
        println("[SK] skills close sheets")
        // Closes both detail sheets and the upload sheet. installSkill calls this after a
        // successful install.
        detailRow = null
        detailEntry = null
        uploadOpen = false
    }

    // ── 动作：上传（仅 full）──────────────────────────────────────────────
    private fun openUpload() {
        println("[SK] skills tap upload-dock")
        detailRow = null
        detailEntry = null
        // Each open starts from a blank form: no file, global target, overwrite off, and no
        // conflict hint or error.
        pickedFile = null; pickedName = ""; pickedSize = ""
        targetWorkspace = false; overwrite = false; conflictHint = false; uploadError = ""
        uploadOpen = true
    }

    // 一次性 toast，2.4 秒后隐藏
    internal fun toast(msg: String) {
        // Each call schedules its own hide after 2400 ms. The timer checks pageAlive itself
        // because it does not go through postToUi.
        toastText = msg; toastShow = true
        setTimeout(pagerId, 2400) { if (pageAlive) toastShow = false }
    }

    /** 字节转 Base64。 */
    @OptIn(ExperimentalEncodingApi::class)
    internal fun b64Encode(bytes: ByteArray): String = Base64.Default.encode(bytes)

    /** 选择单个文件作为待上传的 zip。 */
    private fun pickZip() {
        // Only the first returned file is used and an empty result is ignored. Both the result and
        // the error callbacks write state through postToUi.
        InputBridge.pickFiles(false, { files ->
            val first = files.firstOrNull() ?: return@pickFiles
            postToUi {
                pickedFile = first
                pickedName = first.name
                // A negative size leaves the size label blank.
                pickedSize = if (first.size >= 0) "${sizeMb1f(first.size)} MB" else ""
                // A new pick clears the previous error but keeps conflictHint and overwrite.
                uploadError = ""
            }
        }, { e -> postToUi { uploadError = "选择文件失败：$e" } })
    }

    /** 安装已选 zip；进行中时忽略重复点击。 */
    private fun install() {
        // The Install button stays tappable with no file picked; this return makes such a tap a
        // no-op.
        val picked = pickedFile ?: return
        if (busy) return
        // busy is set before the coroutine starts, so a second tap in the same turn is already
        // rejected.
        busy = true; uploadError = ""
        lifecycleScope.launch {
            installSkill(picked)
        }
    }

    // ════ 视图 ════════════════════════════════════════════════════════════
    override fun body(): ViewBuilder {
        // ctx captures the page so that nested builder lambdas, whose receiver is a view, can
        // reach page state and helpers.
        val ctx = this
        return {
            attr {
                backgroundColor(ctx.th.bgBase)
                // Converts the platform bottom inset from pixels to layout units. For example, 63
                // px at density 3.0 gives 21.
                paddingBottom(SafeAreaInsetsBridge.bottomInsetPx.toFloat() / density())
                flex(1f); flexDirection(FlexDirection.COLUMN)
            }
            ctx.renderNavBar()(this)
            View {
                attr { flex(1f) }
                Scroller {
                    attr { SkillsPageBodyScroller(ctx)(this) }
                    View {
                        attr {
                            flexDirection(FlexDirection.COLUMN); paddingTop(4f); paddingLeft(16f); paddingRight(16f); paddingBottom(20f)
                        }
                        // 探测中
                        vif({ ctx.loading }) { ctx.loadingView()(this) }
                        // 探测结束后按能力分流
                        vif({ !ctx.loading && ctx.cap == SkillCap.NONE }) { ctx.noneState()(this) }
                        // The three capability views depend on cap, so at most one shows, and only
                        // after loading ends.
                        vif({ !ctx.loading && ctx.cap == SkillCap.LIST }) { ctx.capCard()(this) }
                        vif({ !ctx.loading && ctx.cap == SkillCap.FULL }) { ctx.summaryStrip()(this) }
                        // 分层块列表（LIST/FULL）
                        vif({ !ctx.loading && ctx.cap != SkillCap.NONE }) {
                            // Renders each block by type. The when covers all four SkillBlock
                            // subtypes.
                            vforIndex({ ctx.blocks }, { b, _, _ ->
                                when (b) {
                                    is SkillBlock.Head -> ctx.blockHead(b)(this)
                                    is SkillBlock.Row -> ctx.blockRow(b.row)(this)
                                    is SkillBlock.RoRow -> ctx.blockRoRow(b.entry)(this)
                                    is SkillBlock.Invite -> ctx.blockInvite(b)(this)
                                }
                            })
                        }
                    }
                }
            }
            // full 的上传 dock（贴 body 底）
            vif({ !ctx.loading && ctx.cap == SkillCap.FULL }) { ctx.uploadDock()(this) }
            // Overlays come after the page content so that they stack above it, with the toast
            // added last.
            ctx.renderDetailSheet()(this)
            ctx.renderUploadSheet()(this)
            ctx.renderToast()(this)
        }
    }

    private fun renderNavBar(): ViewBuilder {
        return {
            View {
                attr {
                    height(52f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); paddingLeft(6f); paddingRight(6f)
                }
                View {
                    attr { width(44f); height(44f); borderRadius(12f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                    // Closes this page through the router module.
                    event { click { getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).closePage() } }
                    icon("arrow_back", th.labelPrimary, 20f)
                }
                Text { attr { flex(1f); text("技能"); fontSize(17f); fontWeightBold(); color(th.labelPrimary); textAlignCenter() } }
                // Empty 44-wide spacer that balances the back button, so the title stays centred.
                View { attr { width(44f) } }
            }
        }
    }

    private fun loadingView(): ViewBuilder {
        return {
            View {
                attr { paddingTop(90f); alignItems(FlexAlign.CENTER); flexDirection(FlexDirection.COLUMN) }
                icon("skill", th.labelCaption, 30f)
                Text { attr { text("探测技能面…"); fontSize(Sk.FONT_SECONDARY); color(th.labelTertiary); marginTop(10f) } }
            }
        }
    }

    /** 无技能面：提示卡片 + 重新探测。 */
    private fun noneState(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    // Translucent red built from a raw ARGB value rather than a theme token, so it
                    // is the same in both modes.
                    backgroundColor(Color(0x1AEC1313)); borderRadius(14f); padding(14f); marginBottom(12f); flexDirection(FlexDirection.COLUMN)
                }
                View {
                    attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
                    icon("plug", ctx.th.danger, 16f)
                    Text { attr { text("此服务端没有技能面"); fontSize(14f); fontWeightBold(); color(ctx.th.danger); marginLeft(7f) } }
                }
                Text {
                    attr {
                        text("这个服务端没有技能目录，也不能上传技能包。\n可以点下面的按钮重试，或换个服务端登录。")
                        fontSize(Sk.FONT_CAPTION); lineHeight(17f); color(ctx.th.labelSecondary); marginTop(6f)
                    }
                }
                // 探测错误原文
                if (ctx.errorText != null) {
                    Text {
                        attr {
                            text(ctx.errorText ?: "")
                            fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary); marginTop(5f)
                        }
                    }
                }
                View {
                    attr {
                        marginTop(10f); height(32f); borderRadius(999f); backgroundColor(ctx.th.ink)
                        justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER); flexDirection(FlexDirection.ROW); paddingLeft(16f); paddingRight(16f)
                    }
                    // Retries the probe; the tap is ignored while a probe is still running.
                    event { click { ctx.reload() } }
                    Text { attr { text("重新探测"); fontSize(12.5f); fontWeightBold(); color(ctx.th.labelPrimaryFg) } }
                }
            }
            View {
                attr { paddingTop(60f); alignItems(FlexAlign.CENTER); flexDirection(FlexDirection.COLUMN) }
                View {
                    attr {
                        width(56f); height(56f); borderRadius(16f); backgroundColor(ctx.th.bgLayer2)
                        justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                    }
                    icon("skill", ctx.th.labelTertiary, 28f)
                }
                Text { attr { text("暂无可显示的技能"); fontSize(15f); fontWeightBold(); color(ctx.th.labelPrimary); marginTop(12f) } }
                Text {
                    attr {
                        text("服务端升级后\n这里会自动出现技能目录与上传"); fontSize(Sk.FONT_CAPTION); lineHeight(18f); color(ctx.th.labelTertiary); marginTop(6f); textAlignCenter()
                    }
                }
            }
        }
    }

    /** list：只读提示卡片。 */
    private fun capCard(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    // Amber background from a raw ARGB value, independent of the theme mode.
                    backgroundColor(Color(0x1AF59E0B)); borderRadius(14f); padding(13f, 14f, 13f, 14f); marginBottom(12f); flexDirection(FlexDirection.COLUMN)
                }
                View {
                    attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
                    icon("info", ctx.th.warn, 16f)
                    Text { attr { text("只能查看，不能上传"); fontSize(14f); fontWeightBold(); color(ctx.th.labelPrimary); marginLeft(7f) } }
                }
                Text {
                    attr {
                        text("这个服务端只能查看技能，暂不支持上传技能包。")
                        fontSize(Sk.FONT_CAPTION); lineHeight(17f); color(ctx.th.labelSecondary); marginTop(6f)
                    }
                }
                if (ctx.errorText != null) {
                    Text {
                        attr {
                            text(ctx.errorText ?: "")
                            fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary); marginTop(4f)
                        }
                    }
                }
            }
        }
    }

    /** full：摘要条（icon + 总数/生效数）。 */
    private fun summaryStrip(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    backgroundColor(ctx.th.bgLayer2); borderRadius(14f); paddingTop(12f); paddingBottom(12f); paddingLeft(14f); paddingRight(14f); marginBottom(12f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
                }
                icon("skill", ctx.th.brand, 15f)
                Text { attr { text("技能目录"); fontSize(14f); fontWeightBold(); color(ctx.th.labelPrimary); marginLeft(7f) } }
                // Flexible spacer that pushes the summary text to the right edge.
                View { attr { flex(1f) } }
                Text { attr { text(ctx.summary); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary) } }
            }
        }
    }

    private fun blockHead(b: SkillBlock.Head): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    paddingTop(10f); paddingBottom(6f); paddingLeft(4f); paddingRight(4f); flexDirection(FlexDirection.COLUMN)
                }
                Text { attr { text(b.title); fontSize(12.5f); fontWeightBold(); color(ctx.th.labelSecondary) } }
                Text { attr { text(b.sub); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelCaption); marginTop(1f) } }
            }
        }
    }

    private fun blockRow(row: SkillCatalogRow): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    backgroundColor(ctx.th.bgLayer2); borderRadius(12f); paddingTop(11f); paddingBottom(11f); paddingLeft(13f); paddingRight(12f); marginBottom(8f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
                }
                event { click { ctx.openDetail(row) } }
                View {
                    attr { flexDirection(FlexDirection.COLUMN); flex(1f) }
                    Text {
                        attr {
                            text(row.name); fontSize(Sk.scale * 14f); fontWeightBold()
                            // Ghost or shadowed rows use the tertiary label colour.
                            color(if (row.shadowed || row.ghost) ctx.th.labelTertiary else ctx.th.labelPrimary)
                        }
                    }
                    View {
                        attr { flexDirection(FlexDirection.ROW); marginTop(5f) }
                        // The source chip always comes first, and any further chip is preceded by
                        // a 6-wide spacer.
                        ctx.chip(ctx.sourceLabel(row.source), ctx.sourceChipBg(row.source),
                            ctx.sourceChipFg(row.source))(this)
                        // Ghost outranks shadowed, and the disabled chip shows only when neither
                        // applies. For example, a disabled, shadowed row shows only the shadowed
                        // chip.
                        if (row.ghost) { View { attr { width(6f) } }; ctx.chip("不在磁盘", Color(0x1AEC1313), ctx.th.danger)(this) }
                        else if (row.shadowed) { View { attr { width(6f) } }; ctx.chip("被遮蔽", ctx.th.bgLayer1, ctx.th.labelTertiary)(this) }
                        if (!row.enabled && !row.ghost && !row.shadowed) { View { attr { width(6f) } }; ctx.chip("已停用", Color(0x1AF59E0B), ctx.th.warn)(this) }
                    }
                    if (row.description.isNotEmpty()) {
                        Text {
                            attr {
                                // The description is clipped to two lines with a trailing
                                // ellipsis.
                                text(row.description); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary); marginTop(5f); lines(2); textOverFlowTail()
                            }
                        }
                    }
                }
                // 箭头提示可点开详情
                icon("chevron_right", ctx.th.labelCaption, 14f)
            }
        }
    }

    private fun blockRoRow(e: SkillListEntry): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    backgroundColor(ctx.th.bgLayer2); borderRadius(12f); paddingTop(11f); paddingBottom(11f); paddingLeft(13f); paddingRight(12f); marginBottom(8f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
                }
                event { click { ctx.openDetailEntry(e) } }
                View {
                    attr { flexDirection(FlexDirection.COLUMN); flex(1f) }
                    Text { attr { text(e.name); fontSize(Sk.scale * 14f); fontWeightBold(); color(ctx.th.labelPrimary) } }
                    View {
                        attr { flexDirection(FlexDirection.ROW); marginTop(5f) }
                        // Exactly one of the two chips shows, chosen by modelInvocable.
                        if (e.modelInvocable) ctx.chip("模型可调用", Color(0x1A22C55E), ctx.th.ok)(this)
                        else ctx.chip("用户专用", Color(0x1AF59E0B), ctx.th.warn)(this)
                    }
                    if (e.description.isNotEmpty()) {
                        Text { attr { text(e.description); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary); marginTop(5f); lines(2); textOverFlowTail() } }
                    }
                }
                icon("chevron_right", ctx.th.labelCaption, 14f)
            }
        }
    }

    private fun blockInvite(b: SkillBlock.Invite): ViewBuilder {
        val ctx = this
        return {
            View {
                attr { paddingTop(8f); paddingBottom(10f); paddingLeft(6f); paddingRight(6f); alignItems(FlexAlign.CENTER) }
                Text {
                    attr {
                        text(b.text); fontSize(Sk.FONT_CAPTION); lineHeight(18f); color(ctx.th.labelTertiary); textAlignCenter()
                    }
                }
            }
        }
    }

    private fun uploadDock(): ViewBuilder {
        val ctx = this
        return {
            // 上传按钮独占一行。
            View {
                attr { paddingTop(10f); paddingBottom(14f); paddingLeft(16f); paddingRight(16f) }
                View {
                    attr {
                        height(50f); borderRadius(14f); backgroundColor(ctx.th.brand); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER); flexDirection(FlexDirection.ROW)
                    }
                    // Opens a freshly reset upload form and closes any detail sheet.
                    event { click { ctx.openUpload() } }
                    icon("upload", ctx.th.labelPrimaryFg, 17f)
                    Text { attr { text("上传技能包"); fontSize(15.5f); fontWeightBold(); color(ctx.th.labelPrimaryFg); marginLeft(8f) } }
                }
            }
        }
    }

    // ── 详情 Sheet（full 行 / ro 行，只读展示）
    private fun renderDetailSheet(): ViewBuilder {
        val ctx = this
        return {
            // full 档：技能详情
            vif({ ctx.detailRow != null }) {
                View {
                    // Full-screen scrim; tapping it closes only this sheet.
                    attr { absolutePosition(0f, 0f, 0f, 0f); backgroundColor(Color(0x66000000)) }
                    event { click { ctx.detailRow = null } }
                }
                View {
                    attr {
                        // Bottom sheet anchored left, bottom and right, with only the top corners
                        // rounded.
                        absolutePosition(left = 0f, bottom = 0f, right = 0f); backgroundColor(ctx.th.bgLayer3); borderRadius(20f, 20f, 0f, 0f); padding(16f); paddingBottom(18f); flexDirection(FlexDirection.COLUMN)
                    }
                    // Reads the current row; the vif above shows this content only while detailRow
                    // is non-null.
                    ctx.detailRow?.let { row ->
                        Text { attr { text(row.name); fontSize(17f); fontWeightBold(); color(ctx.th.labelPrimary) } }
                        View {
                            attr { flexDirection(FlexDirection.ROW); marginTop(6f) }
                            ctx.chip(ctx.sourceLabel(row.source), ctx.sourceChipBg(row.source),
                                ctx.sourceChipFg(row.source))(this)
                            // Same chip precedence as blockRow, written as a single else-if chain.
                            if (row.ghost) { View { attr { width(6f) } }; ctx.chip("不在磁盘", Color(0x1AEC1313), ctx.th.danger)(this) }
                            else if (row.shadowed) { View { attr { width(6f) } }; ctx.chip("被遮蔽", ctx.th.bgLayer1, ctx.th.labelTertiary)(this) }
                            else if (!row.enabled) { View { attr { width(6f) } }; ctx.chip("已停用", Color(0x1AF59E0B), ctx.th.warn)(this) }
                        }
                        if (row.description.isNotEmpty()) {
                            Text { attr { text(row.description); fontSize(Sk.FONT_SECONDARY); lineHeight(20f); color(ctx.th.labelSecondary); marginTop(10f) } }
                        }
                        ctx.metaLine("来源", ctx.sourceLabel(row.source))(this)
                        // Optional fields get a meta line only when non-empty; firstSeenAt can
                        // also be null.
                        if (row.root.isNotEmpty()) ctx.metaLine("根目录", row.root)(this)
                        if (row.path.isNotEmpty()) ctx.metaLine("路径", row.path)(this)
                        row.firstSeenAt?.let { if (it.isNotEmpty()) ctx.metaLine("首次发现", it)(this) }
                        View {
                            attr { marginTop(14f) }
                            ctx.sheetButton("关闭", ctx.th.ink, ctx.th.labelPrimaryFg) { ctx.detailRow = null }(this)
                        }
                    }
                }
            }
            // ro 档：信息行详情
            vif({ ctx.detailEntry != null }) {
                View {
                    // Scrim for the entry sheet; tapping it clears only detailEntry.
                    attr { absolutePosition(0f, 0f, 0f, 0f); backgroundColor(Color(0x66000000)) }
                    event { click { ctx.detailEntry = null } }
                }
                View {
                    attr {
                        absolutePosition(left = 0f, bottom = 0f, right = 0f); backgroundColor(ctx.th.bgLayer3); borderRadius(20f, 20f, 0f, 0f); padding(16f); paddingBottom(18f); flexDirection(FlexDirection.COLUMN)
                    }
                    ctx.detailEntry?.let { e ->
                        Text { attr { text(e.name); fontSize(17f); fontWeightBold(); color(ctx.th.labelPrimary) } }
                        View {
                            attr { flexDirection(FlexDirection.ROW); marginTop(6f) }
                            if (e.modelInvocable) ctx.chip("模型可调用", Color(0x1A22C55E), ctx.th.ok)(this)
                            else ctx.chip("用户专用", Color(0x1AF59E0B), ctx.th.warn)(this)
                        }
                        if (e.description.isNotEmpty()) {
                            Text { attr { text(e.description); fontSize(Sk.FONT_SECONDARY); lineHeight(20f); color(ctx.th.labelSecondary); marginTop(10f) } }
                        }
                        // whenToUse is shown only when present and non-empty.
                        e.whenToUse?.let { if (it.isNotEmpty()) ctx.metaLine("何时使用", it)(this) }
                        View {
                            attr { marginTop(14f) }
                            ctx.sheetButton("关闭", ctx.th.ink, ctx.th.labelPrimaryFg) { ctx.detailEntry = null }(this)
                        }
                    }
                }
            }
        }
    }

    // ── 上传 Sheet（仅 full）：zip + 目标分类（全局/工作区）+ overwrite 勾选
    private fun renderUploadSheet(): ViewBuilder {
        val ctx = this
        return {
            vif({ ctx.uploadOpen }) {
                View {
                    attr { absolutePosition(0f, 0f, 0f, 0f); backgroundColor(Color(0x66000000)) }
                    // The scrim ignores taps while busy, so the sheet cannot close during an
                    // install.
                    event { click { if (!ctx.busy) ctx.closeSheets() } }
                }
                View {
                    attr {
                        absolutePosition(left = 0f, bottom = 0f, right = 0f); backgroundColor(ctx.th.bgLayer3); borderRadius(20f, 20f, 0f, 0f); padding(16f); paddingBottom(18f); flexDirection(FlexDirection.COLUMN)
                    }
                    Text { attr { text("上传技能包"); fontSize(17f); fontWeightBold(); color(ctx.th.labelPrimary) } }
                    Text {
                        attr {
                            text("zip ≤ 50 MB · 包里是 <技能名>/SKILL.md"); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary); marginTop(4f)
                        }
                    }
                    // ① 选择 zip
                    Text { attr { text("① 选择 zip"); fontSize(Sk.FONT_CAPTION); fontWeightBold(); color(ctx.th.labelTertiary); marginTop(12f) } }
                    View {
                        attr {
                            // The picker row is 58 high while empty and 54 once a file is shown.
                            height(if (ctx.pickedName.isEmpty()) 58f else 54f); marginTop(6f); borderRadius(12f); backgroundColor(ctx.th.bgLayer2); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER); flexDirection(FlexDirection.ROW)
                        }
                        // File picking is blocked while an install runs.
                        event { click { if (!ctx.busy) ctx.pickZip() } }
                        icon("file", ctx.th.labelSecondary, 20f)
                        Text {
                            attr {
                                text(if (ctx.pickedName.isEmpty()) "点击选择文件" else ctx.pickedName)
                                fontSize(13f); color(if (ctx.pickedName.isEmpty()) ctx.th.labelSecondary else ctx.th.labelPrimary)
                                marginLeft(8f); flex(1f); lines(1); textOverFlowTail()
                            }
                        }
                        if (ctx.pickedName.isNotEmpty()) { Text { attr { text(ctx.pickedSize); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelTertiary); marginLeft(6f) } } }
                    }
                    // ② 安装到
                    Text { attr { text("② 安装到"); fontSize(Sk.FONT_CAPTION); fontWeightBold(); color(ctx.th.labelTertiary); marginTop(12f) } }
                    View {
                        attr { marginTop(6f); height(46f); borderRadius(11f); backgroundColor(ctx.th.bgLayer2); flexDirection(FlexDirection.ROW) }
                        View {
                            attr {
                                // Two-segment toggle: the selected side gets bgBase and the other
                                // is fully transparent via Color(0).
                                flex(1f); marginTop(3f); marginBottom(3f); marginLeft(3f); borderRadius(9f); backgroundColor(if (ctx.targetWorkspace) Color(0) else ctx.th.bgBase); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER); flexDirection(FlexDirection.COLUMN)
                            }
                            event { click { ctx.targetWorkspace = false } }
                            Text {
                                attr { text("全局"); fontSize(12.5f); fontWeightBold(); color(if (ctx.targetWorkspace) ctx.th.labelTertiary else ctx.th.labelPrimary) }
                            }
                        }
                        View {
                            attr {
                                flex(1f); marginTop(3f); marginBottom(3f); marginRight(3f); borderRadius(9f); backgroundColor(if (ctx.targetWorkspace) ctx.th.bgBase else Color(0)); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER); flexDirection(FlexDirection.COLUMN)
                            }
                            event { click { ctx.targetWorkspace = true } }
                            Text {
                                attr {
                                    text("当前工作区"); fontSize(12.5f); fontWeightBold(); color(if (ctx.targetWorkspace) ctx.th.labelPrimary else ctx.th.labelTertiary)
                                }
                            }
                        }
                    }
                    // 同名冲突时的覆盖勾选框
                    vif({ ctx.conflictHint }) {
                        View {
                            attr {
                                marginTop(10f); borderRadius(12f); backgroundColor(Color(0x1AF59E0B)); padding(10f, 12f, 10f, 12f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
                            }
                            // Tapping anywhere on the row toggles overwrite, and the next install
                            // sends the new value.
                            event { click { ctx.overwrite = !ctx.overwrite } }
                            View {
                                attr {
                                    width(20f); height(20f); borderRadius(6f); border(Border(1.5f, BorderStyle.SOLID, ctx.th.warn)); backgroundColor(if (ctx.overwrite) ctx.th.warn else Color(0)); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                                }
                                // The check mark shows only while overwrite is on, over the filled
                                // warn background.
                                vif({ ctx.overwrite }) { icon("check", ctx.th.labelPrimaryFg, 12f) }
                            }
                            Text {
                                attr {
                                    text("目标根已存在同名技能：勾选后按 overwrite 原子替换"); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelPrimary); marginLeft(9f); flex(1f); lines(2); textOverFlowTail()
                                }
                            }
                        }
                    }
                    // 流程错误内联（无错不渲染）
                    vif({ ctx.uploadError.isNotEmpty() }) {
                        Text {
                            attr {
                                // Shows the last inline error from picking, reading, size checking
                                // or the upload.
                                text(ctx.uploadError); fontSize(Sk.FONT_CAPTION); lineHeight(16f); color(ctx.th.danger); marginTop(10f)
                            }
                        }
                    }
                    View {
                        attr { marginTop(14f); height(46f); flexDirection(FlexDirection.ROW) }
                        // 取消 + 安装；busy 时取消无效。
                        View { attr { flex(1f) }; ctx.sheetButton("取消", ctx.th.bgLayer2, ctx.th.labelPrimary) { if (!ctx.busy) ctx.closeSheets() }(this) }
                        View { attr { width(10f) } }
                        View {
                            attr {
                                // Looks disabled when no file is picked or an install is running.
                                // Taps still reach install, which checks both conditions itself.
                                flex(1f); height(46f); borderRadius(12f); backgroundColor(if (ctx.pickedName.isEmpty() || ctx.busy) ctx.th.bgLayer2 else ctx.th.brand); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER)
                            }
                            event { click { ctx.install() } }
                            Text {
                                attr {
                                    text(if (ctx.busy) "安装中…" else "安装"); fontSize(15f); fontWeightBold(); color(if (ctx.pickedName.isEmpty() || ctx.busy) ctx.th.labelTertiary else ctx.th.labelPrimaryFg)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ── toast 浮层 ────────────────────────────────────────────────────────
    private fun renderToast(): ViewBuilder {
        val ctx = this
        return {
            vif({ ctx.toastShow }) {
                View {
                    // Floats 96 above the bottom edge, centred horizontally.
                    attr { absolutePosition(left = 0f, bottom = 96f, right = 0f); alignItems(FlexAlign.CENTER) }
                    View {
                        attr {
                            // Leaves at least 30 of margin on each side. For example, a 390-wide
                            // page caps the toast at 330.
                            backgroundColor(ctx.th.ink); borderRadius(999f); paddingTop(9f); paddingBottom(9f); paddingLeft(18f); paddingRight(18f); maxWidth(ctx.pagerData.pageViewWidth - 60f)
                        }
                        // The text uses bgBase on the ink pill, so it contrasts in either mode.
                        Text { attr { text(ctx.toastText); fontSize(12.5f); color(ctx.th.bgBase) } }
                    }
                }
            }
        }
    }

    // ── 小件 ──────────────────────────────────────────────────────────────
    private fun chip(label: String, bg: Color, fg: Color): ViewBuilder {
        return {
            View {
                attr {
                    // Pill shape from the oversized radius; callers add their own spacers between
                    // chips.
                    backgroundColor(bg); borderRadius(999f); paddingTop(2f); paddingBottom(2f); paddingLeft(7f); paddingRight(7f)
                }
                Text { attr { text(label); fontSize(Sk.FONT_CAPTION); color(fg) } }
            }
        }
    }

    private fun metaLine(k: String, v: String): ViewBuilder {
        val ctx = this
        return {
            View {
                attr { marginTop(9f); flexDirection(FlexDirection.ROW) }
                // A fixed 64-wide key column keeps the values aligned across meta lines.
                Text { attr { text(k); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelCaption); width(64f) } }
                // Values such as long paths are clipped to three lines with an ellipsis.
                Text { attr { text(v); fontSize(Sk.FONT_CAPTION); color(ctx.th.labelSecondary); flex(1f); lines(3); textOverFlowTail() } }
            }
        }
    }

    private fun sheetButton(label: String, bg: Color, fg: Color, onClick: () -> Unit): ViewBuilder {
        return {
            View {
                attr { height(46f); borderRadius(12f); backgroundColor(bg); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                // Runs the caller's action as given; guards such as the busy check live in the
                // callers' lambdas.
                event { click { onClick() } }
                Text { attr { text(label); fontSize(15f); fontWeightBold(); color(fg) } }
            }
        }
    }

    // source → 中文标签（未知透传）
    private fun sourceLabel(source: String): String = when (source) {
        "global" -> "全局"; "builtin" -> "内置"; "workspace" -> "工作区"
        else -> source
    }

    // workspace 用品牌色胶囊，其余中性灰
    private fun sourceChipBg(source: String): Color = if (source == "workspace") th.brandSoft else th.bgLayer1
    /**
     * Workspace gets the brand colours, matching its precedence note. Every other source, known or
     * unknown, is neutral.
     */
    private fun sourceChipFg(source: String): Color = if (source == "workspace") th.brand else th.labelTertiary
}
