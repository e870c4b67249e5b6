package net.dalsalix.mc.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.utils.Log;

/**
 * Estimates the backend's time as the phone's clock plus the offset seen in the "Date" header of
 * the latest backend response. Until a response has been seen the server time is unknown.
 */
public class ServerClockImpl implements ServerClock {

    private static final String TAG = ServerClockImpl.class.getSimpleName();

    private final Clock clock;

    private volatile Long offsetMs;

    public ServerClockImpl(Clock clock) {
        this.clock = clock;
    }

    @Override
    public ServerClockTime getTime() {
        Date local = clock.getTime();
        Long offset = offsetMs;
        return new ServerClockTime(offset == null ? null : new Date(local.getTime() + offset), local);
    }

    /**
     * Wraps the executor so that the "Date" header of each response updates the offset.
     */
    public AsyncHttpRequestExecutor observeResponses(AsyncHttpRequestExecutor executor) {
        return (request, cancellationToken) -> executor.executeRequestAsync(request, cancellationToken)
                .continueOnUi(response -> {
                    List<String> dates = response.getResponseHeader() == null ? null : response.getResponseHeader().get("Date");
                    if (dates != null && !dates.isEmpty()) {
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                            offsetMs = format.parse(dates.get(0)).getTime() - clock.getTime().getTime();
                        } catch (ParseException e) {
                            Log.w(TAG, "Unreadable Date header: " + dates.get(0));
                        }
                    }
                    return response;
                });
    }
}
