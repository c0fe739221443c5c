/*
 * Shared preference key names for the gwsid and login owner.
 */
package com.brasavex.app.net

const val PREF_GWSID = "sk-gwsid"
const val PREF_ASR_KEY = ""
const val PREF_OWNER_ID = "sk-login-owner-id"
