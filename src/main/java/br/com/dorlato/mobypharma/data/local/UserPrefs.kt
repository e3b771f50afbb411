/*
 * Wraps one private SharedPreferences file in typed properties. Each getter reads its key on every
 * access, and each setter writes with apply(), which updates memory at once and saves to disk in
 * the background. Nullable Int properties check contains() so an unset key reads as null rather
 * than 0. clear() removes only the keys in USER_KEYS.
 */
package br.com.dorlato.mobypharma.data.local

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The signed-in user and app settings, kept in SharedPreferences "user_prefs". A null value
 * removes its key. birthday is "yyyy-MM-dd"; loyaltyExpiredAt is epoch milliseconds.
 */
class UserPrefs(context: Context) {

    /**
     * The application context keeps this object from holding an Activity even when it is built
     * from one.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    var name: String?
        get() = prefs.getString("name", null)
        set(value) = putString("name", value)

    var email: String?
        get() = prefs.getString("email", null)
        set(value) = putString("email", value)

    var phone: String?
        get() = prefs.getString("phone", null)
        set(value) = putString("phone", value)

    var cpf: String?
        get() = prefs.getString("cpf", null)
        set(value) = putString("cpf", value)

    var birthday: String?
        get() = prefs.getString("birthday", null)
        set(value) = putString("birthday", value)

    var gender: Int?
        get() = getInt("gender")
        set(value) = putInt("gender", value)

    var userId: Int?
        get() = getInt("userId")
        set(value) = putInt("userId", value)

    var accessToken: String?
        get() = prefs.getString("accessToken", null)
        set(value) = putString("accessToken", value)

    var refreshToken: String?
        get() = prefs.getString("refreshToken", null)
        set(value) = putString("refreshToken", value)

    /**
     * Boolean flags read false when unset; their setters always write a value instead of removing
     * the key.
     */
    var logged: Boolean
        get() = prefs.getBoolean("logged", false)
        set(value) = prefs.edit().putBoolean("logged", value).apply()

    var loginSkipped: Boolean
        get() = prefs.getBoolean("loginSkipped", false)
        set(value) = prefs.edit().putBoolean("loginSkipped", value).apply()

    /**
     * updatedFrom4 and privacyTermAccepted are not in USER_KEYS, so they survive clear().
     */
    var updatedFrom4: Boolean
        get() = prefs.getBoolean("updatedFrom4", false)
        set(value) = prefs.edit().putBoolean("updatedFrom4", value).apply()

    var privacyTermAccepted: Boolean
        get() = prefs.getBoolean("privacyTermAccepted", false)
        set(value) = prefs.edit().putBoolean("privacyTermAccepted", value).apply()

    var privacyTermHTML: String?
        get() = prefs.getString("privacyTermHTML", null)
        set(value) = putString("privacyTermHTML", value)

    var privacyTermLgpdHTML: String?
        get() = prefs.getString("privacyTermLgpdHTML", null)
        set(value) = putString("privacyTermLgpdHTML", value)

    /** Stored as JSON text; null when absent or not a JSON object. */
    var lockers: JSONObject?
        get() = prefs.getString("lockers", null)?.let {
            try {
                JSONObject(it)
            } catch (e: Exception) {
                null
            }
        }
        set(value) = putString("lockers", value?.toString())

    var loyaltyToken: String?
        get() = prefs.getString("loyaltyToken", null)
        set(value) = putString("loyaltyToken", value)

    /**
     * Reads 0 when unset; like the flags, it has no null state.
     */
    var loyaltyExpiredAt: Long
        get() = prefs.getLong("loyaltyExpiredAt", 0L)
        set(value) = prefs.edit().putLong("loyaltyExpiredAt", value).apply()

    var zoneId: Int?
        get() = getInt("zoneId")
        set(value) = putInt("zoneId", value)

    /** Logout: drops the user's data and tokens; app settings (terms, lockers, zone) stay. */
    fun clear() {
        val editor = prefs.edit()
        // All removals go through one editor and one apply(), so they land together; keys never
        // set are ignored.
        for (key in USER_KEYS) editor.remove(key)
        editor.apply()
    }

    private fun putString(key: String, value: String?) {
        // Removing the key, rather than storing null, lets getString fall back to its null
        // default.
        if (value == null) prefs.edit().remove(key).apply() else prefs.edit().putString(key, value).apply()
    }

    /**
     * getInt needs a default, so contains() tells a stored 0 apart from no value: userId stored as
     * 0 reads 0, and a userId never set reads null.
     */
    private fun getInt(key: String): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null

    private fun putInt(key: String, value: Int?) {
        if (value == null) prefs.edit().remove(key).apply() else prefs.edit().putInt(key, value).apply()
    }

    companion object {
        /**
         * A new per-user key must be listed here, or its value outlives logout.
         */
        private val USER_KEYS = listOf(
            "name", "email", "phone", "cpf", "birthday", "gender", "userId", "accessToken",
            "refreshToken", "logged", "loginSkipped", "loyaltyToken", "loyaltyExpiredAt"
        )
    }
}
