package branotia.beauty.android.parsers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable bundle of three notification lists: social, appointment and branotia.
 */
public class NotificationsListParser implements Parcelable {
    /**
     * These are null after the no-arg constructor until a setter runs. After readFromParcel each
     * one is a new, non-null ArrayList.
     */
    List<NotificationsDataParser> social;
    List<NotificationsDataParser> appointment;
    List<NotificationsDataParser> branotia;

    public NotificationsListParser() {
    }

    public NotificationsListParser(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<NotificationsListParser> CREATOR = new Parcelable.Creator<NotificationsListParser>() {
        public NotificationsListParser createFromParcel(Parcel in) {
            return new NotificationsListParser(in);
        }

        public NotificationsListParser[] newArray(int size) {
            return new NotificationsListParser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list order social, appointment, branotia must match readFromParcel.
        dest.writeList(social);
        dest.writeList(appointment);
        dest.writeList(branotia);
    }

    public void readFromParcel(Parcel in) {
        // Each list is created fresh before reading, so the parcel never appends to earlier
        // contents. The items are read with the app's class loader, which holds their class.
        social = new ArrayList<NotificationsDataParser>();
        in.readList(social, NotificationsDataParser.class.getClassLoader());
        appointment = new ArrayList<NotificationsDataParser>();
        in.readList(appointment, NotificationsDataParser.class.getClassLoader());
        branotia = new ArrayList<NotificationsDataParser>();
        in.readList(branotia, NotificationsDataParser.class.getClassLoader());
    }

    public List<NotificationsDataParser> getSocial() {
        return social;
    }

    /**
     * Setters keep the given list reference, so later changes by the caller show up here.
     */
    public void setSocial(List<NotificationsDataParser> social) {
        this.social = social;
    }

    public List<NotificationsDataParser> getAppointment() {
        return appointment;
    }

    public void setAppointment(List<NotificationsDataParser> appointment) {
        this.appointment = appointment;
    }

    public List<NotificationsDataParser> getBranotia() {
        return branotia;
    }

    public void setBranotia(List<NotificationsDataParser> branotia) {
        this.branotia = branotia;
    }
}
