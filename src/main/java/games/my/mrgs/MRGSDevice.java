/*
 * Declares the device-information facade, which is reached through a single lazily created
 * instance backed by DeviceImpl. Most queries return values directly, and several deliver results
 * through the nested callback interfaces or the optional Consumer and BiConsumer types.
 * GraphicsInfo is a value type built through its Builder and handed to setGraphicsInfo.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.GraphicsInfoImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

public abstract class MRGSDevice {
    /**
     * Holds graphics details that are set through the Builder and read through the matching
     * getters.
     */
    public abstract static class GraphicsInfo {
        /**
         * Each call returns a fresh GraphicsInfoImpl builder, so builders are not shared between
         * calls.
         */
        public static Builder newBuilder() {
            return new GraphicsInfoImpl.BuilderImpl();
        }

        /**
         * Every setter returns the builder so calls can be chained, and build produces the
         * GraphicsInfo.
         */
        public interface Builder {
            Builder setName(String name);

            Builder setVersion(String version);

            Builder setType(String type);

            Builder setVendor(String vendor);

            Builder setId(String id);

            Builder setVendorId(String vendorId);

            Builder setMemorySize(String memorySize);

            Builder setShaderLevel(String shaderLevel);

            /**
             * The flag is a boxed Boolean, so it can hold null, and isMultiThreaded returns the
             * same boxed type.
             */
            Builder setMultiThreaded(Boolean multiThreaded);

            GraphicsInfo build();
        }

        public abstract String getName();

        public abstract String getVersion();

        public abstract String getType();

        public abstract String getVendor();

        public abstract String getId();

        public abstract String getVendorId();

        public abstract String getMemorySize();

        public abstract String getShaderLevel();

        public abstract Boolean isMultiThreaded();
    }

    protected static final String TAG = "MRGSDevice";
    /**
     * The field is volatile so that a thread passing the unsynchronized first check sees a fully
     * constructed instance.
     */
    private static volatile MRGSDevice instance = null;

    /**
     * Double-checked locking: the lock is taken only while the instance is null. The second check
     * stops two racing threads from each creating a DeviceImpl.
     */
    public static MRGSDevice getInstance() {
        if (instance == null) {
            synchronized (MRGSDevice.class) {
                if (instance == null) {
                    instance = new DeviceImpl();
                }
            }
        }
        return instance;
    }

    public interface MRGSGoogleAccountListener {
        void onGoogleAccountReceived(String account);
    }

    public abstract String getName();

    public abstract String getLanguage();

    public abstract String getTimeZone();

    public abstract String getPlatform();

    public abstract String getSystemName();

    public abstract String getSystemVersion();

    public abstract String getModel();

    public abstract String getHwMemoryMax();

    public abstract String getHwMemoryUse();

    public abstract String getBuildSerial();

    /**
     * The account is delivered through the listener instead of being returned.
     */
    public abstract void getGoogleAccountAsync(Activity activity, MRGSGoogleAccountListener listener);

    public abstract String getMacAddressWiFi();

    public abstract String getMacAddressWiFiMD5();

    public abstract int getReachability();

    public abstract String getCarrier();

    public abstract String getCountry();

    /**
     * The synchronous root check is deprecated, and isRootedAsync passes the same answer to a
     * Consumer.
     */
    @Deprecated
    public abstract boolean isRooted();

    public abstract void isRootedAsync(Consumer<Boolean> handler);

    public abstract int getApplicationWidth();

    public abstract int getApplicationHeight();

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    public abstract float getScreenScaleDensity();

    public abstract float getScreenDpiX();

    public abstract float getScreenDpiY();

    public abstract int getStatusBarHeight();

    public abstract void getOpenUDID(final CallbackOpenUDID callback);

    public abstract String getAndroidId();

    public abstract String getAdvertisingId();

    public abstract boolean isAdvertisingIdSet();

    /**
     * The outcome goes to the AdvertisingIdCallback as either onSuccess with the id or onFailure
     * with an exception.
     */
    public abstract void retrieveGoogleAdvertisingId(final AdvertisingIdCallback callback);

    public abstract void getVendorId(final Context context, final OnVendorIdCallback callback);

    public abstract boolean hasVendorId();

    /**
     * The handler receives both a geo-IP info value and an MRGSError.
     */
    public abstract void getGeoIpInfo(BiConsumer<MRGSGeoIpInfo, MRGSError> handler);

    public abstract void openApplicationDetailsSettings(Context context);

    @Deprecated
    public abstract void getSendDictionary(final Callback callback);

    public abstract void setGraphicsInfo(GraphicsInfo graphicsInfo);

    /**
     * Unlike the no-argument getAdvertisingId, this overload takes a Context and reports the id
     * through a callback.
     */
    public abstract void getAdvertisingId(Context context, AdvertisingIdCallback callback);

    public interface CallbackOpenUDID {
        void result(String openUdid);
    }

    @Deprecated
    public interface Callback {
        public void callback(Object obj);
    }

    /**
     * Exactly one of the two methods is meant to report the result: the id on success or the
     * exception on failure.
     */
    public interface AdvertisingIdCallback {
        void onSuccess(String id);

        void onFailure(Exception e);
    }

    public interface OnVendorIdCallback {
        void onSuccess(String id);

        void onFailure(Exception e);
    }

} // MRGSDevice
