package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AsyncStackUtils {

    private AsyncStackUtils() {
        // pure static utils class
    }

    /**
     * Counts identical elements in the tails of two arrays, ie it counts 'overlapping' frames in the stack traces.
     */
    public static <T> int countOverlappingFrames(T[] f1, T[] f2) {
        // Compares from the end. Example: [a,b,c] and [x,b,c] give 2. Null arrays give 0, and null
        // elements match only each other.
        int i = 0;
        if (f1 == null || f2 == null) {
            return i;
        }
        int off1 = f1.length;
        int off2 = f2.length;
        int maxOverlap = Math.min(off1, off2);
        while (i < maxOverlap) {
            T lhs = f1[off1 -i - 1];
            T rhs = f2[off2 -i - 1];
            if (lhs != rhs) {
                if (lhs == null || rhs == null) {
                    break;
                }
                if (!lhs.equals(rhs)) {
                    break;
                }
            }
            i++;
        }
        return i;
    }

    public static <T> List<T> getStackDiff(T[] f1, T[] f2, int capturePointIgnoreFrames) {
        if (f1 == null || f2 == null) {
            throw new IllegalArgumentException();
        }
        int off1 = f1.length;
        int overlappingFrames = countOverlappingFrames(f1, f2);
        // When the ignored head and shared tail together exceed the stack, an empty list is
        // returned.
        if (off1 < capturePointIgnoreFrames + overlappingFrames) {
            // Shouldn't happen -- too many ignored frames?
            return Collections.emptyList();
        }
        // ignore frames @ head
        // remove overlapping frames @ tail
        // Example: length 10, 2 ignored, 3 shared give indices 2 to 6. The list is a view backed
        // by f1.
        return Arrays.asList(f1).subList(capturePointIgnoreFrames, off1 - overlappingFrames);
    }

    /**
     * Removes leading and trailing frames that belong to the async framework package.
     */
    public static List<StackTraceElement> trimAsyncFrames(List<StackTraceElement> trace) {
        // trim leading and trailing async frames.
        int off = 0;
        // len counts the trailing run of async frames and resets at each other frame. Example:
        // [A,A,u,A,u,A,A] gives off 2 and len 2, leaving [u,A,u]. Null frames count as non-async.
        int len = 0;
        boolean isAsync = true;
        String asyncPkgPrefix = Async.class.getPackage().getName() + '.';
        for (StackTraceElement frame : trace) {
            if (frame != null && frame.getClassName() != null && frame.getClassName().startsWith(asyncPkgPrefix)) {
                if (isAsync) {
                    off++;
                }
                len += 1;
            } else {
                isAsync = false;
                len = 0;
            }
        }
        // if all frames are async frames, there's not much to show.
        if (isAsync) {
            // An empty trace or one made only of async frames gives an empty list.
            return Collections.emptyList();
        }
        return trace.subList(off, trace.size() - len);
    }
}
