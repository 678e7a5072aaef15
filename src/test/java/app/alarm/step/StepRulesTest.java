/*
 * Checks what StepBatch.parse refuses whole or drops step by step, how StepStore.sync merges plan
 * parts, and the windows and matching in StepLists. Every window is measured from one now taken
 * when the test object is built. A refused batch throws IllegalArgumentException; a bad single
 * step is left out and counted in skipped.
 */
package app.alarm.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the sync, alarm and push jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StepRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    private static List<String> ids(List<Step> steps) {
        List<String> ids = new ArrayList<>();
        for (Step step : steps) ids.add(step.id);
        return ids;
    }

    private static Step step(String id, long time, String title) {
        return new Step(id, time, title, title, "en", null, null);
    }

    private List<Step> sync(String batch) {
        // Parse and sync get the same now, so both judge the time windows against one instant.
        return StepStore.sync(app, StepBatch.parse("{'v':1," + batch + "}", now), now);
    }

    @Test
    public void batchesRefusedWholeLeaveTheStoredSteps() {
        // Each string breaks the envelope once: no input, no object, no or wrong version, no step
        // list, part 2 of 1, part 0, 9 parts, a seq the parser rejects, and part 2 without a seq.
        String[] refused = {null, "", "[1]", "{'steps':[]}", "{'v':2,'steps':[]}", "{'v':1}",
                "{'v':1,'part':2,'parts':1,'steps':[]}", "{'v':1,'part':0,'steps':[]}",
                "{'v':1,'parts':9,'steps':[]}", "{'v':1,'seq':'Day-1','steps':[]}",
                "{'v':1,'part':2,'parts':2,'steps':[]}"};
        for (String batch : refused) {
            try {
                StepBatch.parse(batch, now);
                fail("accepted " + batch);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(1, StepCounter.countSteps(app,
                "{'v':1,'steps':[{'id':'a','t':" + (now + 60_000) + ",'title':'A'}]}"));
        // countSteps returns -1 for a refused batch, and the step stored just before stays
        // untouched.
        assertEquals(-1, StepCounter.countSteps(app, "{'v':2,'steps':[]}"));
        assertEquals(Arrays.asList("a"), ids(StepStore.loadSteps(app)));
    }

    @Test
    public void batchSkipsSingleBadStepsAndCleansTheRest() {
        StepBatch batch = StepBatch.parse("{'v':1,'lang':'sv','quiet':" + (now + 360_000) + ",'steps':["
                + "{'id':'late','t':" + (now + 120_000) + ",'title':'Late','lang':'toolonglang','pic':'not*base64'},"
                + "{'id':'edge','t':" + (now - 120_000) + ",'title':' Edge\\n','say':'','lang':'en-US','pk':'Apple'},"
                + "{'id':'late','t':" + (now + 60_000) + ",'title':'Same id'},"
                + "{'id':'a/b','t':" + now + ",'title':'Bad id'},"
                + "{'id':'old','t':" + (now - 120_001) + ",'title':'Too old'},"
                + "{'id':'far','t':" + (now + 8 * 86_400_000L + 1) + ",'title':'Too far'},"
                + "{'id':'blank','t':" + now + ",'title':'\\n'},{'id':'no-t','title':'No time'},7]}", now);

        // Sorted by time; edge, exactly 120 s old, is kept, while old at 120.001 s, far at eight
        // days plus 1 ms, the repeated late, a/b, the blank title, the missing time and the bare 7
        // are the seven skipped.
        assertEquals(Arrays.asList("edge", "late"), ids(batch.steps));
        assertEquals(7, batch.skipped);
        Step edge = batch.steps.get(0);
        Step late = batch.steps.get(1);
        // The title is trimmed, and the empty say falls back to it.
        assertEquals("Edge", edge.title);
        assertEquals("Edge", edge.say);
        assertEquals("en-US", edge.lang);
        // 'Apple' yields no pictogram, whereas 'apple' is kept in the sync test below.
        assertNull(edge.pictogram);
        // An over-long step language falls back to the batch's sv, and a pic that is not base64
        // becomes null.
        assertEquals("sv", late.lang);
        assertNull(late.picBase64);
        // A quiet time six minutes ahead is dropped to 0; exactly five minutes ahead is kept.
        assertEquals(0, batch.quietUntil);
        assertEquals(now + 300_000, StepBatch.parse("{'v':1,'quiet':" + (now + 300_000) + ",'steps':[]}", now).quietUntil);
    }

    @Test
    public void syncOfFirstAndLaterPartsKeepsPicturesOfStoredStepsOnly() {
        sync("'seq':'d1','steps':[{'id':'done','t':" + (now - 60_000) + ",'title':'Done'},"
                + "{'id':'old','t':" + (now + 60_000) + ",'title':'Old','pic':'AAEC'},"
                + "{'id':'photo','t':" + (now + 90_000) + ",'title':'Photo','pic':'AAEC'}]");
        StepStore.markFired(app, "done");
        StepStore.markFired(app, "old");
        assertTrue(StepStore.pictureFile(app, "old").exists());

        // Part 1 of a new plan keeps the past steps and replaces the future ones.
        List<Step> merged = sync("'seq':'d2','parts':2,'steps':[{'id':'photo','t':" + (now + 90_000)
                + ",'title':'Photo','pk':'apple'},{'id':'new','t':" + (now + 120_000) + ",'title':'New'}]");
        // done survives as a past step; old, a future step missing from plan d2, goes with its
        // picture file and its fired mark, and photo's file is gone too, its new copy carrying
        // only a pictogram.
        assertEquals(Arrays.asList("done", "photo", "new"), ids(merged));
        assertFalse(StepStore.pictureFile(app, "old").exists());
        assertFalse(StepStore.pictureFile(app, "photo").exists());
        assertEquals(Collections.singleton("done"), StepStore.firedIds(app));

        // A later part of the same plan adds its steps; one of another plan is refused.
        sync("'seq':'d2','part':2,'parts':2,'steps':[{'id':'more','t':" + (now + 180_000) + ",'title':'More'}]");
        // Its seq zz differs from d2, so stray is not stored.
        sync("'seq':'zz','part':2,'parts':2,'steps':[{'id':'stray','t':" + (now + 200_000) + ",'title':'Stray'}]");
        assertEquals(Arrays.asList("done", "photo", "new", "more"), ids(StepStore.loadSteps(app)));
        assertEquals("apple", StepStore.findStep(app, "photo").pictogram);
    }

    @Test
    public void timeWindowsOfTheStepLists() {
        Step old = step("old", now - 120_000, "Old");
        Step due = step("due", now - 119_999, "Due");
        Step atNow = step("now", now, "Now");
        Step next = step("next", now + 1, "Next");
        Step later = step("later", now + 2, "Later");
        List<Step> steps = Arrays.asList(old, due, atNow, next, later);

        // filterRecentSteps keeps times in (now - 120000, now] minus fired ids: old at exactly 120
        // s and next after now fall outside.
        assertEquals(Arrays.asList("due", "now"), ids(StepLists.filterRecentSteps(steps, Collections.emptySet(), now)));
        assertEquals(Arrays.asList("due"), ids(StepLists.filterRecentSteps(steps, Collections.singleton("now"), now)));
        // nextUnseenStep picks the first step after now whose id is not seen; a step exactly at
        // now does not count.
        assertSame(later, StepLists.nextUnseenStep(steps, Collections.singleton("next"), now));
        assertNull(StepLists.nextUnseenStep(Arrays.asList(old, atNow), Collections.emptySet(), now));
        // filterLastDay drops a step exactly 24 h old and keeps one a millisecond younger.
        assertEquals(Arrays.asList("day"), ids(StepLists.filterLastDay(Arrays.asList(
                step("gone", now - 86_400_000, "Gone"), step("day", now - 86_399_999, "Day")), now)));
        // isWithinFiveMinutes holds for times in (now, now + 300000].
        assertFalse(StepLists.isWithinFiveMinutes(now, now));
        assertTrue(StepLists.isWithinFiveMinutes(now + 300_000, now));
        assertFalse(StepLists.isWithinFiveMinutes(now + 300_001, now));
    }

    @Test
    public void pushMatchesTheLongestTitleThenTheClosestStep() {
        Step tea = step("tea", now, "Tea");
        Step greenFar = step("green-far", now - 200_000, "Green tea");
        Step greenNear = step("green-near", now + 100_000, "Green tea");
        Step blank = step("blank", now, "");
        Step outside = step("outside", now + 300_001, "Green tea time");
        List<Step> steps = Arrays.asList(blank, tea, greenFar, greenNear, outside);

        // blank is ignored and outside, at now + 300001, is too far; of the rest the longest title
        // found in the text wins, and between the two Green tea steps the one 100 s away beats the
        // one 200 s away.
        assertSame(greenNear, StepLists.findMatchingStep(steps, "Green tea time", now));
        assertSame(tea, StepLists.findMatchingStep(steps, "Tea now", now));
        assertNull(StepLists.findMatchingStep(steps, "Coffee", now));
        assertNull(StepLists.findMatchingStep(steps, "", now));
    }
}
