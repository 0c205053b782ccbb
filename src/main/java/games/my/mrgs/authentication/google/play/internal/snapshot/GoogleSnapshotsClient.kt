/*
 * Wraps the Google Play Games snapshots client to show the saved-games picker, list snapshot
 * metadata, open one snapshot and write one. Each public method gets a client for the given
 * activity, starts one Task and answers its callback from either the success listener or the
 * failure listener. Every failure is turned into an MRGS error with the same message shape: the
 * status code for an ApiException, otherwise only the exception message. The picker path hands
 * Google's intent to the proxy activity and gets the outcome back through a ResultReceiver that
 * runs on the main looper.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.SnapshotsClient
import com.google.android.gms.games.snapshot.SnapshotMetadataChange
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadata
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadataChange
import games.my.mrgs.authentication.google.play.internal.ui.MRGSGpgSavedGamesProxyActivity
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

internal class GoogleSnapshotsClient() {
    /**
     * A client is fetched on every call rather than cached, so this class holds no state between
     * calls.
     */
    private fun getClient(activity: Activity): SnapshotsClient {
        return PlayGames.getSnapshotsClient(activity)
    }

    fun showSavedGames(activity: Activity, params: MRGSGpgShowSavedGamesParams, callback: Consumer<MRGSGpgShowSavedGamesResult>) {
        val client = getClient(activity)
        // The picker options come straight from params. The intent is launched by the proxy
        // activity, so its result reaches this class through the receiver below, not through the
        // caller's onActivityResult.
        client.getSelectSnapshotIntent(
            params.title,
            params.isAddButtonAllowed,
            params.isDeleteAllowed,
            params.maxSnapshots
        ).addOnSuccessListener { intent ->
            val handler = Handler(Looper.getMainLooper())
            // Receives the result of the saved games UI shown by the proxy activity.
            MRGSGpgSavedGamesProxyActivity.start(activity, intent, object : ResultReceiver(handler) {
                // Runs on the main thread because the receiver's Handler uses the main looper. The
                // proxy sends either the picker's own result code and data, or RESULT_CANCELED
                // with null data if it is destroyed before a result arrives.
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    callback.accept(ShowSavedGamesResult.create(resultCode, resultData))
                }
            })
        }
            .addOnFailureListener { e ->
                // ApiException means Google-related error.
                val error = if (e is ApiException) {
                    AuthErrors.apiError("ApiException code: ${e.statusCode}. Message: ${e.message}")
                } else {
                    AuthErrors.apiError("Task exception: ${e.message}")
                }
                // This path means the picker intent could not be built, so no UI was shown.
                callback.accept(ShowSavedGamesResult.error(error))
            }
    }

    fun loadAllSavedGames(activity: Activity, forceReload: Boolean, callback: BiConsumer<List<MRGSGpgSnapshotMetadata>, MRGSError?>) {
        val client = getClient(activity)
        // use closes the metadata buffer only after every entry has been wrapped, so each
        // GoogleSnapshotMetadata is built while the buffer is still open. A null buffer gives an
        // empty list.
        client.load(forceReload).addOnSuccessListener { data ->
            data.get().use { metadataBuffer ->
                val result = metadataBuffer?.map { GoogleSnapshotMetadata(it) } ?: emptyList()
                callback.accept(result, null)
            }
        }
            .addOnFailureListener { e ->
                // ApiException means Google-related error.
                val error = if (e is ApiException) {
                    AuthErrors.apiError("ApiException code: ${e.statusCode}. Message: ${e.message}")
                } else {
                    AuthErrors.apiError("Task exception: ${e.message}")
                }
                // The list is empty, not null, on failure, so callers must tell success from
                // failure by the error argument.
                callback.accept(emptyList(), error)
            }
    }

    fun loadSavedGame(
        activity: Activity,
        fileName: String,
        conflictPolicy: MRGSGpgResolutionPolicy,
        callback: BiConsumer<GoogleSnapshot?, MRGSError?>
    ) {
        val client = getClient(activity)
        // Passing false means a missing snapshot is not created. A conflict is not resolved here;
        // it is reported as an error with no snapshot.
        client.open(fileName, false, conflictPolicy.getSnapshotsPolicy()).addOnSuccessListener { openingResult ->
            if (openingResult.isConflict) {
                callback.accept(null, AuthErrors.apiError("Couldn't load saved game because of conflicts"))
            } else {
                val snapshot = openingResult.data
                // A successful open can still carry null data, and that case is reported as an
                // error.
                if (snapshot != null) {
                    callback.accept(GoogleSnapshot(snapshot), null)
                } else {
                    callback.accept(null, AuthErrors.apiError("Google returned success result with not data"))
                }
            }
        }
            .addOnFailureListener { e ->
                // ApiException means Google-related error.
                val error = if (e is ApiException) {
                    AuthErrors.apiError("ApiException code: ${e.statusCode}. Message: ${e.message}")
                } else {
                    AuthErrors.apiError("Task exception: ${e.message}")
                }
                callback.accept(null, error)
            }
    }

    fun saveGame(
        activity: Activity,
        change: MRGSGpgSnapshotMetadataChange,
        callback: BiConsumer<Boolean, MRGSError?>
    ) {
        val client = getClient(activity)
        // Passing true creates the snapshot if uniqueName is new. The bytes are written first, and
        // the metadata change is built and committed after. The callback gets true only when the
        // second Task, commitAndClose, succeeds.
        client.open(change.uniqueName, true, change.resolutionPolicy.getSnapshotsPolicy()).addOnSuccessListener { openingResult ->
            if (openingResult.isConflict) {
                callback.accept(false, AuthErrors.apiError("Couldn't load saved game because of conflicts"))
            } else {
                val snapshot = openingResult.data
                if (snapshot != null) {
                    val content = change.content
                    // With null content, no bytes are written and only the metadata below is
                    // committed.
                    if (content != null) {
                        val contents = snapshot.snapshotContents
                        contents.writeBytes(content)
                    }

                    // Only the non-null fields are set on the builder, so a null field is simply
                    // not part of the committed change.
                    val builder = SnapshotMetadataChange.Builder()
                    val coverImage = change.coverImage
                    if (coverImage != null) {
                        builder.setCoverImage(coverImage)
                    }
                    val description = change.description
                    if (description != null) {
                        builder.setDescription(description)
                    }
                    val playedTimeMillis = change.playedTimeMillis
                    if (playedTimeMillis != null) {
                        builder.setPlayedTimeMillis(playedTimeMillis)
                    }
                    val progressValue = change.progressValue
                    if (progressValue != null) {
                        builder.setProgressValue(progressValue)
                    }

                    val metadataChange = builder.build()
                    client.commitAndClose(snapshot, metadataChange).addOnSuccessListener { callback.accept(true, null) }
                        .addOnFailureListener { e ->
                            // ApiException means Google-related error.
                            val error = if (e is ApiException) {
                                AuthErrors.apiError("ApiException code: ${e.statusCode}. Message: ${e.message}")
                            } else {
                                AuthErrors.apiError("Task exception: ${e.message}")
                            }
                            // The open succeeded but the commit failed, so false is reported with
                            // the commit's error.
                            callback.accept(false, error)
                        }
                } else {
                    callback.accept(false, AuthErrors.apiError("Google returned success result with not data"))
                }
            }
        }
            .addOnFailureListener { e ->
                // ApiException means Google-related error.
                val error = if (e is ApiException) {
                    AuthErrors.apiError("ApiException code: ${e.statusCode}. Message: ${e.message}")
                } else {
                    AuthErrors.apiError("Task exception: ${e.message}")
                }
                // The open itself failed, so nothing was written.
                callback.accept(false, error)
            }
    }

    /**
     * Maps the MRGS policy to the SnapshotsClient constant. Any value not listed falls through to
     * RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED.
     */
    private fun MRGSGpgResolutionPolicy.getSnapshotsPolicy(): Int {
        return when (this) {
            MRGSGpgResolutionPolicy.LAST_KNOWN_GOOD -> SnapshotsClient.RESOLUTION_POLICY_LAST_KNOWN_GOOD
            MRGSGpgResolutionPolicy.HIGHEST_PROGRESS -> SnapshotsClient.RESOLUTION_POLICY_HIGHEST_PROGRESS
            MRGSGpgResolutionPolicy.LONGEST_PLAYTIME -> SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME
            else -> SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED
        }
    }
}
