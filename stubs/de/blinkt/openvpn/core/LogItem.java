/*
 * Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which no registry serves: one log
 * line, a text or a string resource with its arguments.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogItem implements Parcelable {
    private final VpnStatus.LogLevel level;
    private final String message;
    private final int resourceId;
    private final Object[] args;
    private final long time;

    private LogItem(VpnStatus.LogLevel level, String message, int resourceId, Object[] args) {
        this.level = level;
        this.message = message;
        this.resourceId = resourceId;
        this.args = args;
        this.time = System.currentTimeMillis();
    }

    public LogItem(VpnStatus.LogLevel level, String message) {
        this(level, message, 0, null);
    }

    public LogItem(VpnStatus.LogLevel level, int resourceId, Object... args) {
        this(level, null, resourceId, args);
    }

    /**
     * A line of the engine's own log at its verbosity level.
     */
    public LogItem(VpnStatus.LogLevel level, int ovpnLevel, String message) {
        // ovpnLevel is ignored, while the real LogItem keeps it as the line's verbosity level.
        this(level, message, 0, null);
    }

    protected LogItem(Parcel in) {
        level = VpnStatus.LogLevel.values()[in.readInt()];
        message = in.readString();
        resourceId = in.readInt();
        args = in.readArray(LogItem.class.getClassLoader());
        time = in.readLong();
    }

    /**
     * The text, or the resource formatted with its arguments; with the time and level in front
     * when withTime is set.
     */
    public String getString(Context context, boolean withTime) {
        String text = message != null ? message : context.getString(resourceId, args);
        if (withTime) {
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
            return stamp + " " + level + " " + text;
        }
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(level.ordinal());
        dest.writeString(message);
        dest.writeInt(resourceId);
        dest.writeArray(args);
        dest.writeLong(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
