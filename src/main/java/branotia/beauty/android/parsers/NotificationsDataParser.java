/*
 * Carries one notification's fields as strings so that Android can pass it between components by
 * writing the fields to a Parcel and reading them back. The no-argument constructor and the
 * setters fill it field by field. The Parcel constructor, reached through CREATOR, restores it by
 * calling readFromParcel. writeToParcel and readFromParcel must handle the nine fields in the same
 * order, because a Parcel stores values by position, not by name.
 */
package branotia.beauty.android.parsers;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationsDataParser implements Parcelable {
    /**
     * Every field starts as an empty string, so a new object returns "" rather than null from its
     * getters until a setter or readFromParcel replaces the value.
     */
    String notification_id = "";
    String notification_type = "";
    String notification_touserid = "";
    String notification_byuserid = "";
    String notification_text = "";
    String notification_text_ar = "";
    String notification_read = "";
    String notification_contentid = "";
    String notification_created = "";

    public NotificationsDataParser() {
    }


    public NotificationsDataParser(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild objects of this class from a
     * Parcel, and calls newArray when it needs an array of them.
     */
    public static final Parcelable.Creator<NotificationsDataParser> CREATOR = new Parcelable.Creator<NotificationsDataParser>() {
        public NotificationsDataParser createFromParcel(Parcel in) {
            return new NotificationsDataParser(in);
        }

        public NotificationsDataParser[] newArray(int size) {
            return new NotificationsDataParser[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes each field as a string in the order readFromParcel expects. A new field has to be
        // added at the same position in both methods, or every later field is read into the wrong
        // slot.
        dest.writeString(notification_id);
        dest.writeString(notification_type);
        dest.writeString(notification_touserid);
        dest.writeString(notification_byuserid);
        dest.writeString(notification_text);
        dest.writeString(notification_text_ar);
        dest.writeString(notification_read);
        dest.writeString(notification_contentid);
        dest.writeString(notification_created);
    }

    /**
     * Reads the strings back in the order writeToParcel wrote them and overwrites every field. A
     * string that was written as null comes back as null, so the empty-string defaults do not hold
     * in that case.
     */
    public void readFromParcel(Parcel in) {
        notification_id = in.readString();
        notification_type = in.readString();
        notification_touserid = in.readString();
        notification_byuserid = in.readString();
        notification_text = in.readString();
        notification_text_ar = in.readString();
        notification_read = in.readString();
        notification_contentid = in.readString();
        notification_created = in.readString();
    }


    public String getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(String notification_id) {
        this.notification_id = notification_id;
    }

    public String getNotification_type() {
        return notification_type;
    }

    public void setNotification_type(String notification_type) {
        this.notification_type = notification_type;
    }

    public String getNotification_touserid() {
        return notification_touserid;
    }

    public void setNotification_touserid(String notification_touserid) {
        this.notification_touserid = notification_touserid;
    }

    public String getNotification_byuserid() {
        return notification_byuserid;
    }

    public void setNotification_byuserid(String notification_byuserid) {
        this.notification_byuserid = notification_byuserid;
    }

    public String getNotification_text() {
        return notification_text;
    }

    public void setNotification_text(String notification_text) {
        this.notification_text = notification_text;
    }

    public String getNotification_read() {
        return notification_read;
    }

    public void setNotification_read(String notification_read) {
        this.notification_read = notification_read;
    }

    public String getNotification_contentid() {
        return notification_contentid;
    }

    public void setNotification_contentid(String notification_contentid) {
        this.notification_contentid = notification_contentid;
    }

    public String getNotification_created() {
        return notification_created;
    }

    public void setNotification_created(String notification_created) {
        this.notification_created = notification_created;
    }

    public String getNotification_text_ar() {
        return notification_text_ar;
    }

    public void setNotification_text_ar(String notification_text_ar) {
        this.notification_text_ar = notification_text_ar;
    }
}
