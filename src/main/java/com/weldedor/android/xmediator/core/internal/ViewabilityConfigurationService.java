/*
 * Resolves the viewability settings for an ad from one shared map of configurations. The map is
 * replaced as a whole by updateConfigurations, and lookups walk dot-joined keys from most to least
 * specific before falling back to ViewabilityConfig.DEFAULT. After resolution, a rule based on
 * network and toggles decides whether to return a copy with the fourth constructor argument forced
 * to true.
 */
package com.weldedor.android.xmediator.core.internal;

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType;
import com.drabenex.xmediator.core.utils.XMediatorToggles;
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger;

import java.util.Map;

import kotlin.NoWhenBranchMatchedException;

public final class ViewabilityConfigurationService {

    public ViewabilityConfigurationService() {
        // Reads the holder so that its configurations are initialized.
        Map<String, ViewabilityConfig> configurations = ViewabilityConfigurations.configurations;
    }

    public static void updateConfigurations(Map<String, ViewabilityConfig> configurations) {
        XMediatorLogger.INSTANCE.debug_brL6HTI(ViewabilityLog.category,
                () -> "ViewabilityConfigurationService#updateConfigurations: " + configurations);
        // The map reference is replaced, not merged, so keys missing from the new map stop
        // resolving on the next lookup.
        ViewabilityConfigurations.configurations = configurations;
    }

    public static ViewabilityConfig resolveViewabilityConfig(final AdType adType, final MediationNetwork adNetwork,
                                              final String adUnitId, final String sdkVersion ) {
        String adTypeString = adType.getValue();
        String adNetworkName = adNetwork.key;
        XMediatorToggles toggles = XMediatorToggles.INSTANCE;

        ViewabilityConfig viewabilityConfig = null;

        // An early full-key hit returns the stored config unchanged and skips the
        // forced-impression step below. The loop's first key is the same string, but a hit there
        // still goes through that step.
        if ( toggles.getViewabilityEarlyFullKeysMatch$com_weldedor_android_xmediator_core() ){
            String customKey = adNetworkName + "." + adUnitId + "." + adTypeString;
            viewabilityConfig = ViewabilityConfigurations.configurations.get(customKey) ;
        }
        if ( viewabilityConfig != null ) return viewabilityConfig;

        // Keys from the most specific to the least specific.
        String[] viewabilityKeys = new String[]{
                adNetworkName + "." + adUnitId + "." + adTypeString,
                adNetworkName + "." + adUnitId,
                "default.".concat(adUnitId),
                adNetworkName,
                "default." + adTypeString,
                "default"};
        // For network key n, ad unit u and type t, the lookup order is n.u.t, n.u, default.u, n,
        // default.t, default. An ad-unit default therefore outranks a network-wide entry, and the
        // first non-null hit wins.
        for (String viewabilityKey : viewabilityKeys) {
            viewabilityConfig = ViewabilityConfigurations.configurations.get(viewabilityKey);
            if ( viewabilityConfig != null ) {
                break;
            }
        }

        if ( viewabilityConfig == null )
            viewabilityConfig = ViewabilityConfig.DEFAULT;

        boolean forceSdkImpression = true;

        // Forcing stays on unless the network is X3M or one of the two toggles is set. In that
        // case the ad type decides: fullscreen types and banners consult ForcedImpressionToggles
        // with the SDK version, and native stays forced.
        if (adNetwork == MediationNetwork.X3M ||
                toggles.isEnabled$com_weldedor_android_xmediator_core( "skip_force_mediation_sdk_impression" ) ||
                toggles.isEnabled$com_weldedor_android_xmediator_core( "force_mediation_" + adNetworkName + "_sdk_impression_disabled" )){
            switch (adType) {
                case APP_OPEN:
                case INTERSTITIAL:
                case REWARDED:
                    forceSdkImpression = ForcedImpressionToggles.appliesTo( toggles , sdkVersion , "fullscreen" );
                    break;
                case BANNER:
                    forceSdkImpression = ForcedImpressionToggles.appliesTo( toggles , sdkVersion , "banner" );
                    break;
                case NATIVE:
                    forceSdkImpression = true;
                    break;
                default:
                    // Any ad type not listed throws NoWhenBranchMatchedException rather than
                    // keeping the default.
                    throw new NoWhenBranchMatchedException();
            }
        }

        if ( !forceSdkImpression ) return viewabilityConfig;

        // The copy keeps every other field of the resolved config and sets only the fourth
        // argument to true.
        return  new ViewabilityConfig(viewabilityConfig.visibilityThreshold, viewabilityConfig.visibilityDuration, viewabilityConfig.mode , true, viewabilityConfig.checkInterval,
                viewabilityConfig.timeout,
                viewabilityConfig.maxDuration);
    }

    /**
     * Checks only the two default keys and applies no forced-impression rule, returning DEFAULT
     * when neither key is present.
     */
    public static ViewabilityConfig getDefaultViewabilityConfig(AdType adType) {
        String adTypeString = adType.getValue();

        for (String viewabilityKey : new String[]{"default." + adTypeString, "default"}) {
            ViewabilityConfig viewabilityConfig = ViewabilityConfigurations.configurations.get(viewabilityKey);
            if ( viewabilityConfig != null ) {
                return viewabilityConfig;
            }
        }

        return ViewabilityConfig.DEFAULT;

    }

}
