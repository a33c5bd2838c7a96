/*
 * Five constants naming satellite systems: GPS, SBAS, GLONASS, QZSS and BDS.
 */
package me.syterio.gpsradar.data;

public enum SatelliteSystem
{
    GPS, SBAS, GLONASS, QZSS,

                 BDS
}
