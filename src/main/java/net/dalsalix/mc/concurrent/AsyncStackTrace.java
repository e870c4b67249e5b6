package net.dalsalix.mc.concurrent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalsalix.mc.utils.Log;

/**
 * Captures and prints stack traces that span asynchronous continuations.
 */
public class AsyncStackTrace {

    private final static String LOG_TAG = "AsyncStackTrace";

    /**
     * Internal book keeping to follow thread switches and keep information on the current async stack.
     */
    static private ThreadLocal<AsyncStackTraceFrame> currentAsyncStackTraces = new ThreadLocal<>();

    /**
     * Globally enables the capture of async stack traces.
     */
    private static boolean ENABLED;

    /**
     * Helper structure that represents a frame of the async stack.
     */
    public static class AsyncStackTraceFrame {

        /**
         * The captured stack while this frame was active.
         */
        private final AsyncStackTrace asyncStackTraceToContinue;

        /**
         * The location where the async stack was captured for this frame and logically
         * overrode the stack one frame above.
         */
        private final Throwable overridePoint;

        /**
         * The frame to revert to when this frame is dropped, ie the previous override of the current thread.
         */
        private final AsyncStackTraceFrame previous;

        private AsyncStackTraceFrame(AsyncStackTrace async, Throwable overridePoint, AsyncStackTraceFrame previous) {
            this.asyncStackTraceToContinue = async;
            this.overridePoint = overridePoint;
            this.previous = previous;
        }
    }

    /**
     * The capture point of the current async stack.
     */
    private final Throwable capturePoint;

    /**
     * Number of stack frames to ignore when printing the capture point.
     */
    private final int capturePointIgnoreFrames;

    /**
     * The async frame that was active on the capturing thread, or null if there was none.
     */
    private final AsyncStackTraceFrame parent;

    private AsyncStackTrace(Throwable capturePoint, int capturePointIgnoreFrames, AsyncStackTraceFrame parent) {
        this.capturePoint = capturePoint;
        this.capturePointIgnoreFrames = capturePointIgnoreFrames;
        this.parent = parent;
    }

    /**
     * Links the new trace to the frame active on this thread at capture time, so it continues that
     * frame's trace.
     */
    private static AsyncStackTrace fromThrowable(Throwable t, int capturePointIgnoreFrames) {
        return new AsyncStackTrace(t, capturePointIgnoreFrames, currentAsyncStackTraces.get());
    }

    /**
     * Captures the current async stack trace, or returns null if capturing is disabled.
     */
    public static AsyncStackTrace capture(int ignoreExtraFrames) {

        // Returns null while capturing is disabled, so callers must accept a null trace.
        if (!ENABLED) {
            return null;
        }

        // Also skip the frame of this method.
        return fromThrowable(new Throwable(), ignoreExtraFrames + 1);
    }

    /**
     * Nothing resets the flag, and traces requested before this call are null.
     */
    public static void enableAsyncStackTrace() {
        ENABLED = true;
    }

    /**
     * Returns the SyncStackTrace for the current AsyncStackTrace frame.
     */
    public StackTraceElement[] getCapturePointSyncStackTrace() {
        return this.capturePoint.getStackTrace();
    }

    /**
     * Returns the fragments of the async stack, starting with the most recent one.
     */
    public List<List<StackTraceElement>> getStackTrace() {
        // The root fragment keeps the whole capture stack minus the ignored frames. Every other
        // fragment keeps only the frames not shared with its parent's override point, because the
        // shared tail is shown by the next fragment.
        List<List<StackTraceElement>> callStack = new ArrayList<>();

        // Walk through the list of captured frames, overriding stack frames as we go
        AsyncStackTrace async = this;
        while (async != null) {
            if (async.parent == null) {
                // capture the capturing point
                StackTraceElement[] localStack = async.capturePoint.getStackTrace();
                // If more frames are ignored than the stack holds, the root fragment is left out.
                if (async.capturePointIgnoreFrames <= localStack.length) {
                    List<StackTraceElement> localFrames = Arrays.asList(localStack).subList(
                        async.capturePointIgnoreFrames,
                        localStack.length
                    );
                    callStack.add(localFrames);
                }
            } else {
                // capture everything up to the point where sync stack restarts
                StackTraceElement[] traceOfFrame = async.capturePoint.getStackTrace();
                StackTraceElement[] traceOfParent = async.parent.overridePoint.getStackTrace();

                List<StackTraceElement> traceDiff = AsyncStackUtils.getStackDiff(
                    traceOfFrame,
                    traceOfParent,
                    async.capturePointIgnoreFrames
                    );
                callStack.add(traceDiff);
            }

            if (async.parent == null) {
                async = null;
            } else {
                // The next fragment is the trace that the parent frame was continuing.
                async = async.parent.asyncStackTraceToContinue;
            }
        }
        return  callStack;
    }

    /**
     * Prints the current async stack trace.
     *
     * @param p
     *      The print writer to use.
     */
    public void printStackTrace(PrintWriter p) {
        boolean isFirstFragment = true;
        List<List<StackTraceElement>> asyncStackTrace = this.getStackTrace();

        for (List<StackTraceElement> frames : asyncStackTrace) {
            if (frames == null) {
                continue;
            }

            frames = AsyncStackUtils.trimAsyncFrames(frames);

            if (isFirstFragment) {
                isFirstFragment = false;
            } else {
                // Separator between consecutive async fragments.
                p.println("  <~>");
            }

            for (StackTraceElement s : frames) {
                if (s != null) {
                    p.println("  at " + s.toString());
                }
            }

        }
    }

    /**
     * Overrides the current async stack trace with the given one.
     *
     * @param async
     *      The async stack trace to continue on the current thread.
     * @return
     *      The previous override frame for the current thread or null if there is none.
     */
    public static AsyncStackTraceFrame overrideAsyncStack(AsyncStackTrace async) {

        // Pushes a frame on this thread. The returned frame must be passed to restore, in reverse
        // order of the overrides.
        if (!ENABLED) {
            return null;
        }

        Throwable overridePoint = new Throwable();
        AsyncStackTraceFrame currentAsync = currentAsyncStackTraces.get();
        AsyncStackTraceFrame asyncState = new AsyncStackTraceFrame(
            async,
            overridePoint,
            currentAsync
        );
        currentAsyncStackTraces.set(asyncState);

        return currentAsync;
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Restore the async stack of the previous frame.
     *
     * @param frame
     *      The async frame context to restore to.
     */
    public static void restore(AsyncStackTraceFrame frame) {

        if (!ENABLED) {
            return;
        }

        // Sanity check
        AsyncStackTraceFrame currentFrame = currentAsyncStackTraces.get();
        if (currentFrame == null) {
            Log.e(LOG_TAG, "Tried to restore async stack on wrong thread where no stack was saved.");
            return;
        }

        // Traverse the frame stack to find the frame whose predecessor is the one to restore
        boolean foundDirect = true;
        // Searches for the frame whose predecessor is the target. Frames pushed above it and never
        // restored are dropped along with it.
        while (currentFrame != null) {
            if (currentFrame.previous == frame) {
                // Found the matching frame
                break;
            }
            // Continue in the hope to find something fitting
            currentFrame = currentFrame.previous;
            foundDirect = false;
        }

        if (currentFrame == null) {
            // No matching frame on this thread
            Log.e(LOG_TAG, "Tried to restore async stack on wrong thread.");
            return;
        }

        if (!foundDirect) {
            // Issue a warning on missed backward frames
            Log.e(LOG_TAG, "Missed restoring async stack frame.");
        }

        // frame may be null, which clears the thread back to no override.
        currentAsyncStackTraces.set(frame);
    }
}
