/*
 * Builds and launches signed MyGames hub URLs, keeps session tokens checked in the background, and
 * routes email subscription through the CRM singleton. openHub gathers app, user, device and page
 * data into a sorted map, signs it, and passes the URL to tryToOpen, which starts an intent.
 * checkExistOpenPage replays a hub request saved in shared preferences: it parses the saved URI
 * into page parameters and calls openHub. The isExistPageOpen flag stops a second replay while one
 * is running, and tryToOpen clears the saved URI once an activity has started for a replay.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.internal.CRMWrapper
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.authentication.mygames.internal.api.ServerApi
import games.my.mrgs.authentication.mygames.internal.api.ServerApiImp
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.utils.MRGSURLEncoder
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class MyGamesKt(
    private val projectId: String,
    private val settings: MRGSMyGamesAuthParams,
    onCredentialChanged: (MRGSCredentials) -> Unit
) {
    /**
     * Built from the service host when the object is created, so a later host change on the
     * service does not reach this client.
     */
    private val api: ServerApi = ServerApiImp(
        projectId = projectId,
        host = (MRGService.getInstance() as MRGServiceImpl).host
    )
    /**
     * SupervisorJob keeps one failed token-checking coroutine from cancelling the others in this
     * scope; the work runs on the Default dispatcher.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSMyGamesAuth")
    )
    private val sessionTokenManager: SessionTokenManager
    /**
     * Set when a saved hub page starts replaying and cleared by tryToOpen or by the early exits in
     * checkExistOpenPage.
     */
    private val isExistPageOpen: AtomicBoolean = AtomicBoolean(false)

    /**
     * The token lambdas read the MyGames wrapper each time they are called, so the manager and CRM
     * always get the current token and user rather than a copy taken at construction.
     */
    init {
        sessionTokenManager = SessionTokenManager(
            api = api,
            accessTokenProvider = { (MRGSMyGames.getInstance() as MyGamesWrapper).accessToken },
            onCredentialChanged = onCredentialChanged,
        )
        (MRGSCRM.getInstance() as CRMWrapper).attachEmailSupport(
            settings,
        { (MRGSMyGames.getInstance() as MyGamesWrapper).accessToken },
        { (MRGSMyGames.getInstance() as MyGamesWrapper).currentUser },
        this::setSessionToken, this::runSessionTokenChecking,
        )
    }

    /**
     * A host with an http or https scheme is returned as its parsed host part. Otherwise
     * "account." is prefixed, for example "games.example" gives "account.games.example", and a dev
     * environment turns that into "account.dev-games.example"; with no host set the default gives
     * "account.dev-my.games".
     */
    fun getAuthHost(): String {
        settings.host?.takeIf { it.isNotEmpty() }?.takeIf {
            it.startsWith("http://") || it.startsWith("https://")
        }?.run {
            return Uri.parse(this).host!!
        }
        var host = settings.host?.takeIf { it.isNotEmpty() }?.let { "account.${it}" } ?: "account.my.games"
        if (settings.isDevEnvironment) {
            host = host.replace("account.", "account.dev-")
        }
        return host
    }

    /**
     * A null callback is allowed; the CRM result is then dropped.
     */
    fun subscribe(activity: Activity, email: String? = null, callback: ((MRGSError?) -> Unit)?) {
        MRGSCRM.getInstance().subscribe(activity, MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.MY_GAMES_EMAIL).setEmail(email).build(), Consumer<MRGSError> { callback?.invoke(it) })
    }

    fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) {
        // Reports true when any subscribed network is the MyGames email network; the CRM error is
        // passed on unchanged.
        MRGSCRM.getInstance().isSubscribed{ networks, error ->
            callback.accept(networks.any { it.network == MRGSCRMNetwork.MY_GAMES_EMAIL }, error)
        }
    }

    fun setSessionToken(sessionToken: String) {
        sessionTokenManager.setSessionToken(sessionToken)
    }

    fun restoreAndRunSessionTokenChecking() {
        // Returns at once; the restore and check run on the background scope.
        coroutineScope.launch {
            sessionTokenManager.restoreAndRunSessionTokenChecking()
        }
    }

    fun runSessionTokenChecking() {
        coroutineScope.launch {
            sessionTokenManager.runSessionTokenChecking()
        }
    }

    fun stopSessionTokenChecking() {
        // Unlike the two launch methods, this runs on the caller's thread.
        sessionTokenManager.stopSessionTokenChecking()
    }

    fun openHub(page: MRGSMyGamesHubPage?, user: MRGSUser?, accessToken: MRGSAccessToken?, placement: String? = null, browser: String? = null) {
        // Case-insensitive ordering gives the query string a fixed key order, which the hash
        // depends on; keys differing only in case would overwrite each other.
        val hubParams = TreeMap<String?, String>(Comparator { lhs: String?, rhs: String? -> lhs!!.compareTo(rhs!!, ignoreCase = true) })
        hubParams["t"] = MRGS.timeUnix().toString()
        hubParams["platform"] = "Android"

        val mrgsCookie = System.getProperty("mrgs.mygames.operdev")
        if (!mrgsCookie.isNullOrEmpty())
            hubParams["cookie"] = mrgsCookie

        MRGSApplication.getInstance().let { application ->
            hubParams["appId"] = application.appId
            application.applicationVersion?.takeIf { it.isNotEmpty() }?.let { hubParams["appVersion"] = it }
            application.applicationBuild?.takeIf { it.isNotEmpty() }?.let { hubParams["appBuild"] = it }
        }

        MRGSUsers.getInstance().let { users ->
            users.currentUserId?.takeIf { it.isNotEmpty() }?.let { hubParams["userId"] = it }
            users.nickname?.takeIf { it.isNotEmpty() }?.let { hubParams["nickname"] = it }
        }

        MRGSDevice.getInstance().let { device ->
            device.country?.takeIf { it.isNotEmpty() }?.let { hubParams["country"] = it }
            device.language?.takeIf { it.isNotEmpty() }?.let { hubParams["language"] = it }
        }

        DeviceUtils.getAppsFlyerId()?.takeIf { it.isNotEmpty() }?.let { hubParams["appsflyerId"] = it }

        // Page parameters are sorted, entries with an empty key or value are skipped, and the
        // joined string is encoded as one value. For example {content=news, id=5} becomes
        // "content=news&id=5", then "content%3Dnews%26id%3D5".
        @Suppress("IfThenToSafeAccess")
        page?.run {
            var path = ""
            for (entry in params.toSortedMap()) {
                if (entry.key.isNotEmpty() && entry.value.toString().isNotEmpty()) {
                    if (path.isNotEmpty()) path += "&"
                    path += entry.key + "=" + entry.value
                }
            }
            if (!path.isNullOrEmpty()) hubParams["path"] = Uri.encode(path)
        }

        // Only placement and path are encoded; the other values go into the URL as they are.
        placement?.takeIf { it.isNotEmpty() }?.let { placement ->
            hubParams["placement"] = MRGSURLEncoder.encodeUTF8(placement)
        }

        user?.userId?.takeIf { it.isNotEmpty() }?.let {
            hubParams["mygamesUserId"] = it
        }

        // An expired token is left out, so the hub gets no token at all rather than a stale one.
        accessToken?.takeIf { !AuthUtils.isExpired(it) }?.let {
            hubParams["mygamesAccessToken"] = it.accessToken
        }

        DeviceUtils.getGPStoreCountryCode()?.takeIf { it.isNotEmpty() }?.let { hubParams["storeCountryCode"] = it }
        // A host without a scheme parses with a null host, so the non-null assertion throws and
        // the raw string is used instead.
        settings.host?.takeIf { it.isNotEmpty() }?.let { host ->
            val parsedHost = try {
                Uri.parse(host).host!!
            } catch (e: Exception) {
                host
            }
            hubParams["host"] = parsedHost
        }
        // The URL is built inside the device-id callback, so deviceId is in the map before hashing
        // and the hub opens only after the id is delivered.
        MRGSDevice.getInstance().getOpenUDID {
            hubParams["deviceId"] = it
            var uri = ""
            for (entry in hubParams.entries) {
                if (uri.isNotEmpty())
                    uri += "&"
                uri += entry.key + "=" + entry.value
            }
            // The hash covers the exact query string in its sorted order, plus two secret values.
            // It is appended last, so changing any entry after this point would make the hash no
            // longer match the query string.
            val hash = MRGS.md5(uri + "&" + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT) + "&" + MRGSApplication.getInstance().appSecret)
            val host = (MRGService.getInstance() as MRGServiceImpl).host.mrgsHost
            tryToOpen("${host}pub/mygamesHub.php?$uri&hash=$hash", browser)
        }
    }

    /**
     * On success during a replay, the saved URI is removed so it does not open again on the next
     * check.
     */
    private fun tryToOpen(uri: String, browser: String? = null) {
        val context = MRGService.getAppContext()
        val intent = getRedirectIntent(Uri.parse(uri))
        var isExpectedBrowserInstall = false
        try {
            MRGSLog.d("MRGSMyGamesAuth try to open MyGames Hub: $uri")
            // The intent is pinned to the requested browser only when that package is installed.
            isExpectedBrowserInstall = isBrowserPackageInstall(context!!, browser)
            if (isExpectedBrowserInstall) intent.setPackage(browser)
            context.startActivity(intent)
            if (isExistPageOpen.get()) {
                openHubSharedPreferences?.edit()?.run {
                    remove(OPEN_HUB_URI)
                    apply()
                }
                isExistPageOpen.set(false)
            }
        } catch (e: ActivityNotFoundException) {
            // If the pinned browser could not handle the intent, this retries once with browser
            // left null; otherwise the failure is only logged.
            if (isExpectedBrowserInstall)
                tryToOpen(uri)
            else
                MRGSLog.error("MRGSMyGamesAuth couldn't open MyGames Hub, cause: ", e)
            isExistPageOpen.set(false)
        }
    }

    /**
     * Pairs the device language with a country code, for example "en" gives "en_US" and "de" gives
     * "de_DE".
     */
    private val locale: String
        get() {
            val language = MRGSDevice.getInstance().language
            val country = if ("en" == language) "US" else language.uppercase(Locale.getDefault())
            return "${language}_$country"
        }

    private val openHubSharedPreferences: SharedPreferences?
        get() = MRGService.getAppContext()?.getSharedPreferences("openHubSharedPreferences", Context.MODE_PRIVATE)

    /**
     * An empty stored value counts as no pending page.
     */
    private val openHubUri: String?
        get() = openHubSharedPreferences?.getString(OPEN_HUB_URI, null)?.takeIf { it.isNotEmpty() }

    fun hasPendingOpenPage(): Boolean = openHubUri != null

    /**
     * Does nothing when preferences are unavailable, no URI is stored, or a replay is already
     * running. A saved URI without a content parameter is deleted instead of opened.
     */
    fun checkExistOpenPage(user: MRGSUser?, accessToken: MRGSAccessToken?) {
        try {
            val sharedPrefs: SharedPreferences = openHubSharedPreferences ?: return
            val uri = openHubUri ?: return
            // Only the caller that flips the flag from false to true goes on, so two concurrent
            // checks cannot open the page twice.
            if (!isExistPageOpen.compareAndSet(false, true)) return  // will reset after call tryToOpen
            val parsedUri = Uri.parse(uri)
            val page = parsedUri.getQueryParameter("content")
            val additional = parsedUri.getQueryParameter("additional")
            val browser = parsedUri.getQueryParameter("browser")
            MRGSLog.d("MyGamesKt#checkExistOpenPage get page: $page, additional: $additional, browser: $browser")
            if (null != page) {
                val pageParams = mutableMapOf("content" to page)
                // Extra parameters are merged after content, so an additional "content" key
                // replaces it.
                additional?.also { addAdditionalParams(it, pageParams) }
                openHub(MRGSMyGamesHubPage.customPage(pageParams), user, accessToken, browser = browser)
            } else {
                isExistPageOpen.set(false) // no page to open, drop the stored uri
                val editor: SharedPreferences.Editor = sharedPrefs.edit()
                editor.remove(OPEN_HUB_URI)
                editor.apply()
            }
        } catch (e: NullPointerException) {
            isExistPageOpen.set(false)
            MRGSLog.d("MyGamesKt#checkExistOpenPage can't get page: $e")
        }
    }

    /**
     * Takes either a plain form such as "a=1&b=2" or an encoded form such as "a%3D1%26b%3D2"; the
     * second becomes "a=1", "b=2" after the replace and split. Pairs with no "=" or an empty key
     * are skipped, and a repeated key keeps its last value.
     */
    private fun addAdditionalParams(additional: String, pageParams: MutableMap<String, String>) {
        val trimmedAdditional: String = additional.trim()
        val additionalParamsList: List<String> = if (trimmedAdditional.contains("&")) {
            trimmedAdditional.split("&")
        } else {
            val withoutEqualsChar: String = trimmedAdditional.replace("%3D", "=")
            withoutEqualsChar.split("%26")
        }
        for (pair in additionalParamsList) {
            val separatorIndex: Int = pair.indexOf("=")
            if (separatorIndex > 0) {
                val key: String = pair.substring(0, separatorIndex)
                val value: String = pair.substring(separatorIndex + 1)
                pageParams[key] = value
            }
        }
    }

    companion object {
        /**
         * Preference key under which a pending hub page URI is stored.
         */
        private const val OPEN_HUB_URI = "openHubUri"
    }
}
