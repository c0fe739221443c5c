// Stand-in for Tencent Kuikly (Android render side): IKuiklyRenderExport, where a host would add
// its own modules and views (this project adds none), and KuiklyRenderViewContext.
package com.tencent.kuikly.core.render.android

import android.content.Context

interface IKuiklyRenderExport

/** The render view's context, handed to image adapters. */
class KuiklyRenderViewContext(val context: Context)
