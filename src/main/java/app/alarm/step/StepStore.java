package app.alarm.step;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lagring av steg.
 *
 * Stegen lagras som JSON i prefs, stegens foton som PNG-filer i appens
 * filmapp. Avfyrade steg lagras under nyckeln "fired". Alla skrivningar sker
 * under samma lås.
 */
public abstract class StepStore {
    private static final Object LOCK = new Object();

    /**
     * Lagra en batch och returnera den sammanslagna steglistan. Avvisas batchen
     * returneras de redan lagrade stegen.
     */
    public static List<Step> sync(Context ctx, StepBatch batch, long nowMs) {
        synchronized (LOCK) {
            String storedSeq = prefs(ctx).getString("seq", "");
            // If the batch is refused, nothing is written and the stored steps are returned
            // unchanged.
            if (!StepLists.isPartAccepted(batch.part, batch.seq, storedSeq)) {
                return loadSteps(ctx);
            }

            List<Step> oldSteps = loadSteps(ctx);
            // Del 1 och senare delar slås ihop med de lagrade stegen på olika sätt.
            List<Step> merged = StepLists.filterLastDay(batch.part == 1
                    ? StepLists.mergeStepsUpTo(oldSteps, batch.steps, nowMs)
                    : StepLists.mergeSteps(oldSteps, batch.steps), nowMs);

            // 1) Stegen som JSON; fotona lagras separat.
            JSONArray arr = new JSONArray();
            // Ids of every merged step. They decide both which picture files survive and which
            // fired ids are kept.
            Set<String> keep = new HashSet<>();
            try {
                for (Step s : merged) {
                    JSONObject o = new JSONObject();
                    // picBase64 is not stored in JSON. loadSteps yields steps with a null picture,
                    // and the picture lives only in its file.
                    o.put("id", s.id).put("t", s.time).put("title", s.title).put("say", s.say).put("lang", s.lang);
                    if (s.pictogram != null) o.put("pk", s.pictogram);
                    arr.put(o);
                    keep.add(s.id);
                }
            } catch (Exception e) {
                // Nothing has been written yet, so a failure here leaves the files and prefs
                // untouched.
                return loadSteps(ctx);
            }

            // 2) Skriv stegens foton.
            for (Step s : batch.steps) {
                if (s.picBase64 == null) {
                    // Inget foto men ett pictogram: ta bort ett gammalt foto så att pictogrammet visas.
                    if (s.pictogram != null) pictureFile(ctx, s.id).delete();
                    continue;
                }
                try (FileOutputStream out = new FileOutputStream(pictureFile(ctx, s.id))) {
                    // A decode failure is caught below, and the step is still stored without a
                    // picture.
                    out.write(Base64.decode(s.picBase64, Base64.DEFAULT));
                } catch (Exception ignore) { /* steget lagras ändå, utan foto */ }
            }

            // 3) Radera foton för steg som inte längre finns.
            File[] files = picsDir(ctx).listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    // Strips the 4-character ".png" suffix to get the id.
                    if (name.endsWith(".png") && !keep.contains(name.substring(0, name.length() - 4))) {
                        f.delete();
                    }
                }
            }

            // 4) Behåll bara avfyrade id:n för kvarvarande steg.
            Set<String> firedKeep = firedIds(ctx);
            // firedIds takes LOCK again; Java monitors are reentrant, so this does not block.
            firedKeep.retainAll(keep);

            SharedPreferences.Editor ed = prefs(ctx).edit()
                    .putString("steps", arr.toString())
                    .putString("fired", new JSONArray(firedKeep).toString());
            // Språk, tystnad och seq sätts bara av del 1.
            if (batch.part == 1) {
                ed.putString("lang", batch.lang)
                        .putLong("quiet_until", batch.quietUntil)
                        .putString("seq", batch.seq);
            }
            // apply() updates the in-memory prefs at once and writes to disk later. A following
            // loadSteps in the same process sees the new values.
            ed.apply();
            return merged;
        }
    }

    /** Sök upp det lagrade steget för ett id, eller `null`. */
    public static Step findStep(Context ctx, String id) {
        for (Step s : loadSteps(ctx)) if (s.id.equals(id)) return s;
        return null;
    }

    /**
     * Returns a new mutable set. Unreadable storage gives an empty set.
     */
    public static Set<String> firedIds(Context ctx) {
        synchronized (LOCK) {
            Set<String> ids = new HashSet<>();
            try {
                JSONArray arr = new JSONArray(prefs(ctx).getString("fired", "[]"));
                for (int i = 0; i < arr.length(); i++) ids.add(arr.getString(i));
            } catch (Exception ignore) { /* ogiltig lagring */ }
            return ids;
        }
    }

    /** Senast lagrade batchspråk, eller `""`. */
    public static String getLang(Context ctx) {
        return prefs(ctx).getString("lang", "");
    }

    public static List<Step> loadSteps(Context ctx) {
        synchronized (LOCK) {
            List<Step> out = new ArrayList<>();
            try {
                JSONArray arr = new JSONArray(prefs(ctx).getString("steps", "[]"));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // `pk` från disken granskas på samma sätt som i StepBatch.
                    String pk = StepBatch.cleanPictogram(o.optString("pk", ""));
                    // A missing "say" falls back to the title, and a missing "lang" to "". An
                    // entry without id, t or title throws, which ends the loop and keeps only the
                    // steps read before it.
                    out.add(new Step(o.getString("id"), o.getLong("t"), o.getString("title"),
                            o.optString("say", o.getString("title")),
                            o.optString("lang", ""),
                            null, pk.isEmpty() ? null : pk));
                }
            } catch (Exception ignore) { /* ingen giltig lagring */ }
            return out;
        }
    }

    /** Markera ett steg som avfyrat. */
    public static void markFired(Context ctx, String id) {
        synchronized (LOCK) {
            Set<String> fired = firedIds(ctx);
            fired.add(id);
            // Read-modify-write under LOCK, so concurrent calls in this process do not lose ids.
            prefs(ctx).edit().putString("fired", new JSONArray(fired).toString()).apply();
        }
    }

    // ── Fotografilagring ───────────────────────────────────────────────────────

    private static File picsDir(Context ctx) {
        File dir = new File(ctx.getApplicationContext().getFilesDir(), "step-pics");
        dir.mkdirs();
        return dir;
    }

    public static File pictureFile(Context ctx, String id) {
        return new File(picsDir(ctx), id + ".png");
    }

    /** Stegets foto, annars dess pictogram ur assets, annars `null`. */
    public static Bitmap loadPicture(Context ctx, String id) {
        if (id == null) return null;
        try {
            File f = pictureFile(ctx, id);
            if (f.exists()) {
                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (b != null) return b;
            }
            Step s = findStep(ctx, id);
            if (s != null && s.pictogram != null) {
                // Fallback to the asset. pictogram has passed cleanPictogram, so the path holds
                // only [a-z0-9_].
                try (InputStream in = ctx.getAssets().open("pictos/" + s.pictogram + ".webp")) {
                    return BitmapFactory.decodeStream(in);
                }
            }
        } catch (Exception ignore) { /* ingen bild */ }
        return null;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("prilenix_steps", Context.MODE_PRIVATE);
    }

    // ── Tystnad och dubblettspärr ──────────────────────────────────────────────

    /** Tidpunkt (epoch-ms) då tystnaden upphör, `0` om ingen. */
    public static long getQuietUntil(Context ctx) {
        return prefs(ctx).getLong("quiet_until", 0L);
    }

    /** Spara senaste text och dess tidpunkt. */
    public static void recordLast(Context ctx, String text, long nowMs) {
        synchronized (LOCK) {
            prefs(ctx).edit().putString("last_text", text).putLong("last_at", nowMs).apply();
        }
    }

    /** Sant om samma text sparades för mindre än `windowMs` sedan. */
    public static boolean isRecentDuplicate(Context ctx, String text, long nowMs, long windowMs) {
        synchronized (LOCK) {
            SharedPreferences p = prefs(ctx);
            // No stored text gives false. Example: last_at 10_000, nowMs 14_000, windowMs 5_000
            // gives true.
            return text.equals(p.getString("last_text", null))
                    && nowMs - p.getLong("last_at", 0L) < windowMs;
        }
    }
}
