/*
 * Fetches the Firebase Analytics app instance id entirely through reflection, so no compile-time
 * Firebase dependency is needed. A non-null id is cached. The first failure sets a flag that makes
 * every later call return null at once.
 */
package games.my.mrgs.internal.utils

import android.content.Context

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSReflection

import java.util.concurrent.TimeUnit

object FirebaseUtils {

    private const val TIMEOUT = 30_000L
    private const val CLASS_FIREBASE = "com.google.firebase.analytics.FirebaseAnalytics"
    private const val CLASS_FIREBASE_TASKS = "com.google.android.gms.tasks.Tasks"

    @JvmStatic
    val isLibExist: Boolean by lazy {
        MRGSReflection.isClassExists(CLASS_FIREBASE)
    }

    private var appInstanceId: String? = null
    private var disableFirebaseInstanceIdCheck: Boolean = false

    @JvmStatic
    fun getAppInstanceId(): String? {
        if (appInstanceId != null) {
            return appInstanceId
        }
        if (disableFirebaseInstanceIdCheck) {
            return null
        }
        kotlin.runCatching {
            // The chain is FirebaseAnalytics.getInstance(appContext), then getAppInstanceId() on
            // that instance, then Tasks.await(task, 30000, MILLISECONDS), which blocks the calling
            // thread for up to 30 s.
            appInstanceId = MRGSReflection.invokeStaticMethodWithResult(
                CLASS_FIREBASE, "getInstance",
                arrayOf<Class<*>>(Context::class.java),
                arrayOf(MRGService.getAppContext())
            ).run {
                val task: Any = MRGSReflection.invokeDynamicMethod(this, "getAppInstanceId")
                MRGSReflection.invokeStaticMethodWithResult(
                    CLASS_FIREBASE_TASKS,
                    "await",
                    arrayOf(task::class.java.superclass, Long::class.java, TimeUnit::class.java),
                    arrayOf(task, TIMEOUT, TimeUnit.MILLISECONDS)
                )
            }?.toString()
        }.onFailure { cause ->
            MRGSLog.error("MRGService#appInstanceId failed, cause: ${cause.message}", cause)
            // Any exception, including an await timeout, stops further attempts for as long as
            // this object lives.
            disableFirebaseInstanceIdCheck = true
        }
        // A null result sets no flag, so the next call runs the whole chain again.
        return appInstanceId
    }
}
