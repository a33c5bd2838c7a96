/*
 * Holds one snapshot of receiver state built from NMEA sentences and turns its raw values into
 * display text. The setters store values as given. The text getters read those values, convert
 * units where a unit code asks for it, and format the result. A getter returns "n/a" when a float
 * holds the positive sentinel, and null when the float still holds the negative one or the unit
 * code is not handled. The two integer fields start at Integer.MIN_VALUE and give text only for
 * known codes. The position, the satellite list and the cleaned sentence log are stored as
 * references and returned as they are.
 */
package me.syterio.gpsradar.data;

import android.location.Location;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every getter compares floats with the two sentinels by exact equality, so a setter must pass
 * those very constants for a missing value to be recognised; any other float, however large, is
 * formatted as a real reading.
 */
public class GpsData
{
    // 浮点数值：-2.1474836E09F表示未设置，2.1474836E09F表示n/a

    /**
     * NMEA RMC语句的数据
     */
    private Date date = null;

    /**
     * NMEA GGA语句的数据
     */
    private Date time = null;

    /**
     * 来自NMEA RMC语句的数据（速度）
     */
    private float speed = -2.1474836E09F;

    /**
     * 来自NMEA RMC语句的数据（航向）
     */
    private float course = -2.1474836E09F;

    /**
     * 来自NMEA GGA语句的数据（高度）
     */
    private float altitude = -2.1474836E09F;

    /**
     * 来自NMEA GGA语句的数据（高度单位）
     */
    private String altitudeUnit = null;

    /**
     *  NMEA GSA语句的数据，模式（2D,3D)
     */
    private int fixMode = Integer.MIN_VALUE;

    /**
     * 来自GPGGA语句的数据
     */
    private int fixQuality = Integer.MIN_VALUE;

    /**
     * 来自NMEA GSA语句的数据 (位置精度因子)
     */
    private float pdop = -2.1474836E09F;

    /**
     * 来自NMEA GSA语句的数据 (水平精度因子)
     */
    private float hdop = -2.1474836E09F;

    /**
     * 来自NMEA GSA语句的数据 (垂直精度因子)
     */
    private float vdop = -2.1474836E09F;

    /**
     * 来自NMEA GGA语句的数据 (大地水准面分离)
     */
    private float geoidSeparation = -2.1474836E09F;

    /**
     * 来自NMEA GGA语句的数据 (大地水准面分离单位)
     */
    private String geoidUnit = null;

    /**
     * 来自NMEA RMC语句的数据 (磁偏角)
     */
    private float magneticVariation = -2.1474836E09F;

    /**
     * 来自NMEA RMC语句的数据 (磁偏角朝向)
     */
    private String magneticDirection = null;

    /**
     * 来自NMEA语句的数据 位置（经纬度）
     */
    private Location location = null;

    /**
     * 卫星列表
     */
    private List<Satellite> satellites = null;

    /**
     * 日志数据
     */
    private LinkedList<String> sentences = null;


    public void setDate(Date date)
    {
        this.date = date;
    }

    /**
     * 返回时间字符串
     */
    public String getTimeText()
    {
        // Formats the time of day in the device's default zone. The parser reads the GGA time as
        // UTC, so a fix at 12:35:19 UTC shows as 14:35:19 in a UTC+2 zone. Returns null while no
        // time has been set.
        try
        {
            // 根据GPS制定时间显示格式
            SimpleDateFormat fmtTime = new SimpleDateFormat("HH:mm:ss", Locale.US);
            //获取系统制定时区
            fmtTime.setTimeZone(TimeZone.getDefault());
            if (time != null)
            {
                return fmtTime.format(time);
            }
        }
        catch (Exception e)
        {
            // A formatting failure is only logged, and the method then falls through to null.
            e.printStackTrace();
        }

        return null;
    }

    public void setTime(Date time)
    {
        this.time = time;
    }

    /**
     * 按指定单位格式化地面速度（原始单位为节）
     */
    public String getSpeedText(int speedUnit)
    {
        // speedUnit codes are 0 km/h, 1 m/s, 2 mi/h, 3 ft/s and 4 knots, and the stored speed is
        // in knots. Each branch returns null while speed is unset and "n/a" when it could not be
        // read.
        switch (speedUnit)
        {
            case 0: // km/h

                if (speed != -2.1474836E09F && speed != 2.1474836E09F)
                {
                    //转化成公里每小时
                    float value = speed * 1.852f;
                    // 如果它没有被截断（即整数），则显示小数
                    int intValue = (int) value;
                    // One decimal is shown only when the converted value has a fraction. For
                    // example, 10 knots becomes 18.52 and prints "18.5 km/h", while 0 knots prints
                    // "0 km/h".
                    if (value - intValue != 0)
                    {
                        return String.format(Locale.US, "%.1f km/h", value);
                    }
                    else
                    {
                        return String.format(Locale.US, "%d km/h", intValue);
                    }
                }
                else if (speed == 2.1474836E09F)
                {
                    return "n/a";
                }

                break;

            case 1: // m/s

                // Converts knots to metres per second by way of km/h: 10 kn gives 18.52 * 1000 /
                // 3600 ≈ 5.14, printed "5.1 m/s".
                if (speed != -2.1474836E09F && speed != 2.1474836E09F)
                {
                    //将公里转换为米，将小时转换为秒
                    float value = (speed * 1.852f * 1000) / 3600;
                    int intValue = (int) value;
                    if (value - intValue != 0)
                    {
                        return String.format(Locale.US, "%.1f m/s", value);
                    }
                    else
                    {
                        return String.format(Locale.US, "%d m/s", intValue);
                    }
                }
                else if (speed == 2.1474836E09F)
                {
                    return "n/a";
                }

                break;

            case 2: // mi/h

                // Converts knots to km/h, then km to miles with 0.621371: 10 kn gives 18.52 *
                // 0.621371 ≈ 11.51, printed "11.5 mi/h".
                if (speed != -2.1474836E09F && speed != 2.1474836E09F)
                {
                    //转换公里数到英里（1英里=1.609公里）
                    float value = (speed * 1.852f) * 0.621371f;
                    int intValue = (int) value;
                    if (value - intValue != 0)
                    {
                        return String.format(Locale.US, "%.1f mi/h", value);
                    }
                    else
                    {
                        return String.format(Locale.US, "%d mi/h", intValue);
                    }
                }
                else if (speed == 2.1474836E09F)
                {
                    return "n/a";
                }

                break;

            case 3: // ft/s

                // The factor 0.911344 turns km/h straight into feet per second, folding the
                // km-to-ft and hour-to-second steps into one multiply. For example, 10 kn gives
                // 18.52 * 0.911344 ≈ 16.88, printed "16.9 ft/s".
                if (speed != -2.1474836E09F && speed != 2.1474836E09F)
                {
                    //转换公里每小时到英尺（1公里= 3280.840ft）
                    //转换小时秒（1小时= 3600s）
                    float value = ((speed * 1.852f) * 0.911344f);
                    int intValue = (int) value;
                    if (value - intValue != 0)
                    {
                        return String.format(Locale.US, "%.1f ft/s", value);
                    }
                    else
                    {
                        return String.format(Locale.US, "%d ft/s", intValue);
                    }
                }
                else if (speed == 2.1474836E09F)
                {
                    return "n/a";
                }

                break;

            case 4: // kn

                // Knots are the stored unit, so no conversion is applied.
                if (speed != -2.1474836E09F && speed != 2.1474836E09F)
                {
                    int intValue = (int) speed;
                    if (speed - intValue != 0)
                    {
                        return String.format(Locale.US, "%.1f kn", speed);
                    }
                    else
                    {
                        return String.format(Locale.US, "%d kn", intValue);
                    }
                }
                else if (speed == 2.1474836E09F)
                {
                    return "n/a";
                }

                break;
        }

        // Reached for an unknown unit code or an unset speed.
        return null;
    }

    public void setSpeed(float speed)
    {
        this.speed = speed;
    }

    /**
     * 格式化地面航向
     */
    public String getCourseText()
    {
        // Course is printed in degrees as stored: 84.4 gives "84.4°" and 90 gives "90°". Returns
        // null while course is unset.
        if (course != -2.1474836E09F && course != 2.1474836E09F)
        {
            int intValue = (int) course;
            if (course - intValue != 0)
            {
                return String.format(Locale.US, "%.1f°", course);
            }
            else
            {
                return String.format(Locale.US, "%d°", intValue);
            }
        }
        else if (course == 2.1474836E09F)
        {
            return "n/a";
        }

        return null;
    }

    public void setCourse(float course)
    {
        this.course = course;
    }

    /**
     * 格式化GPS海拔
     */
    public String getAltitudeText(int altitudeUnit)
    {
        // Only codes 5 (metres) and 6 (feet) are handled, and the stored altitude is treated as
        // metres. Any other code returns null.
        switch (altitudeUnit)
        {
            case 5: // 米

                if (altitude != -2.1474836E09F && altitude != 2.1474836E09F)
                {
                    int intValue = (int) altitude;
                    if (altitude - intValue != 0)
                    {
                        return String.format(Locale.US, "%.1f m", altitude);
                    }
                    else
                    {
                        return String.format(Locale.US, "%d m", intValue);
                    }
                }
                else if (altitude == 2.1474836E09F)
                {
                    return "n/a";
                }

                break;

            case 6: // 英尺

                // Converts metres to feet: 100 m gives 328.084, printed "328.1 ft".
                if (altitude != -2.1474836E09F && altitude != 2.1474836E09F)
                {
                    // 3.280840英尺= 1m
                    float value = altitude * 3.28084f;
                    int intValue = (int) value;
                    if (value - intValue != 0)
                    {
                        return String.format(Locale.US, "%.1f ft", value);
                    }
                    else
                    {
                        return String.format(Locale.US, "%d ft", intValue);
                    }
                }
                else if (altitude == 2.1474836E09F)
                {
                    return "n/a";
                }

                break;
        }

        return null;
    }

    public void setAltitude(float altitude)
    {
        this.altitude = altitude;
    }

    public void setAltitudeUnit(String altitudeUnit)
    {
        this.altitudeUnit = altitudeUnit;
    }

    /**
     * 返回fix mode文本，应该是2D或3D
     * <p/>
     * 有一个fix mode = 1，意味着没有fix
     */
    public String getFixModeText()
    {
        // fixMode holds the GSA mode field, and only 2 and 3 give text. The initial
        // Integer.MIN_VALUE, mode 1 and the parser's Integer.MAX_VALUE for an unreadable field all
        // return null.
        String fixModeText = null;

        switch (fixMode)
        {
            case 2:
                fixModeText = "2D";
                break;

            case 3:
                fixModeText = "3D";
                break;
        }

        return fixModeText;
    }

    public void setFixMode(int fixMode)
    {
        this.fixMode = fixMode;
    }

    /**
     * 返回fix quality文本，应该是SPS，DGPS等
     */
    public String getFixQualityText()
    {
        // Maps GGA quality codes 1 to 8 to short labels. Code 0, the initial value and any
        // unreadable or unknown code return null.
        String fixQualityText = null;

        switch (fixQuality)
        {
            case 1:
                fixQualityText = "SPS";
                break;

            case 2:
                fixQualityText = "DGPS";
                break;

            case 3:
                fixQualityText = "PPS";
                break;

            case 4:
                fixQualityText = "RTK";
                break;

            case 5:
                fixQualityText = "FRTK";
                break;

            case 6:
                fixQualityText = "EST";
                break;

            case 7:
                fixQualityText = "MANU";
                break;

            case 8:
                fixQualityText = "SIMU";
                break;
        }

        return fixQualityText;
    }

    public void setFixQuality(int fixQuality)
    {
        this.fixQuality = fixQuality;
    }

    /**
     * 返回由修复模式（2D、3D）和修复质量（DGPS、PPS等）组成的定位描述
     */
    public String getFixDescription()
    {
        final String FIX_SEPARATOR = " / ";

        String fixModeText = getFixModeText();
        String fixQualityText = getFixQualityText();

        // The mode text leads the result. With no mode the result is null even when a quality is
        // known. With a mode but no quality it is the mode alone, and mode 3 with quality 2 gives
        // "3D / DGPS".
        String fixDescription = fixModeText;
        if (!TextUtils.isEmpty(fixDescription))
        {
            if (!TextUtils.isEmpty(fixQualityText))
            {
                fixDescription = String.format("%s%s%s", fixModeText, FIX_SEPARATOR, fixQualityText);
            }
        }

        return fixDescription;
    }

    /**
     * 返回位置精度因子（PDOP）
     */
    public String getPdopText()
    {
        // PDOP is printed with String.valueOf and no rounding, so 1.5f prints "1.5".
        if (pdop != -2.1474836E09F && pdop != 2.1474836E09F)
        {
            return String.valueOf(pdop);
        }
        else if (pdop == 2.1474836E09F)
        {
            return "n/a";
        }

        return null;
    }

    public void setPdop(float pdop)
    {
        this.pdop = pdop;
    }

    /**
     * 返回水平精度因子（HDOP）
     */
    public String getHdopText()
    {
        // Uses the same sentinel handling as getPdopText.
        if (hdop != -2.1474836E09F && hdop != 2.1474836E09F)
        {
            return String.valueOf(hdop);
        }
        else if (hdop == 2.1474836E09F)
        {
            return "n/a";
        }
        return null;
    }

    public void setHdop(float hdop)
    {
        this.hdop = hdop;
    }

    /**
     * 返回HDOP评级
     */
    public String getHdopRating()
    {
        // Bands HDOP by strict upper bounds: below 2 is "ideal", below 5 is "high", below 20 is
        // "fair" and anything else is "low". Exactly 5.0 therefore falls into "fair", and 3.4 into
        // "high".
        if (hdop != -2.1474836E09F && hdop != 2.1474836E09F)
        {
            if (hdop < 2.0f)
            {
                return "ideal";
            }
            else if (hdop < 5.0f)
            {
                return "high";
            }
            else if (hdop < 20.0f)
            {
                return "fair";
            }
            else
            {
                return "low";
            }
        }
        else if (hdop == 2.1474836E09F)
        {
            return "n/a";
        }

        return null;
    }

    /**
     * 返回垂直精度因子（VDOP）
     */
    public String getVdopText()
    {
        // Uses the same sentinel handling as the other DOP getters.
        if (vdop != -2.1474836E09F && vdop != 2.1474836E09F)
        {
            return String.valueOf(vdop);
        }
        else if (vdop == 2.1474836E09F)
        {
            return "n/a";
        }

        return null;
    }

    public void setVdop(float vdop)
    {
        this.vdop = vdop;
    }

    /**
     * 返回大地水准面分离
     */
    public String getGeoidSeparationText(int altitudeUnit)
    {
        // The "n/a" check runs before the unit switch, so an unreadable separation gives "n/a" for
        // any unit code. An unset value or an unknown code gives null.
        if (geoidSeparation == 2.1474836E09F)
        {
            return "n/a";
        }

        switch (altitudeUnit)
        {
            case 5: // 米

                if (geoidSeparation != -2.1474836E09F)
                {
                    // Negative separations keep their sign: -34.2 truncates to -34, leaves a
                    // fraction and prints "-34.2 m".
                    int intValue = (int) geoidSeparation;
                    if (geoidSeparation - intValue != 0)
                    {
                        return String.format(Locale.US, "%.1f m", geoidSeparation);
                    }
                    else
                    {
                        return String.format(Locale.US, "%d m", intValue);
                    }
                }

                break;

            case 6: // 英尺

                // Converts metres to feet: 46.9 m gives about 153.87, printed "153.9 ft".
                if (geoidSeparation != -2.1474836E09F)
                {
                    // 3.280840英尺= 1m
                    float value = geoidSeparation * 3.28084f;
                    int intValue = (int) value;
                    if (value - intValue != 0)
                    {
                        return String.format(Locale.US, "%.1f ft", value);
                    }
                    else
                    {
                        return String.format(Locale.US, "%d ft", intValue);
                    }
                }

                break;
        }

        return null;
    }

    public void setGeoidSeparation(float geoidSeparation)
    {
        this.geoidSeparation = geoidSeparation;
    }

    public void setGeoidUnit(String geoidUnit)
    {
        this.geoidUnit = geoidUnit;
    }

    /**
     * 返回磁偏角
     */
    public String getMagneticVariationText()
    {
        // The direction letter follows after a space, so 3.1 with "E" gives "3.1° E". A null
        // direction becomes an empty string, so the text keeps its trailing space.
        if (magneticVariation != -2.1474836E09F && magneticVariation != 2.1474836E09F)
        {
            String magneticDirectionValue = magneticDirection != null ? magneticDirection : "";

            int intValue = (int) magneticVariation;
            if (magneticVariation - intValue != 0)
            {
                return String.format(Locale.US, "%.1f° %s", magneticVariation, magneticDirectionValue);
            }
            else
            {
                return String.format(Locale.US, "%d° %s", intValue, magneticDirectionValue);
            }
        }
        else if (magneticVariation == 2.1474836E09F)
        {
            return "n/a";
        }

        return null;
    }

    public void setMagneticVariation(float magneticVariation)
    {
        this.magneticVariation = magneticVariation;
    }

    public void setMagneticDirection(String magneticDirection)
    {
        this.magneticDirection = magneticDirection;
    }

    /**
     * Null when no GGA sentence was read or its coordinates could not be parsed.
     */
    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    /**
     * Null unless the parser was asked to build satellites.
     */
    public List<Satellite> getSatellites()
    {
        return satellites;
    }

    public void setSatellites(List<Satellite> satellites)
    {
        this.satellites = satellites;
    }

    public LinkedList<String> getSentences()
    {
        return sentences;
    }

    public void setSentences(LinkedList<String> sentences)
    {
        try
        {
            // Strips every carriage return and line feed from each entry in place, so the caller's
            // own list is changed, and then keeps a reference to that same list. A null list
            // throws inside the try, is logged and leaves the earlier log as it was. A null
            // element stops the loop after the earlier entries were already changed, and that list
            // is not stored.
            for (int i = 0; i < sentences.size(); i++)
            {
                String sentence = sentences.get(i).replaceAll("(\r|\n)", "");
                sentences.set(i, sentence);
            }

            this.sentences = sentences;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
