/*
 * Builds the workspace drawer, the view-options popup and the new-workspace dialog as Kuikly
 * ViewBuilder lambdas, all as MainPage extensions that read workspaceUi for state and th for
 * colours. renderDrawerRows walks workspaceUi.rows and hands each row to renderDrawerRow, which
 * draws a group header, a session row or a note depending on the row's variant. Group headers
 * toggle folding on tap. Except for the reserved keys "__unfiled__" and "__archived__", they also
 * open a workspace menu on long press and offer a new-session button. The popup and the dialog are
 * built only while workspaceUi.popOpen or dialogOpen is true, and a tap on their backdrop closes
 * them.
 */
package com.brasavex.app.ui

import com.brasavex.app.BrasaVex
import com.brasavex.app.i18n.Tr
import com.brasavex.app.model.DrawerRowUi
import com.brasavex.app.model.SessionGroup
import com.brasavex.app.model.SessionOrder
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// ════════════════ 工作区抽屉内容 + 视图选项弹层 + 新建工作区弹层 ════════════

/**
 * 工作区抽屉内容 —— 逻辑成组标题 + 会话行。
 * closeAfter 表示点选会话后是否收起抽屉。
 */
fun MainPage.renderDrawerRows(panelW: Float? = null, closeAfter: Boolean = true): ViewBuilder {
  return {
    // The note line is added only when the note text is non-empty.
    if (workspaceUi.note.isNotEmpty()) Text {
      attr {
        text(workspaceUi.note); fontSize(Sk.FONT_CAPTION); color(th.labelTertiary); margin(6f, 16f, 2f, 16f)
      }
    }
    // Each row's builder from renderDrawerRow is invoked at once with (), so its views land inside
    // this list.
    vforIndex({ workspaceUi.rows }) { row, _, _ ->
      renderDrawerRow(row, panelW, closeAfter)()
    }
  }
}

fun MainPage.renderDrawerRow(
  row: DrawerRowUi,
  panelW: Float? = null,
  closeAfter: Boolean = true
): ViewBuilder {
  // The width is fixed when the builder is created, and a null panelW falls back to
  // drawerPanelW().
  val pw = panelW ?: drawerPanelW()
  return {
    when (row) {
    is DrawerRowUi.Group -> View {
      attr {
        width(pw); padding(10f, 10f, 4f, 16f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER)
      }
      event {
        click { workspaceUi.toggleFold(row.key) }
        // Reserved groups get no long-press menu; the third argument passed to openWorkspaceMenu
        // is always true here.
        longPress { if (row.key != "__unfiled__" && row.key != "__archived__") openWorkspaceMenu(row.key, row.title, true) }
      }
      icon(if (row.folded) "chevron_right" else "chevron_down", th.labelTertiary, 14f)
      Text { attr { text(row.title); fontSize(Sk.FONT_SECONDARY); fontWeightBold(); color(th.labelSecondary); margin(left = 4f); flex(0f) } }
      Text { attr { text(row.count.toString()); fontSize(Sk.FONT_CAPTION); color(th.labelCaption); margin(left = 6f); flex(1f) } }
      if (row.key != "__unfiled__" && row.key != "__archived__") {
        // The path is capped at 0.436 of the panel width, so for pw = 300 it is at most 130.8 and
        // ends with a tail ellipsis on one line.
        Text { attr { text(row.path); fontSize(Sk.FONT_CAPTION); color(th.labelCaption); lines(1); textOverFlowTail(); maxWidth(0.436f * pw) } }
        View {
          attr { width(40f); height(40f); justifyContent(FlexJustifyContent.CENTER); alignItems(FlexAlign.CENTER) }
          event { click {
            // Reset childParentSession before BrasaVex.newSession, so no earlier value is still
            // set when the new session is created.
            childParentSession = ""
            BrasaVex.newSession(row.key)
            // When closeAfter is false, the drawer stays open after the new session is started.
            if (closeAfter) closeDrawer()
          } }
          icon("new_session", th.labelSecondary, 16f)
        }
      }
    }
    is DrawerRowUi.Session -> renderSessionRow(row.session, closeAfter)()
    is DrawerRowUi.Note -> Text { attr { text(row.text); fontSize(Sk.FONT_CAPTION); color(th.labelCaption); margin(2f, 34f, 8f, 16f) } }
    }
  }
}

/** 视图选项弹层 —— 分组/排序单选，选后即时生效。 */
fun MainPage.renderViewOptions(panelW: Float? = null): ViewBuilder {
  // With no panelW, the popup uses 78% of the page width, so a 400-wide page gives w = 312.
  val w = panelW ?: (pagerData.pageViewWidth * 0.78f)
  return {
    vif({ workspaceUi.popOpen }) {
      // backdrop
      View {
        // A fully transparent backdrop fills the page, so a tap outside the panel closes the
        // popup.
        attr { absolutePosition(0f, 0f, 0f, 0f); backgroundColor(Color(0x0)) }
        event { click { workspaceUi.popOpen = false } }
      }
      View {
        attr {
          // For w = 312, the panel sits 152 from the top and 43.68 from the left, and it is 255.84
          // wide.
          absolutePosition(152f, w * 0.14f); width(w * 0.82f); padding(top = 10f, bottom = 10f)
          borderRadius(16f); backgroundColor(th.bgLayer3)
          border(Border(0.5f, BorderStyle.SOLID, th.borderL2))
          flexDirection(FlexDirection.COLUMN)
        }
        viewOptionSection(Tr.t("viewOptions.grouping"))()
        // Each SessionGroup entry becomes one item whose label key comes from the enum name. The
        // check mark follows the current setting, and choosing an item stores a copy of the
        // settings and closes the popup.
        for (g in SessionGroup.entries) viewOptionItem(Tr.t("viewOptions.${g.name}"), BrasaVex.settings.value.sessionGroup == g) {
          BrasaVex.updateSettings { it.copy(sessionGroup = g) }; workspaceUi.popOpen = false
        }()
        View { attr { height(0.5f); backgroundColor(th.borderL2); margin(6f, 12f, 6f, 12f) } }
        viewOptionSection(Tr.t("viewOptions.ordering"))()
        // Ordering works the same way as grouping, but it writes sessionOrder.
        for (o in SessionOrder.entries) viewOptionItem(Tr.t("viewOptions.${o.name}"), BrasaVex.settings.value.sessionOrder == o) {
          BrasaVex.updateSettings { it.copy(sessionOrder = o) }; workspaceUi.popOpen = false
        }()
      }
    }
  }
}

private fun MainPage.viewOptionSection(title: String): ViewBuilder {
  return { Text { attr { text(title); fontSize(Sk.FONT_CAPTION); color(th.labelTertiary); margin(4f, 16f, 4f, 16f) } } }
}

/**
 * Draws one 44-high tappable row that runs onClick and shows a check icon only when selected is
 * true.
 */
private fun MainPage.viewOptionItem(label: String, selected: Boolean, onClick: () -> Unit): ViewBuilder {
  return {
    View {
      attr { height(44f); padding(left = 16f, right = 16f); flexDirection(FlexDirection.ROW); alignItems(FlexAlign.CENTER) }
      event { click { onClick() } }
      Text { attr { text(label); flex(1f); fontSize(Sk.FONT_BODY); color(th.labelPrimary) } }
      if (selected) icon("check", th.labelPrimary, 18f)
    }
  }
}

/** 新建工作区弹层 —— 名称 + 取消/创建。 */
fun MainPage.renderNewWorkspaceDialog(): ViewBuilder {
  // The state holder is captured once, so every handler below refers to the same workspaceUi
  // object.
  val ui = workspaceUi
  return {
    vif({ ui.dialogOpen }) {
      View {
        // The alpha byte 0x66 dims the page behind the dialog, and a tap on it closes the dialog.
        attr { absolutePosition(0f, 0f, 0f, 0f); backgroundColor(Color(0x66000000)) }
        event { click { ui.closeDialog() } }
      }
      View {
        attr {
          // The left offset of 23% plus the width of 54% leaves 23% on the right, so the dialog is
          // centred horizontally.
          absolutePosition(240f, pagerData.pageViewWidth * 0.23f); width(pagerData.pageViewWidth * 0.54f)
          padding(18f, 16f, 14f, 16f); borderRadius(18f); backgroundColor(th.bgLayer3)
          flexDirection(FlexDirection.COLUMN)
        }
        Text { attr { text(Tr.t("ws.createTitle")); fontSize(16f); fontWeightBold(); color(th.labelPrimary) } }
        Text { attr { text(Tr.t("ws.createNote")); fontSize(Sk.FONT_CAPTION); lineHeight(18f); color(th.labelTertiary); margin(top = 4f) } }
        Input {
          // The Input view is kept in ui.nameRef, so code outside this builder can reach the
          // field.
          ref { ui.nameRef = it }
          attr {
            height(36f); fontSize(Sk.FONT_BODY); color(th.labelPrimary)
            placeholder(Tr.t("ws.namePlaceholder")); placeholderColor(th.labelCaption)
            backgroundColor(Color(0x0)); margin(top = 8f)
          }
          event {
            // ui.name mirrors every edit, and both the return key and the create button call
            // ui.submit().
            textDidChange { ui.name = it.text }
            inputReturn { ui.submit() }
            keyboardHeightChange { onKeyboardHeightChanged(it.height) }
          }
        }
        View { attr { height(0.5f); backgroundColor(th.borderL2); margin(bottom = 8f) } }
        // The error line appears only while ui.error holds text.
        vif({ ui.error.isNotEmpty() }) { Text { attr { text(ui.error); fontSize(Sk.FONT_CAPTION); color(th.danger); margin(bottom = 6f) } } }
        View {
          attr { flexDirection(FlexDirection.ROW); justifyContent(FlexJustifyContent.FLEX_END); alignItems(FlexAlign.CENTER) }
          View {
            attr { padding(8f, 14f, 8f, 14f) }
            event { click { ui.closeDialog() } }
            Text { attr { text(Tr.t("common.cancel")); fontSize(Sk.FONT_BODY); color(th.labelSecondary) } }
          }
          View {
            attr { padding(8f, 14f, 8f, 6f) }
            event { click { ui.submit() } }
            // While busy, the button shows the creating label in the caption colour instead of the
            // brand colour, although the tap still calls ui.submit().
            Text { attr { text(Tr.t(if (ui.busy) "ws.creating" else "ws.create")); fontSize(Sk.FONT_BODY); fontWeightBold(); color(if (ui.busy) th.labelCaption else th.brand) } }
          }
        }
      }
    }
  }
}
