package com.brasavex.app.session

/**
 * skill 能力档位，三级：FULL > LIST > NONE。
 */
enum class SkillCap { NONE, LIST, FULL }
