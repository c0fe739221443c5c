/*
 * Snapshots an account's epoch, owner id and cookie when an async operation starts. Later
 * write-backs run only under a lock, and only if the live identity still matches exactly and no
 * logout is in progress.
 */
package com.brasavex.app

import com.brasavex.app.sync.SkLock

/** 当前账号身份快照：会话代次、登录 owner id、cookie 与是否正在退出。 */
data class AccountNow(
    val epoch: Long,
    val ownerId: String?,
    val gwsid: String?,
    val logoutInProgress: Boolean,
)

/** 异步操作发起时捕获的账号身份；回写前经 [verify] 比对，账号已切换则作废。 */
class AccountOperation private constructor(
    val epoch: Long,
    val ownerId: String?,
    private val gwsid: String?,
) {
    /** 与 [now] 是否仍是同一账号、同一代次，且不在退出中。 */
    internal fun matches(now: AccountNow): Boolean =
        !now.logoutInProgress && now.epoch == epoch && now.ownerId == ownerId && now.gwsid == gwsid

    companion object {
        /**
         * Calls [current] once. The logout flag is not stored, because [matches] only checks it
         * against the live value.
         */
        fun capture(current: () -> AccountNow): AccountOperation {
            val now = current()
            return AccountOperation(now.epoch, now.ownerId, now.gwsid)
        }
    }
}

/** 在 [lock] 内比对 [op] 与 [current]：仍是同一账号则执行 [block] 并返回其结果，否则返回 null。 */
internal fun <T> verify(op: AccountOperation, lock: SkLock, current: () -> AccountNow, block: () -> T): T? =
    lock.withLock { if (op.matches(current())) block() else null }
