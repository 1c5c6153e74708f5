/*
 * Declares the lifecycle calls and getters for device, OS, screen, memory and app facts that the
 * device, os and app providers are built from. Boxed return types such as Integer, Boolean and
 * Long allow null, while screen width and height are primitive ints and always yield a number.
 */
package app.telemetry;

public interface DeviceInfo {
    void init();
    void load();
    void update();
    void reset();
    void refresh();

    String getModel();
    String getBrand();
    String getManufacturer();

    String getTimezone();
    String getLocale();

    String getArchitecture();
    String getKernelVersion();

    String getDeviceId();

    Integer getBatteryLevel();

    Boolean isCharging();
    Boolean isRooted();

    Long getTotalMemory();
    Long getFreeStorage();

    int getScreenWidth();
    int getScreenHeight();
    Double getDensity();

    String getOsVersion();
    String getBuildId();

    Long getBootTime();
    Long getUptime();

    String getAppName();
    String getPackageName();
    String getAppVersion();
    String getInstallerName();

    Long getInstallTime();
    Long getUpdateTime();
    Boolean isDebuggable();

    Long getStorageSize();
}
