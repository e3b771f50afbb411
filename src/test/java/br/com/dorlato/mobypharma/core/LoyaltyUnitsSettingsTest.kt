/*
 * Covers the loyalty, units and settings view models against StubServer. It tests the loyalty
 * token cache, the per-customer balance and points, gift buying and its error codes, the unit list
 * with its empty result on failure, and the tenant settings update that fills prefs and
 * ZoneSettings. The customer is chosen by writing prefs.cpf between calls.
 */
package br.com.dorlato.mobypharma.core

import android.view.View
import br.com.dorlato.mobypharma.AppTest
import br.com.dorlato.mobypharma.R
import br.com.dorlato.mobypharma.core.factory.SettingsViewModelFactory
import br.com.dorlato.mobypharma.core.viewmodel.HeadquarterViewModel
import br.com.dorlato.mobypharma.core.viewmodel.LoyaltyViewModel
import br.com.dorlato.mobypharma.core.viewmodel.SettingsViewModel
import br.com.dorlato.mobypharma.data.model.HeadquarterModel
import br.com.dorlato.mobypharma.data.model.LoyaltyGiftModel
import br.com.dorlato.mobypharma.data.model.ZoneSettings
import br.com.dorlato.mobypharma.data.repository.FidelimaxRepository
import br.com.dorlato.mobypharma.data.repository.HeadquarterRepository
import br.com.dorlato.mobypharma.data.repository.SettingsRepository
import br.com.dorlato.mobypharma.view.activity.OnboardingActivity
import br.com.dorlato.mobypharma.view.activity.PickZoneActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoyaltyUnitsSettingsTest : AppTest() {

    private val loyalty by lazy { LoyaltyViewModel(app, SettingsRepository(app), FidelimaxRepository(app)) }
    private val settings by lazy { SettingsViewModelFactory(app).create(SettingsViewModel::class.java) }

    /**
     * Buys the gift with only its id set and returns the response code paired with the error
     * message.
     */
    private fun buy(id: Int) = await(loyalty.buyGift(LoyaltyGiftModel().apply { this.id = id }))!!.let { it.responseCode to it.errorMsg }

    private val customerA = "52998224725"
    private val customerB = "11144477735"

    @Test
    fun loyaltyTokenBalanceGiftsBuyAndPointsOfEachCustomer() {
        prefs.cpf = customerA
        assertNotNull(await(loyalty.getUserToken()))
        assertEquals(250, await(loyalty.getBalance()))
        val gifts = await(loyalty.getGifts())!!
        assertEquals(listOf(100, 250, 600), gifts.map { it.points })
        assertNotNull(await(loyalty.buyGift(gifts[0]))!!.voucher)
        assertEquals(listOf(250, -100), await(loyalty.getPoints())!!.points!!.map { it.points })
        prefs.cpf = customerB
        assertEquals(0, await(loyalty.getBalance()))
        assertEquals(emptyList<Any>(), await(loyalty.getPoints())!!.points)
        // With no cpf the balance is expected to be 0 rather than an error.
        prefs.cpf = null
        assertEquals(0, await(loyalty.getBalance()))
        prefs.cpf = customerA
        // 250 - 100 = 150: customer A's earlier purchase still counts when that customer is chosen
        // again.
        assertEquals(150, await(loyalty.getBalance()))
    }

    @Test
    fun storedTokenIsReusedUntilItExpires() {
        prefs.loyaltyToken = "guardado"
        prefs.loyaltyExpiredAt = System.currentTimeMillis() + 60_000
        // An unexpired stored token is returned as it is, and the stub never issues one.
        assertEquals("guardado", await(loyalty.getUserToken()))
        assertTrue(server.state.loyaltyTokens.isEmpty())
        // One millisecond in the past counts as expired. A new token is then requested, stored in
        // prefs and given a later expiry.
        prefs.loyaltyExpiredAt = System.currentTimeMillis() - 1
        val token = await(loyalty.getUserToken())
        assertEquals(setOf(token), server.state.loyaltyTokens.keys)
        assertEquals(token, prefs.loyaltyToken)
        // 3_000_000 ms is 50 minutes, so the new expiry must lie at least that far ahead.
        assertTrue(prefs.loyaltyExpiredAt > System.currentTimeMillis() + 3_000_000)
    }

    @Test
    fun buyWithoutEnoughPointsGivesTheAppMessage() {
        prefs.cpf = customerA
        await(loyalty.getUserToken())
        val msg = app.getString(R.string.error_loyalty_not_enough_points)
        // For codes 106 and 103 the app's own not-enough-points text replaces the server's
        // message. Code 104 keeps the server's text.
        assertEquals(106 to msg, buy(3))
        assertEquals(104 to "Prêmio não encontrado.", buy(99))
        prefs.cpf = customerB
        assertEquals(103 to msg, buy(1))
    }

    @Test
    fun unitsAreListedAndEmptyOnFailure() {
        val units = HeadquarterViewModel(app, HeadquarterRepository(app))
        assertEquals(listOf(1, 2), await(units.getUnidades())!!.map { (it as HeadquarterModel).id })
        // With the server down, the list is expected to be empty rather than null, and loading to
        // end.
        server.stop()
        assertEquals(emptyList<Any>(), await(units.getUnidades()))
        assertEquals(false, units.loading.value)
    }

    @Test
    fun tenantSettingByKeyAndSettingsUpdate() {
        assertEquals("Braspag", await(settings.getTenantSettingsForKey("MobyPayProvedorPagamento"))!!.value)
        // An unknown key still gives a response object, only with success false.
        assertFalse(await(settings.getTenantSettingsForKey("Nenhuma"))!!.success)
        assertEquals(true, await(settings.updateSettings()))
        assertEquals(server.state.settings["PrivacyTerm"], prefs.privacyTermHTML)
        assertEquals(server.state.settings["LgpdTerm"], prefs.privacyTermLgpdHTML)
        assertEquals(1, prefs.lockers!!.getJSONArray("lockers").getJSONObject(0).getInt("id"))
        // startApp disabled it, and the first update is expected to leave it so.
        assertFalse(ZoneSettings.enabled)

        // The zone settings arrive as a JSON string. Enabling them with type lojasmultifiliais
        // makes the onboarding login button open PickZoneActivity.
        server.state.settings["ZoneSettings"] = """{"enabled":true,"type":"lojasmultifiliais"}"""
        assertEquals(true, await(settings.updateSettings()))
        assertEquals(ZoneSettings.Type.lojasmultifiliais, ZoneSettings.type)
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        onboarding.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals(PickZoneActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component!!.className)
    }

    @Test
    fun badLockersStoreNullAndFailureGivesFalse() {
        // The non-null starting values show that a failed parse overwrites them: lockers become
        // null and ZoneSettings is disabled, even though the update reports true.
        prefs.lockers = JSONObject("{}")
        server.state.settings["Lockers"] = "sem json"
        ZoneSettings.enabled = true
        server.state.settings["ZoneSettings"] = "sem json"
        assertEquals(true, await(settings.updateSettings()))
        assertNull(prefs.lockers)
        assertFalse(ZoneSettings.enabled)
        server.stop()
        assertEquals(false, await(settings.updateSettings()))
        // With the server down the lookup gives null, unlike the unknown-key case above, which
        // gives an object with success false.
        assertNull(await(settings.getTenantSettingsForKey("Lockers")))
    }
}
