/*
 * Keeps an in-memory treatment table that tests fill through assign, and reads its switches (max
 * age, throttling, URI limit) anew on each request. Both routes first ask refusal, where
 * throttling is checked before the URI limit; the limit counts the full target, query included.
 * Answers are then built through put and json.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The weblab service: GET /assignments?...&weblab=W... answers the treatments of the named weblabs
 * found in the treatment table (204 when none is), with "Cache-Control: max-age" when set;
 * POST /trigger records a trigger, answering 204, or 200 with the current assignment when the
 * triggered treatment or version is not the one in the table. A URI longer than the limit gets
 * 414; while throttling, every request gets 429.
 */
public final class WeblabService {

    private static final class Assignment {
        final String treatment;
        final String version;
        final boolean mayTrigger;

        Assignment(String treatment, String version, boolean mayTrigger) {
            this.treatment = treatment;
            this.version = version;
            this.mayTrigger = mayTrigger;
        }
    }

    private final Map<String, Assignment> mTable = new ConcurrentHashMap<>();
    private final List<TlsServer.Request> mAssignmentRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> mTriggers = Collections.synchronizedList(new ArrayList<>());
    private volatile Integer mMaxAgeSeconds;
    private volatile boolean mThrottling;
    private volatile int mMaxUriLength = 8190;

    WeblabService(TlsServer server) {
        server.route("/assignments", this::assignments);
        server.route("/trigger", this::trigger);
    }

    /** Sets the treatment the service assigns to a weblab. */
    public void assign(String weblab, String treatment, String version, boolean mayTrigger) {
        mTable.put(weblab, new Assignment(treatment, version, mayTrigger));
    }

    /** Forgets every assignment of the treatment table. */
    public void clearAssignments() {
        mTable.clear();
    }

    /** Answers assignments with "Cache-Control: max-age=seconds", or without it when null. */
    public void setMaxAge(Integer seconds) {
        mMaxAgeSeconds = seconds;
    }

    public void setThrottling(boolean throttling) {
        mThrottling = throttling;
    }

    /** Requests whose target (path and query) is longer get 414. */
    public void setMaxUriLength(int length) {
        mMaxUriLength = length;
    }

    /** The assignment requests answered so far (not refused). */
    public List<TlsServer.Request> assignmentRequests() {
        synchronized (mAssignmentRequests) {
            return new ArrayList<>(mAssignmentRequests);
        }
    }

    /** The triggers recorded: {"Weblab","Treatment","AllocationVersion","session-id"}. */
    public List<JSONObject> triggers() {
        synchronized (mTriggers) {
            return new ArrayList<>(mTriggers);
        }
    }

    private TlsServer.Response refusal(TlsServer.Request request) {
        if (mThrottling) {
            return new TlsServer.Response(429, null);
        }
        if (request.targetLength > mMaxUriLength) {
            return new TlsServer.Response(414, null);
        }
        return null;
    }

    private TlsServer.Response assignments(TlsServer.Request request) {
        TlsServer.Response refusal = refusal(request);
        if (refusal != null) {
            return refusal;
        }
        mAssignmentRequests.add(request);
        List<String> weblabs = request.params("weblab");
        JSONObject assignments = new JSONObject();
        for (String weblab : weblabs) {
            Assignment assignment = mTable.get(weblab);
            if (assignment != null) {
                put(assignments, weblab, assignment);
            }
        }
        if (assignments.length() == 0) {
            return new TlsServer.Response(204, null);
        }
        return json(assignments);
    }

    private TlsServer.Response trigger(TlsServer.Request request) {
        TlsServer.Response refusal = refusal(request);
        if (refusal != null) {
            return refusal;
        }
        try {
            JSONObject trigger = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
            List<String> session = request.params("session-id");
            trigger.put("session-id", session.isEmpty() ? null : session.get(0));
            mTriggers.add(trigger);
            String weblab = trigger.getString("Weblab");
            Assignment current = mTable.get(weblab);
            if (current == null || (current.treatment.equals(trigger.getString("Treatment"))
                    && Objects.equals(current.version, trigger.optString("AllocationVersion", null)))) {
                return new TlsServer.Response(204, null);
            }
            JSONObject assignments = new JSONObject();
            put(assignments, weblab, current);
            return json(assignments);
        } catch (JSONException e) {
            return new TlsServer.Response(400, null);
        }
    }

    private static void put(JSONObject assignments, String weblab, Assignment assignment) {
        try {
            assignments.put(weblab, new JSONObject()
                    .put("Treatment", assignment.treatment)
                    .put("AllocationVersion", assignment.version)
                    .put("MayTrigger", assignment.mayTrigger));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private TlsServer.Response json(JSONObject assignments) {
        String body;
        try {
            body = new JSONObject().put("Assignments", assignments).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TlsServer.Response response = new TlsServer.Response(200, body.getBytes(StandardCharsets.UTF_8))
                .header("Content-Type", "application/json; charset=utf-8");
        Integer maxAge = mMaxAgeSeconds;
        if (maxAge != null) {
            response.header("Cache-Control", "max-age=" + maxAge);
        }
        return response;
    }
}
