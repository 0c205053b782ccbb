/*
 * Records the analytics module's state through setters and start-result signals, and turns it into
 * integration reports. getIntegrationResult prints the configuration flags. getRecommendations
 * uses the params, the enabled flag and the start-result fields to pick at most one start hint.
 * Start results follow precedence rules: a success overrides any error, and error code 10 does not
 * replace a different earlier error.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class AnalyticsDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSAnalytics";

    /**
     * Stays null until setParams; a null value produces a missing-settings recommendation and
     * skips the start checks.
     */
    private MRGSAppsFlyerParams params;
    private boolean isEnabled;
    private boolean isInitialized;
    private boolean isForwardPaymentsEnabled;
    private boolean isForwardMetricsEnabled;
    /**
     * The flags from here on are volatile so that writes made on other threads are visible when a
     * report is built.
     */
    private volatile boolean isStartCalled;

    private volatile boolean isWaitingForTCF;
    private volatile boolean isWaitingForCustomerUserId;
    /**
     * Sticky flag: it is only ever set to true, so it remembers that a wait for the user id
     * happened.
     */
    private volatile boolean wasWaitingForCustomerUserId;
    // Set once AppsFlyer has reported a start result.
    private volatile boolean isStartRequestCompleted;
    private volatile boolean isStartSucceeded;
    /**
     * Meaningful only while startError is non-null; the hint switch reads it to pick the message.
     */
    private volatile int startErrorCode;

    private volatile String startError;

    private AnalyticsDiagnostic() {
    }

    public void setParams(MRGSAppsFlyerParams params) {
        this.params = params;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public void initialized() {
        this.isInitialized = true;
    }

    public void start() {
        this.isStartCalled = true;
    }

    public void forwardMetricsEnabled() {
        this.isForwardMetricsEnabled = true;
    }

    public void forwardPaymentsEnabled() {
        this.isForwardPaymentsEnabled = true;
    }

    // Booleans expose module state.
    @Override
    public String getIntegrationResult() {
        // Only the five configuration flags appear here; the start-result fields surface only
        // through getRecommendations.
        return "MRGSAnalytics{\n\t" +
                "isEnabled: " + isEnabled + '\n' +
                "\tisInitialized:: " + isInitialized + '\n' +
                "\tisStartCalled: " + isStartCalled + '\n' +
                "\tisForwardPaymentsEnabled: " + isForwardPaymentsEnabled + '\n' +
                "\tisForwardMetricsEnabled: " + isForwardMetricsEnabled + '\n' +
                '}';
    }

    @Override
    public String getRecommendations() {
        final StringBuilder builder = new StringBuilder();

        if (params == null) {
            builder.append(TAG).append(": Module was added to the project, MRGSAppsFlyerParams is null. " +
                    "Maybe, did you forget to add settings for MRGSAnalytics module?").append('\n');
        }

        // Determine whether errors occurred.
        // Don't check further if appsflyer is not enabled.
        if (!isEnabled || params == null) return builder.toString();

        // Reached only when the module is enabled and params are present.
        appendAppsFlyerStartRecommendation(builder, params);

        return builder.toString();
    }

    /**
     * The checks run in order and the first match wins: not started, waiting for the user id, no
     * result yet, then a recorded error. A completed start without an error appends nothing.
     */
    private void appendAppsFlyerStartRecommendation(StringBuilder builder, MRGSAppsFlyerParams params) {
        // Copying to have a consistent state.
        boolean isStartRequestCompleted = this.isStartRequestCompleted;
        String startError = this.startError;

        if (!isStartCalled) {
            // AppsFlyer hasn't been started yet.
            String action = isWaitingForTCF
                    ? "it waits for consent from CMP, at most " + params.getWaitForTCF() + " s (waitForTCF)"
                    : "it starts when the first activity of the app starts";
            builder.append(TAG).append(": AppsFlyer is not started yet: ")
                    .append(action).append(". Call checkIntegration again after AppsFlyer starts.").append('\n');
        } else if (isWaitingForCustomerUserId) {
            // Potential error: waiting for customerUserId.
            builder.append(TAG).append(": AppsFlyer waits for the user id (waitForCustomerUserId) " +
                    "and doesn't send data. Authorize the user with MRGSUsers#setUserId(<USER_ID>).").append('\n');
        } else if (!isStartRequestCompleted) {
            // Potential error: issued but no response
            if (wasWaitingForCustomerUserId) {
                // A past wait for the user id changes the advice for a missing result, because the
                // result then arrives with the next session.
                builder.append(TAG).append(": AppsFlyer start result is unknown yet: " +
                        "after waitForCustomerUserId AppsFlyer reports it with the next session. " +
                        "Send the app to background for longer than minTimeBetweenSessions (5 s by default) " +
                        "and call checkIntegration again.").append('\n');
            } else {
                builder.append(TAG).append(": AppsFlyer start request hasn't completed yet. " +
                        "Call checkIntegration again later.").append('\n');
            }
        } else if (startError != null) {
            // Potential error: start request failed
            builder.append(TAG).append(": ").append(startError).append(". ")
                    .append(getStartErrorHint()).append('\n');
        }
    }

    private String getStartErrorHint() {
        // Codes 11 and 10 get specific hints; every other code gets the generic devKey and network
        // hint.
        switch (startErrorCode) {
            case 11:
                // SDK is stopped with stop(true).
                return "AppsFlyer is stopped with AppsFlyerLib.stop(true) and doesn't send data.";
            case 10:
                // Launch skipped as too close to the previous one.
                return "AppsFlyer skipped the launch as too close to the previous one. " +
                        "Send the app to background for longer than minTimeBetweenSessions (5 s by default) " +
                        "and call checkIntegration again.";
            default:
                return "Check that devKey is correct and that the device has network access.";
        }
    }

    @Override
    public String getSettingsInfo() {
        return params != null ? params.toString() : "MRGSAppsFlyerParams:{ <empty> }";
    }

    @Override
    public boolean hasSettings() {
        // Always reports that the module has settings, even when params is null.
        return true;
    }

    public void setWaitingForTCF(boolean waitingForTCF) {
        this.isWaitingForTCF = waitingForTCF;
    }

    public void setWaitingForCustomerUserId(boolean waitingForCustomerUserId) {
        // Example: true then false leaves isWaiting false and was true. A start without a result
        // then yields the next-session message instead of the plain "not completed" one.
        if (waitingForCustomerUserId) {
            this.wasWaitingForCustomerUserId = true;
        }
        this.isWaitingForCustomerUserId = waitingForCustomerUserId;
    }

    /**
     * The success flag is set first so that a later error call returns early. Clearing the error
     * makes a completed start report nothing.
     */
    public void appsFlyerStartSuccess() {
        // This signal has highest priority: the start was successful.
        this.isStartSucceeded = true;
        this.startError = null; // Reset error
        this.isStartRequestCompleted = true;
    }

    /**
     * Example: code 3 with error X is stored, and a later code 10 is ignored, so code 3 stays. If
     * the stored code is 10, a new code 10 replaces it. Any code other than 10 always overwrites
     * the stored error unless a success was seen.
     */
    public void appsFlyerStartWithError(int code, String error) {
        // Ignore errors after a success.
        if (isStartSucceeded) return;

        // Don't replace a more useful error with code 10.
        if (code == 10
                && this.startError != null
                && this.startErrorCode != 10) {
            return;
        }

        this.startErrorCode = code;
        this.startError = error;
        this.isStartRequestCompleted = true;
    }

}
