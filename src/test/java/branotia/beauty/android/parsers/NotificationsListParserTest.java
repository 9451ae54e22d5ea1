/*
 * Round-trips a notifications list holder through an Android Parcel. Three lists are filled and
 * written, the parcel is rewound and read back through CREATOR, and each list is compared field by
 * field. fields() flattens every notification into its nine strings in a fixed order, so equal
 * lists mean equal values in equal order.
 */
package branotia.beauty.android.parsers;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The notification parsers through a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsListParserTest {

    @Test
    public void listsAndFieldsComeBackThroughAParcel() {
        NotificationsListParser lists = new NotificationsListParser();
        lists.setSocial(Arrays.asList(notification("101", "profilevisit"), notification("102", "comment")));
        // An empty appointment list must come back as a list of size 0; a null would make size()
        // throw below.
        lists.setAppointment(new ArrayList<NotificationsDataParser>());
        lists.setBranotia(Arrays.asList(notification("305", "global_promoteprovider")));
        Parcel parcel = Parcel.obtain();
        lists.writeToParcel(parcel, 0);
        // writeToParcel leaves the position at the end; without rewinding, CREATOR would read past
        // the written data.
        parcel.setDataPosition(0);

        NotificationsListParser back = NotificationsListParser.CREATOR.createFromParcel(parcel);
        assertEquals(fields(lists.getSocial()), fields(back.getSocial()));
        assertEquals(0, back.getAppointment().size());
        assertEquals(fields(lists.getBranotia()), fields(back.getBranotia()));
    }

    /**
     * Most fields derive from the id (id 101 gives content id c101 and text "Text 101"), so values
     * that come back swapped between notifications show up in the comparison.
     */
    private static NotificationsDataParser notification(String id, String type) {
        NotificationsDataParser n = new NotificationsDataParser();
        n.setNotification_id(id);
        n.setNotification_type(type);
        n.setNotification_touserid("7");
        n.setNotification_byuserid("21");
        n.setNotification_text("Text " + id);
        n.setNotification_text_ar("نص " + id);
        n.setNotification_read("0");
        n.setNotification_contentid("c" + id);
        n.setNotification_created("2025-03-10 09:40:00");
        return n;
    }

    private static List<String> fields(List<NotificationsDataParser> list) {
        List<String> fields = new ArrayList<>();
        for (NotificationsDataParser n : list) {
            // Nine strings per notification; the two social ones give 18.
            fields.addAll(Arrays.asList(n.getNotification_id(), n.getNotification_type(), n.getNotification_touserid(),
                    n.getNotification_byuserid(), n.getNotification_text(), n.getNotification_text_ar(),
                    n.getNotification_read(), n.getNotification_contentid(), n.getNotification_created()));
        }
        return fields;
    }
}
