package com.bravefen.app

import android.content.Context

class CredStore(ctx: Context) {
  private val prefs = ctx.getSharedPreferences("bravefen", Context.MODE_PRIVATE)

  fun load(): String? = prefs.getString("creds", null)
  fun save(json: String) = prefs.edit().putString("creds", json).apply()
  fun clear() = prefs.edit().remove("creds").apply()
  var tunnelViaCellular
    get() = prefs.getBoolean("tunnel", false)
    set(on) = prefs.edit().putBoolean("tunnel", on).apply()
}

object BuildConfigVersion {
  fun name(ctx: Context): String = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
}
