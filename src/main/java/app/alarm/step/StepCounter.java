package app.alarm.step;

import android.content.Context;

import java.util.List;

public abstract class StepCounter {

    /**
     * Tolka och lagra en JSON-batch och schemalägg nästa steg.
     * Returnerar antalet lagrade steg, eller -1 om batchen avvisades.
     */
    public static int countSteps(Context context, String raw) {
        // One timestamp serves both parsing and merging, so both use the same time windows.
        long now = System.currentTimeMillis();
        try {
            StepBatch batch = StepBatch.parse(raw, now);
            List<Step> steps = StepStore.sync(context, batch, now);
            AlarmScheduler.scheduleNextStep(context);
            return steps.size();
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
