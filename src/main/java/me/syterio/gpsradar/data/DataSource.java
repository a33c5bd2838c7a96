/*
 * Two constants that tell a local data source from a Bluetooth one.
 */
package me.syterio.gpsradar.data;

public enum  DataSource
{
    LOCAL, BLUETOOTH
}
