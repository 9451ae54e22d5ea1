/*
 * Checks storage and conversion rules against a fresh DataStorage singleton per test. Covered are
 * the conversion of server numbers to a dynamic object's type, which definitions SessionParamData
 * accepts, duplicate moment names, and the ignore list.
 */
package com.lorrino.model;

import android.app.Application;

import com.google.gson.Gson;
import com.lorrino.TestSupport;
import com.lorrino.network.model.response.SubObject;
import com.lorrino.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the dynamic object and moment definitions rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelRulesTest {

    private DataStorage storage;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Reset first, so objects another test added are not in the storage.
        storage = DataStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void convertToDOTypeReshapesTheServersNumberLists() {
        // As the sync reply parses: Gson gives every JSON number as a Double.
        Map<?, ?> sent = new Gson().fromJson("{\"i\":3.9,\"ai\":[1,2.5],\"ad\":[0.5,2],\"as\":[]}", Map.class);

        // The Double 3.9 becomes the Integer 3: cut toward zero, not rounded.
        assertEquals(3, Utils.convertToDOType(new LorrinoDynamicObject("i", 1, LorrinoDObjType.INTEGER), sent.get("i")));
        // [1.0, 2.5] becomes Integer[]{1, 2}, each element cut the same way.
        assertArrayEquals(new Integer[]{1, 2}, (Object[]) Utils.convertToDOType(
                new LorrinoDynamicObject("ai", new Integer[]{0}, LorrinoDObjType.ARRAY_OF_INTEGER), sent.get("ai")));
        assertArrayEquals(new Double[]{0.5, 2.0}, (Object[]) Utils.convertToDOType(
                new LorrinoDynamicObject("ad", new Double[]{0.0}, LorrinoDObjType.ARRAY_OF_DOUBLE), sent.get("ad")));
        // An empty list, or a list of another element type, comes back as sent.
        assertEquals(sent.get("as"), Utils.convertToDOType(
                new LorrinoDynamicObject("as", new String[]{"a"}, LorrinoDObjType.ARRAY_OF_STRING), sent.get("as")));
        assertEquals(sent.get("ad"), Utils.convertToDOType(
                new LorrinoDynamicObject("ab", new Boolean[]{true}, LorrinoDObjType.ARRAY_OF_BOOLEAN), sent.get("ad")));
    }

    @Test
    public void defineDynamicObjectRefusesBadAndKnownDefinitions() {
        // Already in storage, so a later definition of the same name is refused.
        storage.addDynamicObject("known", LorrinoDObjType.STRING, "x");
        SessionParamData data = new SessionParamData(RuntimeEnvironment.getApplication());

        // Of the seven definitions only the last is kept. The empty name, the NONE type, the null
        // default, a primitive int[] for an array type, 1.5 for an INTEGER and the stored name are
        // each refused; a boxed Integer[] is accepted.
        data.defineDynamicObject("", LorrinoDObjType.STRING, "a");
        data.defineDynamicObject("none", LorrinoDObjType.NONE, "a");
        data.defineDynamicObject("nodefault", LorrinoDObjType.STRING, null);
        data.defineDynamicObject("primitives", LorrinoDObjType.ARRAY_OF_INTEGER, new int[]{1});
        data.defineDynamicObject("mismatch", LorrinoDObjType.INTEGER, 1.5);
        data.defineDynamicObject("known", LorrinoDObjType.STRING, "y");
        data.defineDynamicObject("boxed", LorrinoDObjType.ARRAY_OF_INTEGER, new Integer[]{1});

        assertEquals(1, data.getDynamicObjects().size());
        assertEquals("boxed", data.getDynamicObjects().get(0).getName());
    }

    @Test
    public void addMomentKeepsTheFirstOfAName() {
        // Adding is case-sensitive: the second Promo is dropped, keeping version 1, but promo is
        // kept as a second moment. isMomentDefined ignores case, so PROMO is found.
        storage.addMoment(moment("Promo", "1"));
        storage.addMoment(moment("Promo", "2"));
        storage.addMoment(moment("promo", "3"));

        List<LorrinoMoment> moments = storage.retrieveMoments();
        assertEquals(2, moments.size());
        assertEquals("1", moments.get(0).getVersion());
        assertEquals("promo", moments.get(1).getName());
        assertTrue(storage.isMomentDefined("PROMO"));
        assertFalse(storage.isMomentDefined("Other"));
    }

    @Test
    public void ignoreListHoldsOnlyTheIgnoredObjects() {
        storage.addDynamicObject("shown", LorrinoDObjType.STRING, "x");
        storage.addIgnoredDynamicObject("hidden", LorrinoDObjType.STRING, "y");
        assertTrue(storage.isDynamicObjectInIgnoreList("hidden"));
        // The ignore list is separate from the regular store, so the shown object is not in it.
        assertFalse(storage.isDynamicObjectInIgnoreList("shown"));
    }

    private static LorrinoMoment moment(String name, String version) {
        return new LorrinoMoment(name, version, false, LorrinoMomentType.IN_SESSION.getValue(), new ArrayList<SubObject>(), "3");
    }
}
