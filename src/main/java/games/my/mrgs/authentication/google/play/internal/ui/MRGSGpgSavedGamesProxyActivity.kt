/*
 * Launches a given intent for result on behalf of a caller that has no result hook of its own, and
 * forwards the outcome through a ResultReceiver carried in the start intent. start packs the
 * target intent and receiver into one bundle. onCreate unpacks them on first creation and launches
 * the target. The launcher callback sends the result code with the returned intent and then
 * finishes. An AtomicBoolean keeps the receiver to one answer: the real result, or RESULT_CANCELED
 * if the activity is destroyed first for any reason other than a configuration change.
 */
package games.my.mrgs.authentication.google.play.internal.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import java.util.concurrent.atomic.AtomicBoolean

class MRGSGpgSavedGamesProxyActivity : AppCompatActivity() {

    private val wasResultSent = AtomicBoolean(false)
    /**
     * Registered during construction, as registration must happen before the activity starts. The
     * returned Intent is nested under DATA_KEY in a new bundle.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (wasResultSent.compareAndSet(false, true)) {
            val data = Bundle().apply {
                putParcelable(DATA_KEY, result.data)
            }
            resultReceiver?.send(result.resultCode, data)
            finish()
        }
    }

    private var extraData: Bundle? = null
    /**
     * Read from the launch intent, which a recreation keeps, so the launcher still reports a result
     * that arrives after the recreation.
     */
    private var resultReceiver: ResultReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MRGSLog.d("MRGSGpgSavedGamesProxyActivity#onCreate")

        // This exit happens before the receiver is read, so the caller gets no result at all.
        if (!MRGService.getInstance().isInitialized) {
            Log.d("MRGSGpgSavedGamesProxyActivity", "MRGService is not initialized yet")
            finish()
            return
        }

        // Skipped on recreation so the target is not launched twice. A result for a launch made
        // before recreation comes back through the launcher registration.
        if (savedInstanceState == null) {
            extraData = intent?.getBundleExtra(DATA_KEY)
            if (extraData == null || extraData!!.isEmpty) {
                MRGSLog.error("MRGSGpgSavedGamesProxyActivity extra data cannot be null or empty.")
                finish()
                return
            }

            val intentToLaunch: Intent? = BundleCompat.getParcelable(extraData!!, INTENT_KEY, Intent::class.java)
            if (intentToLaunch == null) {
                MRGSLog.error("MRGSGpgSavedGamesProxyActivity intentToLaunch cannot be null.")
                finish()
                return
            }
            resultReceiver = BundleCompat.getParcelable(extraData!!, RESULT_KEY, ResultReceiver::class.java)
            if (resultReceiver == null) {
                MRGSLog.error("MRGSGpgSavedGamesProxyActivity resultReceiver cannot be null.")
                finish()
                return
            }
            launcher.launch(intentToLaunch)
        } else {
            resultReceiver = intent?.getBundleExtra(DATA_KEY)
                ?.let { BundleCompat.getParcelable(it, RESULT_KEY, ResultReceiver::class.java) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This fails if the launcher already reported, so the receiver never hears both answers.
        // If the receiver was never read, nothing is sent. A configuration change sends nothing, as
        // the recreated activity still waits for the launched one.
        if (!isChangingConfigurations && wasResultSent.compareAndSet(false, true)) {
            MRGSLog.error("MRGSGpgSavedGamesProxyActivity#onDestroy")
            resultReceiver?.send(RESULT_CANCELED, null)
        }
    }

    companion object {
        private const val DATA_KEY: String = "data"
        private const val INTENT_KEY: String = "intent_to_launch"
        private const val RESULT_KEY: String = "result_receiver"

        /**
         * Both values sit in one bundle under DATA_KEY, which onCreate requires to be present and
         * non-empty.
         */
        fun start(context: Context, intentToLaunch: Intent, resultReceiver: ResultReceiver) {
            val intent = Intent(context, MRGSGpgSavedGamesProxyActivity::class.java)
            val data = Bundle().apply {
                putParcelable(INTENT_KEY, intentToLaunch)
                putParcelable(RESULT_KEY, resultReceiver)
            }
            intent.putExtra(DATA_KEY, data)
            context.startActivity(intent)
        }
    }
}
