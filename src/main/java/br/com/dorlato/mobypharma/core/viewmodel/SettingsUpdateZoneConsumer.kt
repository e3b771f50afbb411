/*
 * Second step of the settings chain: parses the zone setting into the shared ZoneSettings object,
 * then always moves on to lockers, so a bad zone value never ends the refresh.
 */
package br.com.dorlato.mobypharma.core.viewmodel

import br.com.dorlato.mobypharma.data.model.ZoneSettings
import br.com.dorlato.mobypharma.data.remote.mobyPharma.Response
import io.reactivex.functions.Consumer
import org.json.JSONObject

/**
 * Sets ZoneSettings from the tenant's zone mode, e.g. {"enabled": true, "type": "lojasmultifiliais"};
 * a missing or unreadable setting leaves zones off. Then the lockers setting is asked.
 */
internal class SettingsUpdateZoneConsumer(private val settingsConsumer: SettingsUpdateSettingsConsumer) : Consumer<Response.TenantSettingsForKey?> {
    override fun accept(setting: Response.TenantSettingsForKey?) {
        val zone = try {
            JSONObject(setting?.value)
        } catch (e: Exception) {
            null
        }
        // A failed parse or an absent key gives false.
        ZoneSettings.enabled = zone?.optBoolean("enabled") == true
        // Only an exact match of a constant name sets type; any other text leaves it null.
        ZoneSettings.type = ZoneSettings.Type.values().firstOrNull { type -> type.name == zone?.optString("type") }
        settingsConsumer.updateLockers()
    }
}
