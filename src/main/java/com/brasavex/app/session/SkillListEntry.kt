package com.brasavex.app.session

/**
 * Parsed skill entry (name/description/whenToUse/modelInvocable).
 */
data class SkillListEntry(
    val name: String,
    val description: String,
    val whenToUse: String?,
    val modelInvocable: Boolean,
)
