/*
 * Validates password-change input and turns a ChangePasswordResult into a message. The checks
 * return the first localized rule violation, or null if all pass. The result mapper returns an
 * empty string on success and otherwise a fixed text chosen by the first matching field.
 */
package com.brasavex.app.session

import com.brasavex.app.i18n.AppLang
import com.brasavex.app.i18n.Tr
import com.brasavex.app.net.ChangePasswordResult

/**
 * 改密相关的纯逻辑:
 *   - 改密输入校验;
 *   - 改密结果文案(ChangePasswordResult → message)。
 */

const val MIN_PASSWORD_LENGTH: Int = 6
/** 改密输入校验规则(前端可判定部分);返回 null 表示通过。 */
fun passwordRuleViolation(old: String, new: String, confirm: String, lang: AppLang = AppLang.Chinese): String? {
    // The checks run in order and the first failure wins, so old "abc" with new "abc" reports too
    // short rather than same.
    if (old.isEmpty()) return Tr.t("settings.pwd.viol.enterCurrent", lang)
    if (new.isEmpty()) return Tr.t("settings.pwd.viol.enterNew", lang)
    if (new.length < MIN_PASSWORD_LENGTH) return Tr.f("settings.pwd.viol.tooShort", lang, MIN_PASSWORD_LENGTH.toString())
    if (new == old) return Tr.t("settings.pwd.viol.same", lang)
    if (new != confirm) return Tr.t("settings.pwd.viol.mismatch", lang)
    return null
}

/** 改密结果文案;成功时返回空串。 */
fun changePasswordMessage(r: ChangePasswordResult): String = when {
    // networkError is checked before errorCode, so a network failure ignores any code.
    r.ok -> ""
    r.networkError -> "网络错误，请检查网络后重试"
    r.errorCode == "old-password-wrong" -> "当前口令不正确"
    r.errorCode == "password-too-short" -> "新口令至少 6 位"
    r.errorCode == "same-password" -> "新口令不能和当前口令相同"
    r.errorCode == "bad-request" -> "请求不合法：请重新填写后再试"
    // Status 429 lands here only when no earlier branch matched the error code.
    r.errorCode == "too-many-attempts" || r.httpStatus == 429 -> "当前口令错误次数过多，请 10 分钟后再试"
    r.errorCode == "unauthenticated" -> "登录已失效，请重新登录后再改"
    r.errorCode == "unavailable" -> "服务端暂时不可用，请稍后重试"
    // For an unlisted code, a non-zero status is shown, as in 500 giving "HTTP 500"; a zero status
    // gets the generic text.
    r.httpStatus != 0 -> "改密失败（服务端返回 HTTP ${r.httpStatus}）"
    else -> "改密失败，请稍后重试"
}
