/*
 * Plain holder of public counters and a timestamp, all starting at zero.
 */
package com.velvetia.ble;

public class Metrics {
    public int successCount = 0;
    public int failureCount = 0;
    public int retryCount = 0;
    public long lastUpdateMillis = 0;

    public Metrics() {

    }
}
