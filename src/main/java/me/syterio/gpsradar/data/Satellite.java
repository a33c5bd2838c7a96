/*
 * Represents one satellite for plotting, built either from an Android GpsSatellite or from the
 * PRN, elevation, azimuth and SNR fields of an NMEA GSV block. Both public constructors mark the
 * object invalid when data is missing, or when elevation and azimuth are both zero. Otherwise they
 * precompute a plot position from elevation and azimuth and a pair of angles from the SNR. The
 * fields are public and are written to and read from a Parcel in one fixed order.
 */
package me.syterio.gpsradar.data;

import android.location.GpsSatellite;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import me.syterio.gpsradar.util.SatellitePlot;

public class Satellite implements Parcelable
{
    public static final Creator<Satellite> CREATOR = new Creator<Satellite>()
    {
        @Override
        public Satellite createFromParcel(Parcel source)
        {
            return new Satellite(source);
        }

        @Override
        public Satellite[] newArray(int size)
        {
            return new Satellite[size];
        }
    };

    /**
     * False when the source data was missing, unparseable, or at elevation and azimuth zero; such
     * objects may lack position and signalBounds.
     */
    public boolean valid;

    //信号编号
    public int prn;

    public float elevation;

    public float azimuth;

    //信噪比
    public float snr;

    public boolean hasEphemeris;
    public boolean hasAlmanac;

    /**
     * true if the satellite was used by the GPS engine when calculating the
     * most recent GPS fix.
     */
    public boolean usedInFix;

    /**
     * 卫星的位置信息
     */
    public float[] position;

    public float[] signalBounds;

    /**
     * 来自GpsSatellite的实例
     */
    public Satellite(GpsSatellite satellite)
    {
        // An invalid object keeps default values in all its other fields.
        if (satellite == null)
        {
            valid = false;
            return;
        }

        elevation = satellite.getElevation();
        azimuth = satellite.getAzimuth();

        // Elevation and azimuth both zero is treated as having no sky position.
        if (elevation == 0f && azimuth == 0f)
        {
            valid = false;
            return;
        }

        valid = true;
        hasEphemeris = satellite.hasEphemeris();
        hasAlmanac = satellite.hasAlmanac();
        usedInFix = satellite.usedInFix();
        prn = satellite.getPrn();
        snr = satellite.getSnr();
        position = toPosition(elevation, azimuth);
        signalBounds = snrToBounds(snr);
    }

    /**
     * 来自于一串NMEA语句
     */
    public Satellite(String number, String elevation, String azimuth, String snr, boolean usedInFix)
    {
        try
        {
            // PRN, elevation and azimuth are each required. The first empty one stops construction
            // with valid false, leaving later fields at their defaults.
            if (TextUtils.isEmpty(number))
            {
                valid = false;
                return;
            }

            prn = Integer.parseInt(number);

            if (TextUtils.isEmpty(elevation))
            {
                valid = false;
                return;
            }

            this.elevation = Float.parseFloat(elevation);

            if (TextUtils.isEmpty(azimuth))
            {
                valid = false;
                return;
            }

            this.azimuth = Float.parseFloat(azimuth);

            // A missing SNR is allowed and counts as 0, which snrToBounds maps to a zero span.
            if (!TextUtils.isEmpty(snr))
            {
                this.snr = Float.parseFloat(snr);
            }
            else
            {
                this.snr = 0f;
            }

            this.usedInFix = usedInFix;

            if (this.elevation == 0f && this.azimuth == 0f)
            {
                valid = false;
            }
            else
            {
                position = toPosition(this.elevation, this.azimuth);
                signalBounds = snrToBounds(this.snr);

                valid = true;
            }
        }
        catch (NumberFormatException e)
        {
            // Any non-numeric field makes the satellite invalid.
            valid = false;
        }
    }

    private Satellite(Parcel parcel)
    {
        // Reads must follow writeToParcel's order exactly: four flag bytes, PRN, SNR, elevation,
        // azimuth, then the two arrays.
        valid = parcel.readByte() != 0;
        hasEphemeris = parcel.readByte() != 0;
        hasAlmanac = parcel.readByte() != 0;
        usedInFix = parcel.readByte() != 0;

        prn = parcel.readInt();
        snr = parcel.readFloat();

        elevation = parcel.readFloat();
        azimuth = parcel.readFloat();
        position = parcel.createFloatArray();

        signalBounds = parcel.createFloatArray();
    }

    /**
     * 将仰角角度转换为平面角度
     */
    private float[] toPosition(float elevation, float azimuth)
    {
        double range = SatellitePlot.slantRangeFromElevation(elevation);

        // Azimuth 0 maps to (0, -range) and azimuth 90 to (range, 0), so north points to negative
        // y and east to positive x.
        float x = (float) (range * Math.sin(Math.toRadians(azimuth)));
        float y = (float) (-range * Math.cos(Math.toRadians(azimuth)));

        return new float[]{x, y};
    }

    /**
     * 将SNR转换为图表上的范围
     */
    private float[] snrToBounds(float snr)
    {
        if (snr > 0f)
        {
            final int SNR_MAX = 50;
            final int SNR_BASE = 25;
            final int START_AT = 90 - 60;

            // Clamping to 50 keeps 1 - snr / 25 at or above -1, the lower domain limit of acos.
            snr = (snr > SNR_MAX) ? SNR_MAX : snr;
            double angle_rad = Math.acos(1.0 - (snr / (double) SNR_BASE));
            int angle_deg = (int) Math.round(Math.toDegrees(angle_rad));
            // The second value is twice the angle. SNR 10 gives acos(0.6) ≈ 53°, so the result is
            // {30 + 7, 106} = {37, 106}. SNR 25 gives {0, 180} and SNR 50 gives {-90, 360}.
            return new float[]{START_AT + (60 - angle_deg), angle_deg * 2};
        }
        else
        {
            // No signal gives a zero span starting at 90.
            return new float[]{90, 0};
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Booleans are written as single bytes, and a null array is written with a length that
        // createFloatArray reads back as null.
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeByte((byte) (hasEphemeris ? 1 : 0));
        dest.writeByte((byte) (hasAlmanac ? 1 : 0));
        dest.writeByte((byte) (usedInFix ? 1 : 0));

        dest.writeInt(prn);
        dest.writeFloat(snr);

        dest.writeFloat(elevation);
        dest.writeFloat(azimuth);
        dest.writeFloatArray(position);

        dest.writeFloatArray(signalBounds);
    }
}
