package com.brasavex.app.model

/** SearchCard 里的一个组——一个文件和它所包含的命中行。 */
data class SearchGroup(val path: String, val hits: List<SearchHit>)
