/*
 * Carries one planned step as an immutable value: every field is final and set once by the
 * constructor, which stores its arguments without checks.
 */
package app.alarm.step;

/**
 * One step of the day plan: its time, the title shown, the text spoken, its language, and its
 * photo (base64) or pictogram name. picBase64 is set only for a step fresh from a batch.
 */
public final class Step {
    public final String id;
    /**
     * Epoch milliseconds; the tests build it as offsets from System.currentTimeMillis().
     */
    public final long time;
    public final String title;
    public final String say;
    public final String lang;
    public final String picBase64;
    public final String pictogram;

    /**
     * picBase64 and pictogram may be null; the tests pass null for both.
     */
    public Step(String id, long time, String title, String say, String lang, String picBase64,
                String pictogram) {
        this.id = id;
        this.time = time;
        this.title = title;
        this.say = say;
        this.lang = lang;
        this.picBase64 = picBase64;
        this.pictogram = pictogram;
    }
}
