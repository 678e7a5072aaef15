/*
 * List helpers over steps: merging two lists by id and sorting by time, picking steps that are due
 * now or next, matching push text to a step title, and checking time windows. None of them change
 * their input lists.
 */
package app.alarm.step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public abstract class StepLists {
  /**
   * Entries of first win on a duplicate id, and a candidate from second is added only if its id is
   * not present yet. The sort is stable, so equal times keep their insertion order.
   */
  public static List<Step> mergeSteps(List<Step> first, List<Step> second) {
    List<Step> merged = new ArrayList<>(first);
    for (Step candidate : second) {
      boolean exists = false;
      for (Step existing : merged) {
        if (existing.id.equals(candidate.id)) {
          exists = true;
          break;
        }
      }
      if (!exists) merged.add(candidate);
    }
    Collections.sort(merged, new Comparator<Step>() {
      @Override
      public int compare(Step a, Step b) {
        return Long.compare(a.time, b.time);
      }
    });
    return merged;
  }

  public static List<Step> filterRecentSteps(List<Step> steps, Set<String> firedIds, long now) {
    List<Step> recent = new ArrayList<>();
    for (Step step : steps) {
      if (
        step.time <= now && step.time > now - 120000L && !firedIds.contains(step.id)
      ) {
        recent.add(step);
      }
    }
    return recent;
  }

  // Prefers the longest title contained in the text, then the step closest in time.
  public static Step findMatchingStep(List<Step> steps, String text, long pushedAt) {
    if (text == null || text.isEmpty()) return null;
    Step bestStep = null;
    for (Step step : steps) {
      long distance = Math.abs(step.time - pushedAt);
      // Only steps within 300000 ms (five minutes) either side of the push count; when title
      // length and distance are both equal, the earlier list entry stays.
      if (distance > 300000L) continue;
      if (step.title.isEmpty() || !text.contains(step.title)) continue;
      if (
        bestStep == null
          || step.title.length() > bestStep.title.length()
          || (
            step.title.length() == bestStep.title.length()
              && distance < Math.abs(bestStep.time - pushedAt)
          )
      ) {
        bestStep = step;
      }
    }
    return bestStep;
  }

  public static List<Step> mergeStepsUpTo(List<Step> priority, List<Step> extra, long now) {
    List<Step> merged = new ArrayList<>();
    for (Step step : priority) {
      // Future steps from priority are left out, so an extra step with the same id takes their
      // place, and extra steps of any time are kept.
      if (step.time <= now) merged.add(step);
    }
    for (Step candidate : extra) {
      boolean exists = false;
      for (Step existing : merged) {
        if (existing.id.equals(candidate.id)) {
          exists = true;
          break;
        }
      }
      if (!exists) merged.add(candidate);
    }
    Collections.sort(merged, new Comparator<Step>() {
      @Override
      public int compare(Step a, Step b) {
        return Long.compare(a.time, b.time);
      }
    });
    return merged;
  }

  public static Step nextUnseenStep(List<Step> steps, Set<String> firedIds, long now) {
    for (Step step : steps) {
      if (step.time > now && !firedIds.contains(step.id)) return step;
    }
    return null;
  }

  public static List<Step> filterLastDay(List<Step> steps, long now) {
    List<Step> result = new ArrayList<>();
    for (Step step : steps) {
      // Keeps the last 24 hours and every future step.
      if (step.time > now - 86400000L) result.add(step);
    }
    return result;
  }

  public static boolean isWithinFiveMinutes(long until, long now) {
    // The window is (now, now + 300000]: until equal to now gives false, and until exactly five
    // minutes ahead gives true.
    return until > now && until <= now + 300000L;
  }

  public static boolean isPartAccepted(int part, String seq, String storedSeq) {
    // Part 1 is always accepted. A later part needs the stored batch id, and an empty id never
    // matches, even an empty stored one.
    return part == 1 || (!seq.isEmpty() && seq.equals(storedSeq));
  }
}
