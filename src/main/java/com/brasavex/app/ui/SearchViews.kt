package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.i18n.Tr
import com.brasavex.app.session.SessionSearch
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal const val SEARCH_DEBOUNCE_MS = 260L

/**
 * The workspace block header, height 40. It has two faces the drawer toggles between:
 *
 * - default: the workspace caption + 搜索会话 / 视图与筛选 / 添加工作区 icons;
 * - search mode (tapping 搜索会话 turns it on): a rounded field with a live
 *   [Input] (search icon + text field + clear button) and a 取消 button that
 *   restores the header.
 *
 * 视图与筛选 toggles [WorkspaceUi.popOpen]; 添加工作区 opens the creation dialog.
 */
fun MainPage.renderWorkspaceRow(panelW: Float? = null): ViewContainer<*, *>.() -> Unit =
    {
        // When [panelW] is set the row takes that fixed width instead of a
        // share of the page width.
        View {
            attr {
                // Without a fixed width the row takes 78% of the page: a 400-wide page gives 312.
                // Search rows use the same share so they line up with this header.
                width(panelW ?: this@renderWorkspaceRow.pagerData.pageViewWidth * 0.78f)
                height(40f)
                padding(top = 2f, left = 16f, bottom = 2f, right = 6f)
                flexDirection(FlexDirection.ROW)
                alignItems(FlexAlign.CENTER)
            }
            // The two faces test opposite conditions, so exactly one is drawn at any time.
            vif({ !searchUi.open }) {
                // The header reads as a section caption, not a row name.
                Text {
                    attr {
                        flex(1f)
                        text(Tr.t("drawer.wsHeader"))
                        fontSize(Sk.FONT_BODY)
                        fontWeightBold()
                        color(th.labelSecondary)
                    }
                }
                workspaceRowIcon("search", 21f, "搜索会话") {
                    // The view-options popover is closed first so it is not left open behind the
                    // search field.
                    workspaceUi.popOpen = false
                    searchUi.begin()
                }.invoke(this)
                workspaceRowIcon("view_options", 18f, "视图与筛选") { workspaceUi.popOpen = !workspaceUi.popOpen }.invoke(this)
                workspaceRowIcon("workspace_add", 19f, "添加工作区") { workspaceUi.openDialog() }.invoke(this)
            }
            vif({ searchUi.open }) {
                // Search bar: search icon + text field + clear button in a rounded filled bar.
                View {
                    // The bar is 32 tall inside the 40 row minus 2+2 padding. The 1px border
                    // leaves 30 inside, which is the height the input gets.
                    attr { flex(1f); height(32f); borderRadius(10f); backgroundColor(th.bgLayer2); border(Border(1f, BorderStyle.SOLID, th.borderL2)); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER); padding(left = 8f, right = 6f) }
                    icon("search", th.labelTertiary, 15f)
                    Input {
                        // The field is kept on the search state so that state can reach the live
                        // input.
                        ref { searchUi.inputRef = it }
                        attr {
                            flex(1f); height(30f); fontSize(Sk.FONT_BODY); placeholder("搜索会话"); placeholderColor(th.labelCaption)
                            color(th.labelPrimary); backgroundColor(Color(0)); margin(left = 6f, right = 6f)
                        }
                        event {
                            // Every keystroke is handed to the search state.
                            textDidChange { searchUi.onText(it.text) }
                            // Keep the results in view when the keyboard changes height.
                            keyboardHeightChange { onKeyboardHeightChanged(it.height) }
                        }
                    }
                    // No clear button while the query is empty.
                    vif({ searchUi.query.isNotEmpty() }) {
                        View {
                            // A radius of half the 22 side makes this a circle.
                            attr { width(22f); height(22f); borderRadius(11f); backgroundColor(th.borderL3); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                            event { click { searchUi.clearQuery() } }
                            icon("close", th.bgLayer1, 11f)
                        }
                    }
                }
                // 取消 — leaves search mode.
                View {
                    attr { width(40f); height(32f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                    event { click { searchUi.cancel() } }
                    Text { attr { text("取消"); fontSize(Sk.FONT_SECONDARY); color(th.brand) } }
                }
            }
        }
    }

/**
 * A workspace-header control drawn like a nav-bar button: glyph inside a
 * 40x40 hit cell.
 */
private fun MainPage.workspaceRowIcon(name: String, size: Float, label: String, onClick: () -> Unit): ViewContainer<*, *>.() -> Unit =
    {
        View {
            // The hit cell stays 40x40 whatever the glyph size (18 to 21), so all three icons have
            // the same tap area.
            attr { width(40f); height(40f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
            event { click { onClick() } }
            icon(name, th.labelPrimary, size)
        }
    }

/** One list row for a [SearchListRow] in search mode. */
fun MainPage.renderSearchListRow(row: SearchListRow, panelW: Float? = null, closeAfter: Boolean = true): ViewContainer<*, *>.() -> Unit {
    // The time is read once when the row is built. Ages stay fixed until the list is rebuilt.
    val now = BrasaVex.nowMs()
    // Fixed width override when [panelW] is set (see renderWorkspaceRow).
    val w = panelW ?: pagerData.pageViewWidth * 0.78f
    return when (row) {
        is SearchListRow.Section -> {
            {
                View {
                    attr { width(w); padding(top = 12f, left = 16f, bottom = 4f, right = 16f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
                    Text { attr { flex(1f); text(row.text); fontSize(Sk.FONT_CAPTION); fontWeightBold(); color(th.labelTertiary) } }
                    Text { attr { text("${row.count}"); fontSize(Sk.FONT_CAPTION); color(th.labelCaption) } }
                }
            }
        }
        is SearchListRow.Hit -> {
            val r = row.row
            // The explicit type lets this lambda take a view container as receiver. A lambda in a
            // plain val has no expected type to infer it from.
            val hitRow: ViewContainer<*, *>.() -> Unit = {
                View {
                    // Sessions with a running turn lead with an ongoingMatrix beacon.
                    attr { width(w); padding(top = 8f, left = 16f, bottom = 10f, right = 16f); flexDirection(FlexDirection.COLUMN) }
                    event {
                        click {
                            // Search mode is left before the session opens, so the header is back
                            // to its default face when the drawer is next shown.
                            searchUi.cancel()
                            childParentSession = ""
                            BrasaVex.openSession(r.sessionId)
                            // With closeAfter=false the page stays as it is;
                            // otherwise the drawer closes.
                            if (closeAfter) closeDrawer()
                        }
                    }
                    View {
                        attr { flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
                        vif({ r.running }) {
                            ongoingMatrix(10f).invoke(this)
                            View { attr { width(8f) } }
                        }
                        Text {
                            // A blank title falls back to 新会话 rather than an empty line.
                            attr { flex(1f); text(r.title.ifBlank { "新会话" }); fontSize(Sk.FONT_BODY); lines(1); textOverFlowTail(); color(if (r.running) th.brand else th.labelPrimary) }
                        }
                        // Ages are formatted for the active language.
                        Text { attr { text(SessionSearch.relativeTime(r.updatedAt, now, Tr.locale())); fontSize(Sk.FONT_CAPTION); color(th.labelCaption) } }
                    }
                    // Hits without a snippet are a single line.
                    vif({ r.snippet.isNotEmpty() }) {
                        Text { attr { text(r.snippet); fontSize(Sk.FONT_SECONDARY); lineHeight(Sk.FONT_SECONDARY_LINE); lines(2); textOverFlowTail(); color(th.labelSecondary); margin(top = 3f) } }
                    }
                }
            }
            hitRow
        }
        // Note: "failed" gets a 重试 pill that reruns the current query;
        // other kinds are a plain caption.
        is SearchListRow.Note -> {
            {
            View {
                attr { width(w); padding(top = 10f, left = 16f, bottom = 12f, right = 16f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
                Text {
                    // Only the exact kind "failed" gets the danger colour. Any other kind string
                    // is drawn as a caption.
                    attr { flex(1f); text(row.text); fontSize(Sk.FONT_CAPTION); lineHeight(Sk.FONT_SECONDARY_LINE); color(if (row.kind == "failed") th.danger else th.labelCaption) }
                }
                vif({ row.kind == "failed" }) {
                    View {
                        // A radius of half the 26 height gives the pill shape.
                        attr { height(26f); padding(left = 12f, right = 12f); borderRadius(13f); backgroundColor(th.ink); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
                        // The retry reads the query at tap time, so it reruns whatever the field
                        // holds now, not necessarily the query that failed.
                        event { click { BrasaVex.searchSessions(searchUi.query) } }
                        Text { attr { text("重试"); fontSize(Sk.FONT_CAPTION); color(Color.WHITE) } }
                    }
                }
            }
            }
        }
    }
}
