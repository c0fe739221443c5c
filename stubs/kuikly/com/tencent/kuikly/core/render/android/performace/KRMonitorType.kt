// Stand-in for Tencent Kuikly (Android render side): the performance monitors a host may ask for
// (the stand-in runs none).
package com.tencent.kuikly.core.render.android.performace

enum class KRMonitorType { LAUNCH, FRAME, MEMORY }
