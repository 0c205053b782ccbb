/*
 * Connects the analytics module to the service lifecycle and acts as the AppsFlyer provider for
 * other modules. init resolves params, initializes the shared AnalyticsImpl, records the outcome
 * in AnalyticsDiagnostic and registers transfer-manager delegates. The lifecycle hooks then start
 * AppsFlyer and track sessions. Metric and ad-revenue calls are forwarded only when their switches
 * allow.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class MRGSAnalyticsModule extends MRGSLifecycleModule implements AppsFlyerProvider {

    /**
     * Returns whether analytics initialized. Delegates are registered only on success, so a failed
     * init leaves no handlers behind.
     */
    @Override
    public boolean init(MRGService service, MRGServiceParams serviceParams, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> value, Map<String, JSONObject> remoteSettings) {
        // The diagnostic is fetched and given params before init runs, so integration checks can
        // report missing or wrong settings even when init fails.
        AnalyticsDiagnostic diagnostic = MRGSIntegrationCheck
                .getDiagnosticInfo(AnalyticsDiagnostic.class);

        MRGSAppsFlyerParams params = AppsFlyerUtils.findParams(value, remoteSettings);
        diagnostic.setParams(params);

        // The service must be an MRGServiceImpl, because the cast is needed for its context and
        // for delegate registration.
        MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        boolean success = ((AnalyticsImpl) MRGSAnalytics.getInstance())
                .init(serviceImpl.getContext(), serviceParams, params);
        diagnostic.setEnabled(success);

        AppsFlyerImpl appsFlyer = (AppsFlyerImpl)
                ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer();

        // Both payment delegates are registered only when init succeeded and forward payments is
        // enabled on the AppsFlyer wrapper.
        if (success && appsFlyer.isForwardPaymentsEnabled()) {
            diagnostic.forwardPaymentsEnabled();
            // Set transfer manager delegates for payments
            serviceImpl.registerTransferManagerDelegate( "BankCheckReceipt", new BillingCheckHandler());
            serviceImpl.registerTransferManagerDelegate( "payments_catappult_add", new PaymentCheckHandler( "catappult"));
        }
        if (success && isForwardMetricsEnabled()) {
            diagnostic.forwardMetricsEnabled();
        }

        if (success) {
            // Each "online" transfer action counts another total session, just as onStart does.
            serviceImpl.registerTransferManagerDelegate("online", new OnlineActionListener() {
                @Override
                public void onOnline() {
                    ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTotalSession();
                }
            });
        }

        return success;
    }

    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.38.4";
    }

    @Override
    public String getBuild() {
        // Combined with getVersion, getVersionString yields "6.38.4:11443".
        return "11443";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    /**
     * onAppStart starts analytics with the activity, while onStart only tracks a total session.
     */
    @Override
    public void onAppStart(Activity activity) {
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).start(activity);
    }

    @Override
    public void onStart(Activity activity) {
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTotalSession();
    }

    @Override
    public String getAppsFlyerId() {
        return ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).getAppsFlyerId();
    }

    @Override
    public void setCustomerUserId(String id) {
        ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).setCustomerUserId(id);
    }

    /**
     * The metric is dropped with a debug log when metric forwarding is off. Otherwise the map is
     * keyed by metricId and handed to processMetricAction.
     */
    @Override
    public void dispatchMetricEvent(int metricId, int value, int level, int objectId) {
        if (!isForwardMetricsEnabled()) {
            MRGSLog.d("Forward Metrics is disabled couldn't send metric with id: " + metricId);
            return;
        }

        MRGSMap metrics = new MRGSMap();
        metrics.put("metricId", metricId);
        metrics.put("value", value);
        metrics.put("level", level);
        metrics.put("objectId", objectId);
        processMetricAction(metrics);
    }

    /**
     * The same as the id overload except that the map carries metricCode, which
     * processMetricAction uses as the event name.
     */
    @Override
    public void dispatchMetricEvent(String metricCode, int value, int level, int objectId) {
        if (!isForwardMetricsEnabled()) {
            MRGSLog.d("Forward Metrics is disabled couldn't send metric with metric code: " + metricCode);
            return;
        }

        MRGSMap metrics = new MRGSMap();
        metrics.put("metricCode", metricCode);
        metrics.put("value", value);
        metrics.put("level", level);
        metrics.put("objectId", objectId);
        processMetricAction(metrics);
    }

    private boolean isForwardMetricsEnabled() {
        return ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).isForwardMetricsEnabled();
    }

    @Override
    public void logAdRevenue(String
                                     monetizationNetwork,
                             String
                                     mediationNetwork,
                             String
                                     currencyIso4217Code,
                             double
                                     revenue,
                             Map<String, String> additionalParameters) {
        // Nothing is logged when no remote config has been loaded yet or ad-revenue reporting is
        // disabled in it.
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        if(config != null && config.isAfAdRevenueReportingEnabled()) {
            AppsFlyerAdRevenue.INSTANCE.logAdRevenue(monetizationNetwork, mediationNetwork, currencyIso4217Code, revenue, additionalParameters);
        }
    }

    /**
     * Converts a metric map into an AppsFlyer event. A numeric id takes precedence over a code, so
     * id 7 becomes event "7", and a map with only a code uses the code string.
     */
    private void processMetricAction(MRGSMap metrics) {
        MRGSAnalytics analytics = MRGSAnalytics.getInstance();
        Integer metricId = (Integer) metrics.get("metricId");

        // Negative metric ids are not sent.
        if (metricId != null && metricId < 0) {
            return;
        }

        String eventName = null;
        if (metricId != null) {
            eventName = String.valueOf(metricId);
        }
        if (eventName == null) {
            eventName = (String) metrics.get("metricCode");
        }
        // The event is skipped when neither an id nor a code is present.
        if (eventName == null) {
            MRGSLog.vp("MRGSAnalytics cannot send addMetric, cause eventName is null");
            return;
        }

        Map<String, String> eventValue = new HashMap<>(4);
        eventValue.put("value", String.valueOf(metrics.get("value")));
        eventValue.put("level", String.valueOf(metrics.get("level")));
        // The level is sent twice, under "level" and under "af_level".
        eventValue.put("af_level", String.valueOf(metrics.get("level")));
        eventValue.put("objectId", String.valueOf(metrics.get("objectId")));

        analytics.getAppsFlyer().sendEvent(eventName, eventValue);

    }
}
