/*
 * Tests MRGSGpgSavedGamesProxyActivity, which start opens from a caller with a picker intent and a
 * ResultReceiver. Each test initializes MRGService, builds the proxy from the intent that start
 * produced, and checks that the picker is launched for a result. Exactly one result must reach the
 * receiver: the picker's, forwarded under "data", or RESULT_CANCELED with no bundle when the proxy
 * is destroyed first.
 */
package games.my.mrgs.authentication.google.play.internal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import games.my.mrgs.MRGService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MRGSGpgSavedGamesProxyActivityTest {
    private val results = mutableListOf<Pair<Int, Bundle?>>()
    /**
     * With a null handler, send runs onReceiveResult on the calling thread, so results can be
     * checked right after each lifecycle call.
     */
    private val receiver = object : ResultReceiver(null) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            results.add(resultCode to resultData)
        }
    }
    /**
     * The picker action is only compared with what the proxy launches; nothing has to resolve it.
     */
    private val picker = Intent("com.example.SHOW_SAVED_GAMES")

    private fun startIntent(): Intent {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        MRGSGpgSavedGamesProxyActivity.start(caller, picker, receiver)
        // The proxy is not running yet. The intent that start issued is taken here and used to
        // build it.
        return shadowOf(caller).nextStartedActivity
    }

    @Test
    fun forwardsThePickersResultOnce() {
        MRGService.getInstance().initialize()
        val controller = Robolectric.buildActivity(MRGSGpgSavedGamesProxyActivity::class.java, startIntent()).setup()
        val launched = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(picker.action, launched.intent.action)

        val data = Intent().putExtra("snapshot", "slot1")
        // Delivers the result to the proxy as though the picker had returned it.
        shadowOf(controller.get()).receiveResult(launched.intent, Activity.RESULT_OK, data)
        controller.destroy()

        // Exactly one result, so destroying the proxy after it forwarded must not send a second,
        // cancelled one.
        assertEquals(1, results.size)
        assertEquals(Activity.RESULT_OK, results[0].first)
        val forwarded = results[0].second!!.getParcelable<Intent>("data")!!
        assertEquals("slot1", forwarded.getStringExtra("snapshot"))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun aRotationWhileThePickerIsOpenKeepsItsResult() {
        MRGService.getInstance().initialize()
        val controller = Robolectric.buildActivity(MRGSGpgSavedGamesProxyActivity::class.java, startIntent()).setup()
        val launched = shadowOf(controller.get()).nextStartedActivityForResult
        // recreate destroys and rebuilds the activity. No result may be sent during this, and
        // controller.get() then returns the rebuilt instance, which must still forward the
        // picker's result.
        controller.recreate()
        assertEquals(emptyList<Pair<Int, Bundle?>>(), results)

        shadowOf(controller.get()).receiveResult(launched.intent, Activity.RESULT_OK, Intent())
        assertEquals(listOf(Activity.RESULT_OK), results.map { it.first })
    }

    @Test
    fun destroyedBeforeAResultSendsCanceled() {
        MRGService.getInstance().initialize()
        Robolectric.buildActivity(MRGSGpgSavedGamesProxyActivity::class.java, startIntent()).setup().destroy()
        // Destroyed before any result, the proxy reports RESULT_CANCELED with a null bundle.
        assertEquals(listOf(Activity.RESULT_CANCELED to null), results)
    }

    @Test
    fun finishesWithoutLaunchingWhenExtrasAreMissing() {
        MRGService.getInstance().initialize()
        // The intent targets the proxy but carries none of the extras that start adds.
        val intent = Intent(RuntimeEnvironment.getApplication(), MRGSGpgSavedGamesProxyActivity::class.java)
        val activity = Robolectric.buildActivity(MRGSGpgSavedGamesProxyActivity::class.java, intent).setup().get()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
