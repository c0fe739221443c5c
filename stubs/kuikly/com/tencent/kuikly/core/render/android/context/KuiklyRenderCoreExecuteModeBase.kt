// Stand-in for Tencent Kuikly (Android render side): the core execute mode; page code runs on the
// JVM in this process.
package com.tencent.kuikly.core.render.android.context

abstract class KuiklyRenderCoreExecuteModeBase {
    object JVM : KuiklyRenderCoreExecuteModeBase() {
        override fun toString(): String = "JVM"
    }
}
