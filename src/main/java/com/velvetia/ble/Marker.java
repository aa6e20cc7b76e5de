/*
 * Empty interface declaring no methods or constants.
 */
package com.velvetia.ble;

public interface Marker {
}
