/*
 * Turns a buffer of raw NMEA sentences into a GpsData snapshot. parse walks the buffer from its
 * last element back, taking time, speed, course, altitude, position and dilution values from the
 * latest usable RMC, GGA and GSA sentences. When a sky view is wanted it then calls
 * parseSatellites. That method rebuilds the satellite list from GSV groups and marks satellites
 * whose PRN appears in recent GSA sentences as used in the fix. The four instance maps carry GSV
 * satellites and GSA PRNs, with their time stamps, from one call to the next, so the same parser
 * must be reused for earlier results to persist for up to five seconds.
 */
package me.syterio.gpsradar.data;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NmeaParser
{
    /**
     * Latest valid satellites for each GSV sentence type, keyed by the sentence's first field,
     * such as "$GPGSV". Kept across calls and expired after five seconds in parseSatellites.
     */
    private final HashMap<String, List<Satellite>> gsvSatellites = new HashMap<String, List<Satellite>>();
    /**
     * nanoTime stamp of when each GSV type's entry was last replaced.
     */
    private final HashMap<String, Long> satellitesTimestamps = new HashMap<String, Long>();

    /**
     * PRNs used in the fix for each GSA type, taken from the last call that found any and kept
     * across calls.
     */
    private final HashMap<String, List<Integer>> gsaPrns = new HashMap<String, List<Integer>>();
    /**
     * nanoTime stamp for each gsaPrns entry, used to expire that entry after five seconds.
     */
    private final HashMap<String, Long> gsaTimestamps = new HashMap<String, Long>();

    public GpsData parse(LinkedList<String> sentences, boolean showSkyView)
    {
        // Each flag lets only the most recent usable sentence of its kind count, and once all
        // three are set the scan stops early.
        boolean rmcSentenceReceived = false;
        boolean ggaSentenceReceived = false;
        boolean gsaSentenceReceived = false;

        GpsData data = new GpsData();

        try
        {
            // Stores the list and strips line breaks in place before the scan, so the checks below
            // see the cleaned text.
            data.setSentences(sentences);

            int sentencesCount = sentences.size();
            for (int i = 0; i < sentencesCount; i++)
            {
                if (rmcSentenceReceived && ggaSentenceReceived && gsaSentenceReceived)
                {
                    break;
                }

                // Indexing from the end means i = 0 reads the last element, so later sentences
                // take priority over older ones.
                final String sentence = sentences.get(sentencesCount - 1 - i);

                // Empty entries are skipped. A non-empty sentence lacking '*' or ',' throws in the
                // substring calls below; the outer catch then ends the whole scan, and whatever
                // was set so far is returned.
                if (TextUtils.isEmpty(sentence))
                {
                    continue;
                }

                // Remove the checksum bytes
                final String body = sentence.substring(0, sentence.indexOf("*"));
                // The sentence type is the first field
                final String type = body.substring(0, body.indexOf(","));

                // contains matches any talker prefix, so both "$GPRMC" and "$GNRMC" are taken.
                // Splitting with limit -1 keeps trailing empty fields so indices stay positional.
                // At least 12 fields and a time in field 1 are required; otherwise an older RMC is
                // tried.
                if (type.contains("RMC") && !rmcSentenceReceived)
                {
                    String[] parts = body.split(",", -1);

                    if (parts.length <= 11 || TextUtils.isEmpty(parts[1]))
                    {
                        continue;
                    }

                    // Reads field 9 as a ddMMyy date, 7 as speed in knots, 8 as course, and 10 and
                    // 11 as magnetic variation and its direction. Empty or unreadable numbers
                    // become the n/a sentinel.
                    data.setDate(parseDate(parts[9], "ddMMyy"));
                    data.setSpeed(parseFloat(parts[7]));
                    data.setCourse(parseFloat(parts[8]));
                    data.setMagneticVariation(parseFloat(parts[10]));
                    data.setMagneticDirection(parts[11]);

                    rmcSentenceReceived = true;
                }
                else if (type.contains("GGA") && !ggaSentenceReceived)
                {
                    String[] parts = body.split(",", -1);

                    // A GGA sentence needs at least 13 fields and a time in field 1.
                    if (parts.length <= 12 || TextUtils.isEmpty(parts[1]))
                    {
                        continue;
                    }

                    // Field 1 is hhmmss in UTC, field 6 is the fix quality, fields 9 and 10 are
                    // altitude and its unit, and fields 11 and 12 are geoid separation and its
                    // unit. Fields 2 to 5 go to parseLocation.
                    data.setTime(parseDate(parts[1], "HHmmss"));
                    data.setFixQuality(parseInt(parts[6]));
                    data.setAltitude(parseFloat(parts[9]));
                    data.setAltitudeUnit(parts[10]);
                    data.setGeoidSeparation(parseFloat(parts[11]));
                    data.setGeoidUnit(parts[12]);
                    data.setLocation(parseLocation(parts));

                    ggaSentenceReceived = true;
                }
                else if (type.contains("GSA") && !gsaSentenceReceived)
                {
                    String[] parts = body.split(",", -1);

                    // A GSA sentence needs at least 18 fields and a PDOP in field 15. Field 2 is
                    // the 2D/3D mode, and fields 15 to 17 are PDOP, HDOP and VDOP.
                    if (parts.length <= 17 || TextUtils.isEmpty(parts[15]))
                    {
                        continue;
                    }

                    data.setFixMode(parseInt(parts[2]));
                    data.setPdop(parseFloat(parts[15]));
                    data.setHdop(parseFloat(parts[16]));
                    data.setVdop(parseFloat(parts[17]));

                    gsaSentenceReceived = true;
                }
            }

            // Satellites are built only when asked for. Otherwise the snapshot's list stays null
            // and the persisted maps are left as they were.
            if (showSkyView)
            {
                data.setSatellites(parseSatellites(sentences));
            }
        }
        catch (Exception e)
        {
            // Any failure is logged, and the partly filled snapshot is still returned.
            e.printStackTrace();
        }

        return data;
    }


    private Date parseDate(String timestamp, String format)
    {
        Date date = null;

        // Parses in UTC and returns null for empty or unreadable text. DateFormat.parse need not
        // consume the whole string, so a GGA time such as "123519.00" reads as 12:35:19.
        if (!TextUtils.isEmpty(timestamp))
        {
            try
            {
                SimpleDateFormat fmtDate = new SimpleDateFormat(format, Locale.US);
                //设置UTC时区
                fmtDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = fmtDate.parse(timestamp);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }

        return date;
    }

    // 无法解析时返回2.1474836E09F（n/a）
    private float parseFloat(String value)
    {
        // Empty strings skip the parse, so a blank NMEA field and a malformed one both give the
        // n/a value.
        if (!TextUtils.isEmpty(value))
        {
            try
            {
                return Float.parseFloat(value);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }

        return 2.1474836E09F;
    }

    private int parseInt(String value)
    {
        // Empty or malformed text gives Integer.MAX_VALUE, which GpsData maps to no fix text.
        if (!TextUtils.isEmpty(value))
        {
            try
            {
                return Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }

        return Integer.MAX_VALUE;
    }

     //解析位置（从纬度、经度）
    private Location parseLocation(String[] parts)
    {
        Location location = null;


       // parts[2] 位置纬度         N/S %2.5f:(.2)度数(.5)分（2+6）

       // parts[3] N / S指示器:北或南
       // parts[4] 位置经度          E / W %3.5f ：度数(.5)分（3+6）
       // parts[5] E / W指示器：东或西

        try
        {
            // Empty or too-short fields throw in substring or parseDouble, and the catch then
            // leaves the result null.
            String latitude = parts[2];
            String latitudeOrientation = parts[3];
            String longitude = parts[4];
            String longitudeOrientation = parts[5];

            // Latitude is ddmm.mmmm, so "4807.038" gives 48 + 7.038 / 60 ≈ 48.1173; a south
            // indicator makes it negative.
            double latitudeDegrees = Double.parseDouble(latitude.substring(0, 2));
            double latitudeMinutes = Double.parseDouble(latitude.substring(2));
            double latitudeDecimal = latitudeDegrees + (latitudeMinutes / 60);
            if (latitudeOrientation.equalsIgnoreCase("S"))
            {
                latitudeDecimal = -latitudeDecimal;
            }

            // Longitude has three degree digits, so "01131.000" gives 11 + 31 / 60 ≈ 11.5167; a
            // west indicator makes it negative.
            double longitudeDegrees = Double.parseDouble(longitude.substring(0, 3));
            double longitudeMinutes = Double.parseDouble(longitude.substring(3));
            double longitudeDecimal = longitudeDegrees + (longitudeMinutes / 60);
            if (longitudeOrientation.equalsIgnoreCase("W"))
            {
                longitudeDecimal = -longitudeDecimal;
            }

            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitudeDecimal);
            location.setLongitude(longitudeDecimal);
            // Clears any accuracy so the Location reports none.
            location.removeAccuracy();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return location;
    }

     //从使用“GPGSV”和“GPGSA”语句构建卫星列表
    private List<Satellite> parseSatellites(LinkedList<String> sentences)
    {
        // Index GSVS_COUNT - 1 (field 3) holds the satellites-in-view count. Four-field satellite
        // blocks start at index 4, and GSA PRNs occupy fields 3 to 14. TIME_OFFSET is the
        // persistence window in nanoseconds.
        final int GSVS_COUNT = 4;
        final int GSVS_SATELLITE_FIRST = 4;
        final int GSVS_SATELLITE_SIZE = 4;
        final int GSAS_SATELLITE_FIRST = 3;
        final int GSAS_SATELLITE_LAST = 15;
        final int PARTS_LIMIT = -1;
        final double TIME_OFFSET = 5e+9; // 5 sec

        List<Satellite> satellites = null;
        // Sentence types whose GSV group is fully gathered; older sentences of these types are
        // ignored.
        final List<String> completed = new ArrayList<String>();

        // gsvMap holds each type's GSV sentences in message order, and gsvCountMap holds the group
        // size they claim. gsaMap gathers PRNs per GSA type, and gsaInvalidTypes lists GSA types
        // whose scan has ended.
        HashMap<String, List<String>> gsvMap = new HashMap<String, List<String>>();
        HashMap<String, Integer> gsvCountMap = new HashMap<String, Integer>();
        HashMap<String, List<Integer>> gsaMap = new HashMap<String, List<Integer>>();
        List<String> gsaInvalidTypes = new ArrayList<String>();

        List<Integer> addedPrns = null;

        try
        {
            //逆向迭代初步计算卫星持久性的句子
            int sentencesCount = sentences.size();
            for (int i = 0; i < sentencesCount; i++)
            {
                String sentence = sentences.get(sentencesCount - 1 - i);

                if (TextUtils.isEmpty(sentence))
                {
                    continue;
                }

                // Remove the checksum bytes
                String body = sentence.substring(0, sentence.indexOf("*"));
                // The sentence type is the first field
                String type = body.substring(0, body.indexOf(","));

                // Because the scan runs backwards, a GSV group is met last message first.
                if (type.contains("GSV") && !completed.contains(type))
                {
                    String[] parts = body.split(",", PARTS_LIMIT);
                    if (parts.length < GSVS_COUNT || TextUtils.isEmpty(parts[GSVS_COUNT - 1]))
                    {
                        continue;
                    }

                    try
                    {
                        // Field 1 is the number of messages in the group and field 2 is this
                        // message's number.
                        int count = Integer.parseInt(parts[1]); // n
                        int number = Integer.parseInt(parts[2]); // k

                        if (count <= 0 || number <= 0)
                        {
                            continue;
                        }

                       //单条语句, such as "$GPGSV,1,1,04,15,67,180,22,16,25,122,,18,11,061,19,26,11,233,24*75"
                        if (count == number)
                        {
                         //创建并添加包含NMEA语句的新列表
                            List<String> sentenceList = new ArrayList<String>();
                            // The last message of a group starts a fresh list, replacing any
                            // half-built group of the same type.
                            sentenceList.add(0, body);
                            gsvMap.put(type, sentenceList);
                            // 存储卫星计数，以便稍后验证组
                            gsvCountMap.put(type, count);

                          // 添加仅带有1个NMEA语句的类型，以免进一步处理
                            if (count == 1)
                            {
                                // A one-message group is complete at once.
                                completed.add(type);
                            }
                        }
                      //多行语句，例如 "$GPGSV,3,1,09,72,30,118,28,12,15,245,34,10,64,063,23,75,41,152,17*72", "$GPGSV,3,2,09,15,35,284,,03,32,087,,02,66,203,16,29,64,355,*70", "$GPGSV,3,3,09,25,32,315,,27,07,172,,26,06,304,,,,,,,,,,*78"
                        else if (gsvMap.containsKey(type) && gsvCountMap.containsKey(type))
                        {
                            // An older message must carry the same group size and the number just
                            // before the list's first entry. For a group of 3: once message 3 is
                            // stored the list has one entry, so the next must be 3 - 1 = 2, and
                            // then 3 - 2 = 1.
                            Integer countStored = gsvCountMap.get(type); // count
                            List<String> sentenceList = gsvMap.get(type); // last sentence
                          //验证组元素
                            if (countStored == null || sentenceList == null)
                            {
                              // 组无序
                                gsvMap.remove(type);
                                gsvCountMap.remove(type);
                                continue;
                            }
                           // 需要验证序列和组大小
                            if (!(
                                  count == countStored
                                       //根据计数获取限制
                               && number == countStored - sentenceList.size()
                            )) {
                              // 组无序
                                gsvMap.remove(type);
                                // A message out of sequence discards the whole group; an older
                                // last message can start the group again.
                                gsvCountMap.remove(type);
                            }
                          //将NMEA语句添加到列表中
                            else
                            {
                                // Inserting at the front keeps the list in ascending message
                                // order, since messages arrive in reverse.
                                sentenceList.add(0, body);
                              //如果序列执行完毕，则添加到列表，以便以后进一步处理
                                if (number == 1)
                                {
                                    completed.add(type);
                                }
                            }
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // A non-numeric count or number skips only this sentence.
                        e.printStackTrace();
                    }
                }
                //收集GSA语句中的卫星PRN
                else if (type.contains("GSA") && !gsaInvalidTypes.contains(type))
                {
                    String[] parts = body.split(",", PARTS_LIMIT);
                    // A GSA sentence needs at least 16 fields and a first PRN in field 3.
                    if (parts.length <= GSAS_SATELLITE_LAST || TextUtils.isEmpty(parts[GSAS_SATELLITE_FIRST]))
                    {
                        continue;
                    }

                    // PRNs build up across several GSA sentences of one type, as when one talker
                    // sends a GSA per constellation.
                    List<Integer> prns = gsaMap.get(type);
                    if (prns == null)
                    {
                        prns = new ArrayList<Integer>();
                        gsaMap.put(type, prns);
                    }

                    // Create a list of ids from the specific sentences
                    List<Integer> result = new ArrayList<Integer>();
                    boolean parsed = true;
                    //只解析到GSAS_SATELLITE_LAST为止的卫星
                    for (int j = GSAS_SATELLITE_FIRST; j < GSAS_SATELLITE_LAST; j++)
                    {
                        if (TextUtils.isEmpty(parts[j]))
                        {
                           //跳过丢失的卫星
                            continue;
                        }

                        try
                        {
                            int value = Integer.parseInt(parts[j]);
                            // Meeting a PRN already gathered for this type marks where an earlier
                            // report begins. This sentence is then dropped whole, and older GSA
                            // sentences of this type are ignored from then on.
                            if (!prns.contains(value))
                            {
                                result.add(value);
                            }
                            else
                            {
                                parsed = false;
                                break;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            // A non-numeric PRN field is skipped.
                            e.printStackTrace();
                        }
                    }

                    if (parsed)
                    {
                      // 将结果添加到列表
                        prns.addAll(result);
                    }
                    else
                    {
                       // 出现重复的PRN，不再处理该类型的语句
                        gsaInvalidTypes.add(type);
                    }
                }
            }

            // 保存本次解析得到的GSA PRN
            for (String type : gsaMap.keySet())
            {
                List<Integer> prns = gsaMap.get(type);
                // Only types that yielded PRNs in this call replace the stored set and refresh its
                // stamp. Other types keep their earlier set until it expires.
                if (prns.size() > 0)
                {
                    gsaPrns.put(type, prns);
                    // 创建自定义时间戳
                    gsaTimestamps.put(type, System.nanoTime());
                }
            }

            // 卫星持久性
            final List<Integer> gsaAllPrns = new ArrayList<Integer>();
            try
            {
                // 迭代键，以便我们可以删除过时的元素
                for (Iterator<String> iterator = gsaPrns.keySet().iterator(); iterator.hasNext(); )
                {
                    // Pools the PRNs of every GSA type stamped within the last five seconds and
                    // drops older types from gsaPrns. Removal goes through the iterator so the key
                    // set can shrink during the loop.
                    String key = iterator.next();
                    // 只保留TIME_OFFSET之内的数据
                    if (System.nanoTime() - gsaTimestamps.get(key) < TIME_OFFSET)
                    {
                        //将同一类型TIME_OFFSET中的所有历史数据集中到GSA PRN中
                        for (Integer prn : gsaPrns.get(key))
                        {
                            gsaAllPrns.add(prn);
                        }
                    }
                    else
                    {
                        // 如果数据太旧，则将其删除
                        iterator.remove();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // gsvMap may hold a group whose earlier messages were never met, and its messages are
            // still used.
            for (String type : gsvMap.keySet())
            {
               //从列表中获取有序且经过验证的GSV语句
                List<String> sentenceList = gsvMap.get(type);
                List<Satellite> typeSatellites = new ArrayList<Satellite>();
               //在列表中添加多条语句中的数据
                for (int k = 0; k < sentenceList.size(); k++)
                {
                   //每条GSV语句最多包含4颗卫星

                        String[] parts = sentenceList.get(k).split(",", PARTS_LIMIT);
                        // A GSV sentence has four header fields plus four per satellite, so 20
                        // fields give 20 / 4 - 1 = 4 satellites and 12 give 2. Integer division
                        // absorbs one extra trailing field, so 13 still gives 2, and the cap keeps
                        // at most four.
                        int satellitesCount = parts.length / GSVS_SATELLITE_SIZE - 1;
                        if (satellitesCount > GSVS_SATELLITE_SIZE)
                        {
                            satellitesCount = GSVS_SATELLITE_SIZE;
                        }

                        for (int s = 0; s < satellitesCount; s++)
                        {
                            // Satellite s takes fields 4s + 4 to 4s + 7: PRN, elevation, azimuth
                            // and SNR.
                            int shift = s * GSVS_SATELLITE_SIZE + GSVS_SATELLITE_FIRST;
                            String prn = parts[shift];
                            String elevation = parts[shift + 1];
                            String azimuth = parts[shift + 2];
                            String snr = parts[shift + 3];

                            // Built with usedInFix false; the flag is set later from the pooled
                            // GSA PRNs. Invalid satellites are dropped.
                            Satellite satellite = new Satellite(prn, elevation, azimuth, snr, false);
                            if (satellite.valid)
                            {
                                typeSatellites.add(satellite);
                            }
                        }
                    }

               //将有序和经过验证的列表添加到地图中，在下一次迭代之前不会更改
                    if (typeSatellites.size() > 0)
                    {
                        // Replaces this type's stored satellites only when some were valid. A type
                        // with none keeps its previous list until that list expires.
                        gsvSatellites.put(type, typeSatellites);
                     // 创建自定义时间戳
                        satellitesTimestamps.put(type, System.nanoTime());
                    }
                }

            // 卫星持久性
            addedPrns = new ArrayList<Integer>();
            // Merges the stored lists that are under five seconds old and drops older ones.
            satellites = new ArrayList<Satellite>();
            for (Iterator<String> iterator = gsvSatellites.keySet().iterator(); iterator.hasNext(); )
            {
                String key = iterator.next();
                // 只保留TIME_OFFSET之内的数据
                if (System.nanoTime() - satellitesTimestamps.get(key) < TIME_OFFSET)
                {
                    // 卫星数据
                    List<Satellite> value = gsvSatellites.get(key);
                    // 应用到卫星
                    for (int i = 0; i < value.size(); i++)
                    {
                        // If the satellites already in satellites continue
                        Satellite candidate = value.get(i);
                        // A PRN already added from another type is skipped, so the first type met
                        // in the map's iteration order wins.
                        if (addedPrns.contains(candidate.prn))
                        {
                            continue;
                        }

                        // 如果满足以下条件，则标记为固定：
                        //gsa包含卫星prn

                        candidate.usedInFix = gsaAllPrns.contains(candidate.prn);

                        // The flag is written on the stored object itself and recomputed for it on
                        // each call.
                        satellites.add(candidate);
                        addedPrns.add(candidate.prn);
                    }
                }
                else
                {
                    // 如果数据太旧，则将其删除
                    iterator.remove();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure returns null rather than a partial list.
            satellites = null;
        }

        return satellites;
    }

}
