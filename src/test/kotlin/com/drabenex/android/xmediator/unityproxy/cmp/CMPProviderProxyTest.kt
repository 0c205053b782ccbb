/*
 * Checks CMPProviderProxy's consent flow under Robolectric. Before each test, consent state is
 * reset and a listener is added that records every callback together with the name of the thread
 * it ran on. Each test then drives gatherConsent or the privacy form and reads the recorded events
 * back in order. Because the callbacks are expected on a background thread, reads wait for them. A
 * debug geography chooses between the EEA and non-EEA paths.
 */
package com.drabenex.android.xmediator.unityproxy.cmp

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CMPConsentResultDto
import com.drabenex.android.xmediator.unityproxy.dto.CMPDebugSettingDto
import com.drabenex.android.xmediator.unityproxy.dto.CMPErrorDto
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CMPProviderProxyTest {
    /**
     * Each event is paired with its thread's name. A blocking queue lets the test thread wait for
     * callbacks that another thread delivers.
     */
    private val events = LinkedBlockingQueue<Pair<Any, String>>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun addListener() {
        // Resets first, so consent stored by an earlier test cannot turn this test's first gather
        // into AlreadyGathered.
        CMPProviderProxy.reset(activity)
        CMPProviderProxy.addListener(object : UnityCMPListener {
            override fun onConsentFormShown() = record("form shown")
            override fun onConsentResult(result: CMPConsentResultDto) = record(result)
            override fun onError(error: CMPErrorDto) = record(error)
        })
    }

    private fun record(event: Any) {
        events.add(event to Thread.currentThread().name)
    }

    /**
     * If nothing arrives within five seconds, this fails with a NullPointerException instead of
     * returning null.
     */
    private fun next(): Any = events.poll(5, TimeUnit.SECONDS)!!.first

    private fun gather(geography: Int) {
        CMPProviderProxy.gatherConsent(activity, false, CMPDebugSettingDto(geography))
        // Idling the main looper runs any work posted to the main thread before the test reads
        // events.
        ShadowLooper.idleMainLooper()
    }

    private fun showPrivacyForm(): String? {
        // Starts from a non-null marker, so a callback that never runs can be told apart from
        // onComplete(null), which means success. The answer is read as soon as the call returns,
        // so a later callback leaves "no answer".
        var answer: String? = "no answer"
        CMPProviderProxy.showPrivacyForm(activity, object : UnityShowPrivacyFormCallback {
            override fun onComplete(error: String?) {
                answer = error
            }
        })
        return answer
    }

    @Test
    fun consentInTheEeaIsGatheredThroughTheFormOnceOnTheBackgroundThread() {
        gather(CMPDebugSettingDto.EEA)
        // Takes the raw pair instead of calling next, so it can check which thread delivered the
        // form-shown event.
        val (shown, thread) = events.poll(5, TimeUnit.SECONDS)!!
        assertEquals("form shown", shown)
        assertEquals("unityproxy-background", thread)
        val result = next() as CMPConsentResultDto
        assertEquals(CMPConsentResultDto.Gathered, result.status)
        assertTrue(result.canRequestAds)

        // If this second gather showed the form again, next would return the "form shown" string
        // and the cast would fail.
        gather(CMPDebugSettingDto.EEA)
        assertEquals(CMPConsentResultDto.AlreadyGathered, (next() as CMPConsentResultDto).status)
    }

    @Test
    fun outsideTheEeaNoFormIsNeededAndThePrivacyFormFails() {
        gather(CMPDebugSettingDto.NotEEA)
        val result = next() as CMPConsentResultDto
        assertEquals(CMPConsentResultDto.AlreadyGathered, result.status)
        assertTrue(result.canRequestAds)
        assertFalse(CMPProviderProxy.isPrivacyFormAvailable(activity))
        assertEquals("Privacy options form is not required", showPrivacyForm())
    }

    @Test
    fun thePrivacyFormUpdatesConsentAndResetForgetsIt() {
        gather(CMPDebugSettingDto.EEA)
        // Drains the form-shown event and the Gathered result before the privacy form is used.
        next()
        next()
        assertTrue(CMPProviderProxy.isPrivacyFormAvailable(activity))
        assertNull(showPrivacyForm())
        assertEquals(CMPConsentResultDto.PrivacyOptionsUpdated, (next() as CMPConsentResultDto).status)

        CMPProviderProxy.reset(activity)
        assertFalse(CMPProviderProxy.isPrivacyFormAvailable(activity))
    }

    @Test
    fun aFailedUpdateReachesTheListenerAsAnError() {
        // A finishing activity makes the consent update fail. The test expects that failure as
        // RequirementsUpdateFailed, carrying the failure's own code.
        activity.finish()
        gather(CMPDebugSettingDto.EEA)
        val error = next() as CMPErrorDto
        assertEquals(CMPErrorDto.RequirementsUpdateFailed, error.type)
        assertEquals(1, error.cmpCode)
    }
}
