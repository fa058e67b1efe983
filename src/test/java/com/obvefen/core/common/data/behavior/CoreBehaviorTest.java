/*
 * Feeds Gson-parsed JSON to CoreBehavior.makeMap, which turns each entry into a Behavior subtype
 * chosen by its type field, and checks the resulting objects. The second test covers a composite
 * behavior whose goals are attached to its groups by group ID, matched without regard to case.
 */
package com.obvefen.core.common.data.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.obvefen.api.common.data.behavior.Behavior;
import com.obvefen.api.common.data.behavior.CompositeBehavior;
import com.obvefen.api.common.data.behavior.CountBehavior;
import com.obvefen.api.common.data.behavior.UniqueBehavior;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

public class CoreBehaviorTest {

    private static Map<String, Behavior> parse(String json) {
        return CoreBehavior.makeMap(new Gson().fromJson(json, Map.class));
    }

    @Test
    public void eachTypeGetsItsParser() {
        final Map<String, Behavior> behaviors = parse("{"
                + "\"a\":{\"type\":\"count\",\"event_name\":\"visit\",\"current_count\":1,\"total_count\":2,\"note\":\"n\"},"
                + "\"b\":{\"type\":\"unique\",\"data\":[\"mango\"]},"
                + "\"c\":{\"type\":\"composite\",\"points\":5},"
                + "\"d\":{\"type\":\"mystery\",\"x\":1}}");
        final CountBehavior count = (CountBehavior) behaviors.get("a");
        assertEquals(Behavior.BehaviorType.Count, count.getType());
        assertEquals("visit", count.getEventName());
        assertEquals(2, count.getTotalCount());
        assertEquals(Collections.singleton("note"), count.getExtras().keySet());
        assertEquals(Collections.singletonList("mango"), ((UniqueBehavior) behaviors.get("b")).getCompletedUniques());
        assertEquals(5, ((CompositeBehavior) behaviors.get("c")).getPoints());
        assertEquals(Behavior.BehaviorType.Unknown, behaviors.get("d").getType());
        assertTrue(behaviors.get("d").getExtras().containsKey("x"));
    }

    @Test
    public void goalsJoinTheirGroupIgnoringCase() {
        final CompositeBehavior composite = (CompositeBehavior) parse("{\"c\":{\"type\":\"composite\","
                + "\"goals\":{\"g1\":{\"group_id\":\"Basics\",\"progress\":{\"type\":\"count\",\"current_count\":1}},"
                + "\"g2\":{\"group_id\":\"social\"},\"g3\":{}},"
                + "\"groups\":{\"basics\":{\"type\":\"all\"},\"social\":{}}}}").get("c");
        assertEquals(3, composite.getGoals().size());
        assertEquals(2, composite.getNumberGroups());
        assertEquals(Collections.singleton("g1"), composite.getGroups().get("basics").getGoals().keySet());
        assertEquals(Collections.singleton("g2"), composite.getGoals("social").keySet());
        // An unknown group name gives an empty map rather than null.
        assertTrue(composite.getGoals("missing").isEmpty());
        // A goal's nested progress is parsed as a behavior of its own, and the Gson double 1.0
        // comes out as the int count 1.
        assertEquals(1, ((CountBehavior) composite.getGoals().get("g1").getProgress()).getCurrentCount());
    }
}
