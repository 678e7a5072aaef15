package app.alarm.step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Säker parsning av en stegbatch.
 *
 * Allt som inte uttryckligen är giltigt kastas bort. Varje fält granskas för
 * sig och begränsas i längd och format.
 */
public final class StepBatch {

    public static final int MAX_STEPS = 300;
    public static final int MAX_PARTS = 8;
    /**
     * Windows in ms: 2*60_000 = 120_000 (2 min). 8*24*60*60_000L = 691_200_000 (8 days), computed
     * as long because the last factor is a long literal.
     */
    public static final long PAST_GRACE = 2 * 60_000L;
    public static final long FUTURE_LIMIT = 8 * 24 * 60 * 60_000L;
    /**
     * 5*60_000 = 300_000 ms; the quiet time may lie at most this far ahead.
     */
    public static final long MAX_SKEW = 5 * 60_000L;
    public static final int MAX_TITLE = 120;
    public static final int MAX_SAY = 200;
    public static final int MAX_PIC = 200_000;

    public final List<Step> steps;
    public final int skipped;
    public final String lang;
    public final long quietUntil;   // 0 = ingen tystnad
    public final String seq;        // batchens id
    public final int part;          // delnummer (1...parts)
    public final int parts;         // antal delar

    private StepBatch(List<Step> steps, int skipped, String lang, long quietUntil,
                      String seq, int part, int parts) {
        this.steps = steps;
        this.skipped = skipped;
        this.lang = lang;
        this.quietUntil = quietUntil;
        this.seq = seq;
        this.part = part;
        this.parts = parts;
    }

    /** Klipp till högst `max` tecken, ersätt kontrolltecken med mellanslag och trimma. */
    private static String truncate(String s, int max) {
        // The limit counts output characters and trimming comes afterwards, so the result may be
        // shorter than max. Input made only of control characters becomes "".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length() && out.length() < max; i++) {
            char c = s.charAt(i);
            out.append(Character.isISOControl(c) ? ' ' : c);
        }
        return out.toString().trim();
    }

    /** Acceptera enbart ett namn som duger som pictogram-asset; annars `""`. */
    static String cleanPictogram(String s) {
        return (s != null && s.matches("[a-z][a-z0-9_]{0,39}")) ? s : "";
    }

    /** Acceptera enbart en språkkod som `sv` eller `en-US`; annars `""`. */
    private static String cleanLocale(String s) {
        return (s != null && s.matches("[a-zA-Z]{2,3}([-_][a-zA-Z0-9]{2,8})?")) ? s : "";
    }

    /** Tolka ett steg; `null` om id, tid eller titel är ogiltiga. */
    private static Step parseStep(JSONObject o, long nowMs, String batchLang) {
        String id = o.optString("id", "");
        // At most 40 characters from [A-Za-z0-9_.-]. StepStore uses the id as a file name, so '/'
        // can never appear.
        if (id.isEmpty() || id.length() > 40 || !id.matches("[A-Za-z0-9_.-]+")) return null;

        // A missing "t" gives -1, which falls outside the window. Accepted range: from 2 minutes
        // before nowMs to 8 days after, inclusive.
        long t = o.optLong("t", -1L);
        if (t < nowMs - PAST_GRACE || t > nowMs + FUTURE_LIMIT) return null;

        // En tom uttalstext ersätts av titeln.
        String title = truncate(o.optString("title", ""), MAX_TITLE);
        if (title.isEmpty()) return null;
        String say = truncate(o.optString("say", ""), MAX_SAY);
        if (say.isEmpty()) say = title;

        // Stegets eget språk, annars batchens.
        String perLang = cleanLocale(o.optString("lang", ""));
        if (perLang.isEmpty()) perLang = batchLang;

        String pic = o.optString("pic", "");
        // A picture over 200_000 characters, or with any character outside base64 and CR/LF, is
        // dropped; the step itself is kept.
        if (pic.length() > MAX_PIC || !pic.matches("[A-Za-z0-9+/=\\r\\n]*")) pic = "";

        // `pk` (valfri) = pictogram i assets; saknas eller ogiltigt → `null`.
        String pk = cleanPictogram(o.optString("pk", ""));

        return new Step(id, t, title, say, perLang, pic.isEmpty() ? null : pic,
                        pk.isEmpty() ? null : pk);
    }

    /**
     * Tolka en batch. Ett IllegalArgumentException innebär att hela batchen
     * avvisas. Enskilda ogiltiga steg hoppas över och räknas i `skipped`.
     */
    public static StepBatch parse(String data, long nowMs) {
        // The length is checked before any JSON parsing.
        if (data == null || data.isEmpty() || data.length() > 3_000_000) {
            throw new IllegalArgumentException("empty or too big");
        }
        JSONObject root;
        try {
            root = new JSONObject(data);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not JSON");
        }
        // A missing "v" reads as -1 and is rejected; only exactly 1 passes.
        if (root.optInt("v", -1) != 1) throw new IllegalArgumentException("unknown version");

        int part = root.optInt("part", 1);
        int parts = root.optInt("parts", 1);
        // Missing fields mean part 1 of 1. Allowed: 1 <= part <= parts <= 8.
        if (parts < 1 || parts > MAX_PARTS || part < 1 || part > parts) {
            throw new IllegalArgumentException("bad part");
        }
        String seq = root.optString("seq", "");
        // An empty seq is allowed only for part 1.
        if (!seq.matches("[a-z0-9]{0,16}")) throw new IllegalArgumentException("bad seq");
        if (part > 1 && seq.isEmpty()) {
            throw new IllegalArgumentException("a later part needs its batch id");
        }

        JSONArray arr = root.optJSONArray("steps");
        if (arr == null) throw new IllegalArgumentException("no steps");

        // Batchens språk, används för steg utan eget `lang`.
        String lang = cleanLocale(root.optString("lang", ""));

        List<Step> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int skipped = 0;
        int n = arr.length();
        for (int i = 0; i < n; i++) {
            // After 300 accepted steps, the rest is counted as skipped without parsing. Example:
            // 350 valid entries give 300 steps and skipped = 50.
            if (out.size() >= MAX_STEPS) { skipped += n - i; break; }
            JSONObject o = arr.optJSONObject(i);
            Step s = (o == null) ? null : parseStep(o, nowMs, lang);
            // The first valid entry with an id wins. An invalid entry does not reserve its id.
            if (s == null || !seen.add(s.id)) { skipped++; continue; }  // ogiltigt eller dubblett-id
            out.add(s);
        }
        // Sortera stegen efter tid.
        Collections.sort(out, new Comparator<Step>() {
            public int compareByTime(Step a, Step b) { return Long.compare(a.time, b.time); }
            @Override public int compare(Step o1, Step o2) {
                return compareByTime(o1, o2);
            }
        });

        // Tystnaden gäller bara om den ligger högst MAX_SKEW framåt; annars 0.
        long quiet = root.optLong("quiet", 0L);
        // Must be strictly after nowMs and no later than nowMs + 300_000. Example: nowMs + 360_000
        // becomes 0.
        if (quiet <= nowMs || quiet > nowMs + MAX_SKEW) quiet = 0L;

        return new StepBatch(out, skipped, lang, quiet, seq, part, parts);
    }
}
