/*
 * Extends WzLocation with a positioning-technology id, a SolutionFlag, an optional original
 * Location and a string extras map, and carries all of them across processes as a Parcelable.
 * writeToParcel and the CREATOR's readOutLocation must agree field for field: the provider, the
 * shared location fields, the tech id, the flag id and the extras, then a 0/1 marker followed,
 * when 1, by the original location's fields. clone builds a new instance from this one and gives
 * it its own copies of the extras map and the original location. compareTo orders instances by fix
 * time.
 */
package com.cyrenex.android.common.beans;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WzOutLocation extends WzLocation {

    /**
     * Defaults to the GNSS technology id until setTech is called; it is kept as a raw int so it
     * parcels with writeInt.
     */
    private int mTech = WzLocationTech.GNSS.getId();
    private SolutionFlag mSolutionFlag = SolutionFlag.NONE;
    /**
     * Optional; when null, writeToParcel writes only a 0 marker after the extras.
     */
    private Location mOriginalLocation;

    private Map<String, String> mExtraMap;
    @Override
    public int compareTo(Object o) {
        if (o instanceof WzOutLocation) {
            WzOutLocation entity = (WzOutLocation) o;
            // The difference of the two fix times, narrowed to int: 1000 ms against 400 ms gives
            // 600, so this one sorts after the other.
            return (int) (getTime() - entity.getTime());
        }
        // Any object that is not a WzOutLocation, null included, is treated as greater than this
        // one.
        return -1;
    }

    public static String FIX_QUALITY = "fixQuality";
    public static String SATELLITES_IN_USE = "SATELLITES_IN_USE";
    public static String HORIZONTAL_DILUTION = "HORIZONTAL_DILUTION";
    public static String INS_CPU = "INS_CPU";
    public static String GNSS_CPU = "GNSS_CPU";
    public static String DGPS_AGE = "DGPS_AGE";
    public static String LIVE_COUNT = "LIVE_COUNT";
    public static String ERROR_FLAG = "ERROR_FLAG";
    public static String QUALITY_FLAG = "QUALITY_FLAG";


    public static String ACCURACY_RANGE = "ACCURACY_RANGE";

    public static String BEIDOU_IN_USE = "BEIDOU_IN_USE";

    public static String CN0_GREAT_THAN_40 = "CN0_GREAT_THAN_40";


    /**
     * Stores the given originalLocation and extraMap references directly, without copying, so
     * later changes the caller makes to them show through here.
     */
    public WzOutLocation(Location l, Location originalLocation, Map<String, String> extraMap) {
        super(l);
        mOriginalLocation = originalLocation;
        mExtraMap = extraMap;
    }

    /**
     * Used by the parcel reader, which then fills in every other field itself.
     */
    public WzOutLocation(String provider) {
        super(provider);
    }

    public WzOutLocation(Location l, Location originalLocation) {
        this(l, originalLocation, null);
    }

    public WzOutLocation(Location l) {
        this(l, null);
    }

    public void setTech(int tech) {
        this.mTech = tech;
    }

    public void setSolutionFlag(SolutionFlag flag) {
        this.mSolutionFlag = flag;
    }

    public void setOriginalLocation(Location originalLocation) {
        this.mOriginalLocation = originalLocation;
    }

    public void setExtraMap(Map<String, String> extraMap) {
        this.mExtraMap = extraMap;
    }

    public Location getOriginalLocation() {
        return mOriginalLocation;
    }

    public Map<String, String> getExtraMap() {
        return mExtraMap;
    }

    /**
     * Writes any Location's fields in a fixed order: time, elapsed-realtime nanos when available,
     * latitude, longitude, altitude, speed, bearing, accuracy, then the extras bundle.
     * readLocationFields in CREATOR reads them back in the same order.
     */
    private void writeLocation(Parcel out, Location location) {
        out.writeLong(location.getTime());

        // elapsedRealtimeNanos只在平台提供该方法时写入
        try {
            // getMethod never returns null. When the method is absent it throws
            // NoSuchMethodException, which the empty catch swallows, so no long is written. The
            // reader makes the same choice by looking up the setter, which keeps later fields
            // aligned when both sides have both methods.
            Method method = location.getClass().getMethod("getElapsedRealtimeNanos");
            if (method != null) {
                long time = location.getElapsedRealtimeNanos();
                out.writeLong(time);
            }
        } catch (Exception e) {
        }

        out.writeDouble(location.getLatitude());
        out.writeDouble(location.getLongitude());
        out.writeDouble(location.getAltitude());
        out.writeFloat(location.getSpeed());
        out.writeFloat(location.getBearing());
        out.writeFloat(location.getAccuracy());
        out.writeBundle(location.getExtras());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The provider goes first because readOutLocation needs it to construct the instance
        // before reading the remaining fields.
        out.writeString(getProvider());

        writeLocation(out, this);

        out.writeInt(mTech);
        // The flag goes out as its numeric id, and SolutionFlag.valueOf(int) turns it back into a
        // constant on read.
        out.writeInt(mSolutionFlag.getId());
        out.writeMap(mExtraMap);

        // The marker int tells the reader whether an original location follows. The original's
        // provider is not written; the reader recreates it with the GPS provider.
        if (mOriginalLocation == null) {
            out.writeInt(0);
            return;
        }

        out.writeInt(1);
        writeLocation(out, mOriginalLocation);
    }

    public static final Parcelable.Creator<WzOutLocation> CREATOR
            = new Parcelable.Creator() {
        public WzOutLocation createFromParcel(Parcel in) {
            return readOutLocation(in);
        }

        public WzOutLocation[] newArray(int size) {
            return new WzOutLocation[size];
        }

        // Mirror of writeLocation: each read must match its write in type and order, or every
        // later field is misread.
        private void readLocationFields(Location location, Parcel in) {
            location.setTime(in.readLong());
            try {
                Method method = location.getClass().getMethod("setElapsedRealtimeNanos", long.class);
                if (method != null) {
                    location.setElapsedRealtimeNanos(in.readLong());
                }
            } catch (Exception e) {
            }
            location.setLatitude(in.readDouble());
            location.setLongitude(in.readDouble());
            location.setAltitude(in.readDouble());
            location.setSpeed(in.readFloat());
            location.setBearing(in.readFloat());
            location.setAccuracy(in.readFloat());
            location.setExtras(in.readBundle());
        }

        private WzOutLocation readOutLocation(Parcel in) {
            String provider = in.readString();

            WzOutLocation location = new WzOutLocation(provider);
            readLocationFields(location, in);

            location.setTech(in.readInt());
            // An id outside 0 to 10 makes SolutionFlag.valueOf throw IllegalArgumentException,
            // which fails the whole read.
            location.setSolutionFlag(SolutionFlag.valueOf(in.readInt()));
            // The map comes back as a HashMap built with the creator's class loader.
            location.setExtraMap(in.readHashMap(getClass().getClassLoader()));

            int hasOriginal = in.readInt();
            // Only marker 1 means an original follows. The setter stores a fresh GPS-provider
            // Location, which is then fetched back and filled in place.
            if (hasOriginal == 1) {
                location.setOriginalLocation(new Location(LocationManager.GPS_PROVIDER));
                Location originalLocation = location.getOriginalLocation();
                readLocationFields(originalLocation, in);
            }

            return location;
        }
    };

    @Override
    public Object clone() {
        // The WzOutLocation(Location) constructor leaves the extras and original null, so each is
        // copied explicitly below.
        WzOutLocation cloneLocation = new WzOutLocation(this);
        cloneLocation.setTech(mTech);
        cloneLocation.setSolutionFlag(mSolutionFlag);

        if (mExtraMap != null) {
            // A new HashMap, so puts or removes on the clone's map don't reach this one; the
            // String values are shared, which is harmless because Strings are immutable.
            Map<String, String> extraMap = new HashMap<String, String>(mExtraMap);
            cloneLocation.setExtraMap(extraMap);
        }

        if (mOriginalLocation != null) {
            // Location's copy constructor gives the clone its own original, so changing one does
            // not move the other.
            Location originalLocation = new Location(mOriginalLocation);
            cloneLocation.setOriginalLocation(originalLocation);
        }


        return cloneLocation;
    }

    /**
     * Solution type with a stable numeric id used in the parcel; ids run from 0 to 10 in
     * declaration order.
     */
    public enum SolutionFlag {
        NONE(0, "NONE"),
        FIX(1, "FIX"),
        FLOAT(2, "FLOAT"),
        SBAS(3, "SBAS"),
        DGPS(4, "DGPS"),
        SINGLE(5, "SINGLE"),
        PPP(6, "PPP"),
        DR(7, "DR"),
        INTERNAL(8, "INTERNAL"),
        WALKINERTIAL(9, "WALKINERTIAL"),
        FORCEINERTIAL(10, "FORCEINERTIAL");
        private final int mId;
        private final String mName;

        private SolutionFlag(int id, String name) {
            this.mId = id;
            this.mName = name;
        }

        public final int getId() {
            return mId;
        }

        /**
         * Linear search by id. An unknown id throws IllegalArgumentException instead of returning
         * null, so callers never get a silent default.
         */
        public static SolutionFlag valueOf(final int id) {
            for (final SolutionFlag item : SolutionFlag.values()) {
                if (item.mId == id) {
                    return item;
                }
            }
            throw new IllegalArgumentException();
        }

    }
}
