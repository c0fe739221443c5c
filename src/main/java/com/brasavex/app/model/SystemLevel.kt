/*
 * Enum of two levels, Info and Error.
 */
package com.brasavex.app.model

enum class SystemLevel { Info, Error }
