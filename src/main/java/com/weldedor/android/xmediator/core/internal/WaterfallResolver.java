/*
 * Builds a selection status for an ad unit from two optional selection configs. The first config
 * filters the instances held by the internal config provider, and the second filters the instances
 * in a runtime registry. Both paths share one generic pass that groups by network name, caps per
 * network, filters by allowed networks and ad unit ids, maps to SelectedInstance and caps the
 * total. Each field is set once in the constructor and only read by resolve.
 */
package com.weldedor.android.xmediator.core.internal;

import com.drabenex.xmediator.core.utils.logging.XMediatorLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class WaterfallResolver implements InstanceResolver {

    public final SelectionConfig adWaterfallConfig;

    public final SelectionConfig sdkWaterfallConfig;

    public final InternalConfigProvider internalConfigProvider;

    public final InstanceRegistry runtimeRegistry;

    public WaterfallResolver(SelectionConfig adWaterfallConfig, SelectionConfig sdkWaterfallConfig, InternalConfigProvider internalConfigProvider, InstanceRegistry runtimeRegistry) {
        this.adWaterfallConfig = adWaterfallConfig;
        this.sdkWaterfallConfig = sdkWaterfallConfig;
        this.internalConfigProvider = internalConfigProvider;
        this.runtimeRegistry = runtimeRegistry;
    }

    /**
     * Returns null only when both configs are null. When just one config is present, the other
     * half of the status is null. The provider must be a DefaultInternalConfigProvider, because it
     * is cast to one to read its instances.
     */
    @Override
    public final SelectionStatus resolve(String adUnitId) {
        SelectionConfig adConfig = this.adWaterfallConfig;
        if (adConfig == null && this.sdkWaterfallConfig == null) {
            return null;
        }
        XMediatorLogger logger = XMediatorLogger.INSTANCE;
        String category = WaterfallResolverLog.category;
        logger.info_brL6HTI(category, () -> "Created with ad Config: " + this.adWaterfallConfig + " & instance Config: " + this.sdkWaterfallConfig);
        SelectionResult adUnitFilteredInstances = adConfig != null
                ? selectFromList(((DefaultInternalConfigProvider) internalConfigProvider).getInstances(), adConfig, adUnitId)
                : null;

        InstanceRegistry registry = this.runtimeRegistry;
        SelectionConfig instanceConfig = this.sdkWaterfallConfig;
        // The registry half needs both the instance config and a registry; if either is null, that
        // half stays null.
        SelectionResult registryFilteredInstances = instanceConfig != null && registry != null
                ? selectFromRegistry(registry, instanceConfig, adUnitId)
                : null;

        SelectionStatus status = new SelectionStatus(adUnitFilteredInstances, registryFilteredInstances);
        logger.info_brL6HTI(category, () -> "Created status: " + status);
        return status;

    }

    /**
     * Provider instances are grouped by the network name in their entry info. The mapped result
     * also carries the identifier of the instance's source.
     */
    public static SelectionResult selectFromList(ArrayList<InternalInstance> instances, SelectionConfig config, String adUnitId) {
        return select(instances, config,
                instance -> instance.entry.info.networkName,
                instance -> {
                    InstanceEntry entry = instance.entry;
                    InstanceInfo info = entry.info;
                    return new SelectedInstance(info.instanceId, info.networkName, entry.rank, info.parameters, instance.source.identifier);
                },
                adUnitId);
    }

    /**
     * Registry instances have no source, so null is passed where list selection passes a source
     * identifier.
     */
    public static SelectionResult selectFromRegistry(InstanceRegistry registry, SelectionConfig config, String adUnitId) {
        return select(registry.getAll(), config,
                (RegistryInstance instance) -> instance.networkName,
                (RegistryInstance instance) -> new SelectedInstance(instance.instanceId, instance.networkName, instance.rank, instance.parameters, null),
                adUnitId);
    }

    /**
     * Example with items A1, B1, A2, A3 (keys A, B, A, A), maxInstancesPerNetwork 2, networks [B],
     * empty adUnitIds and maxInstances 1. Grouping gives A:[A1, A2, A3] and B:[B1], and capping
     * gives A1, A2, B1, ordered by group rather than by input. The network filter leaves B1, and
     * the final take keeps B1. The first value of the result is 4, the input size before any step.
     */
    public static <T> SelectionResult select(List<T> items, SelectionConfig config, Function1<T, String> groupKey,
                                             Function1<T, SelectedInstance> mapper, String adUnitId) {
        // Group the items by key, keeping the order in which keys first appear.
        LinkedHashMap<String, List<T>> groups = new LinkedHashMap<>();
        for (T item : items) {
            String key = groupKey.invoke(item);
            List<T> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }
            group.add(item);
        }

        // Keep at most the configured number of items of each group.
        ArrayList<T> capped = new ArrayList<>();
        for (Map.Entry<String, List<T>> entry : groups.entrySet()) {
            // A null per-network cap keeps whole groups. Kotlin's take throws
            // IllegalArgumentException for a negative count.
            Integer maxPerNetwork = config.maxInstancesPerNetwork;
            CollectionsKt.addAll(capped,
                    CollectionsKt.take(entry.getValue(), maxPerNetwork != null ? maxPerNetwork.intValue() : entry.getValue().size()));
        }

        // An empty or missing allow-list lets every item through.
        ArrayList<T> filtered = new ArrayList<>();
        for (T item : capped) {
            String key = groupKey.invoke(item);
            List<String> allowedNetworks = config.networks;
            boolean networkAllowed = allowedNetworks == null || allowedNetworks.isEmpty() || allowedNetworks.contains(key);
            // The ad unit test does not depend on the item, so it passes either every capped item
            // or none. adUnitIds is dereferenced directly, so it must not be null.
            if (networkAllowed && (config.adUnitIds.isEmpty() || config.adUnitIds.contains(adUnitId))) {
                filtered.add(item);
            }
        }

        ArrayList<SelectedInstance> selected = new ArrayList<>(filtered.size());
        for (T item : filtered) {
            selected.add(mapper.invoke(item));
        }
        // The total cap is applied after mapping, so a null maxInstances keeps every selected
        // instance.
        Integer maxInstances = config.maxInstances;
        return new SelectionResult(items.size(),
                CollectionsKt.take(selected, maxInstances != null ? maxInstances.intValue() : selected.size()));
    }
}
