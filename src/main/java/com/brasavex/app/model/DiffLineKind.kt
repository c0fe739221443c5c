package com.brasavex.app.model

/** diff 行种类：Add/Del 为增删行；Context 为上下文行；Gap 为省略占位。 */
enum class DiffLineKind { Add, Del, Context, Gap }
