// Stand-in for Tencent Kuikly (core annotations): @Page, a page-name marker (pages are
// registered by hand through BridgeManager.registerPageRouter).
package com.tencent.kuikly.core.annotations

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS)
annotation class Page(val name: String = "")
