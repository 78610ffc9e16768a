/*
 * Records one analytics event into the JSON document of the current session, then decides whether
 * that document is moved into the EventStore upload queue. The name "^" starts a session and "$"
 * ends one. Any other name becomes an entry in the session's "e" array: on a repeat it is counted,
 * and a unique event is paired start to end through the static pendingEvents map, keyed by session
 * id. startSession closes a previous session left in preferences with a synthetic end event before
 * creating a new one. Session documents are read and written through the inherited loadSession and
 * saveSession, and pendingEvents is guarded by the inherited lock.
 */
package com.netease.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventTask extends Task {
    /**
     * Maps a session id to the list of unique events seen once and still waiting for their second
     * occurrence; these entries exist only in memory.
     */
    private static final Map pendingEvents = new HashMap();
    private String eventType;
    private Map extras;
    private String group;
    /**
     * Set only on the nested start task built in startSession, so onFinish skips the migration
     * check for that task.
     */
    private boolean internal;
    private String name;
    private boolean unique;
    private boolean urgent;
    private Session session;
    /**
     * Amount added to a repeated event's "t" counter; values below 1 count as 1 when merging.
     */
    private int count = 1;
    private long timestamp;

    public EventTask() {
        this(null);
    }

    public EventTask(String eventName) {
        this(eventName, 0L);
    }

    /**
     * A non-positive time means now. A null name becomes "", which recordEvent ignores. The
     * session is captured here; Galaxy.getSession returns null before init.
     */
    public EventTask(String eventName, long time) {
        name = eventName;
        if (name == null) {
            name = "";
        }
        if (time <= 0L) {
            time = DeviceInfo.now();
        }
        timestamp = time;

        session = Galaxy.getSession();
    }

    /**
     * Returns the session's "e" array, creating and storing an empty one if it is absent, so
     * callers can append to it in place.
     */
    private static final JSONArray getEventArray(JSONObject sessionData) {
        if (sessionData == null)
            return null;
        JSONArray events = getJsonArray(sessionData, "e");
        if (events == null) {
            events = new JSONArray();
            putValue(sessionData, events, "e");
        }
        return events;
    }

    /**
     * Writes "s" session id, "u" channel and "id" app id. Device info under "i" and user info
     * under "ui" are added only when asked for, as for a newly created session.
     */
    private static JSONObject buildBaseEvent(Context context, String sessionId, boolean withDeviceInfo) {
        JSONObject data = new JSONObject();
        putValue(data, sessionId, new String[]{"s"});
        putValue(data, DeviceInfo.getChannel(context), new String[]{"u"});
        putValue(data, DeviceInfo.getAppId(context), new String[]{"id"});
        if (withDeviceInfo) {
            JSONObject info = DeviceInfo.getDeviceInfo(context);
            if (info != null)
                putValue(data, info, new String[]{"i"});
            info = DeviceInfo.getUserInfo();
            if (info != null)
                putValue(data, info, new String[]{"ui"});
        }
        return data;
    }

    /**
     * Returns the entry in the session's pending list that isSameEvent matches, or null. The lock
     * is re-entrant, so recordEvent can call this while already holding it.
     */
    private static JSONObject findPendingEvent(String sessionId, JSONObject event) {
        synchronized (lock) {
            if (TextUtils.isEmpty(sessionId) && event == null) {
                return null;
            }
            List pending = (List) pendingEvents.get(sessionId);
            if (pending != null) {
                int size = pending.size();
                for (int index = 0; index < size; index++) {
                    JSONObject candidate = (JSONObject) pending.get(index);
                    if (isSameEvent(event, candidate)) {
                        return candidate;
                    }
                }
                return null;
            }
            return null;
        }
    }

    private static void appendEvent(JSONObject sessionData, JSONObject event) {
        if ((sessionData == null) || (event == null))
            return;
        JSONArray events = getEventArray(sessionData);
        if (events == null)
            return;
        events.put(event);
    }

    private static JSONObject findEventEntry(JSONObject sessionData, JSONObject event) {
        if ((sessionData == null) || (event == null))
            return null;
        JSONArray events = getEventArray(sessionData);
        if (events == null)
            return null;
        int length = events.length();
        for (int index = 0; index < length; index++) {
            JSONObject entry = events.optJSONObject(index);
            if (isSameEvent(event, entry)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * An empty id clears every list; otherwise only the list for that id is kept. endSession calls
     * this after clearSession has set the id to null, so there every pending list is dropped.
     */
    private static final void clearPendingEvents(String sessionId) {
        synchronized (lock) {
            if (TextUtils.isEmpty(sessionId)) {
                pendingEvents.clear();
            } else {
                Iterator iterator = pendingEvents.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    if (!sessionId.equals(key)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Events match when both names are non-empty and equal, and their "g" strings and "kv" strings
     * are equal, with two missing values counting as equal. Timestamps are not compared.
     */
    private static boolean isSameEvent(JSONObject first, JSONObject second) {
        boolean same = false;
        String firstName = getString(first, "n");
        String secondName = getString(second, "n");
        if ((TextUtils.isEmpty(firstName)) || (TextUtils.isEmpty(secondName)))
            return same;
        if (firstName.equals(secondName)) {
            String firstGroup = getString(first, "g");
            String firstValues = getString(first, "kv");
            String secondGroup = getString(second, "g");
            String secondValues = getString(second, "kv");
            if ((TextUtils.equals(firstValues, secondValues)) && (TextUtils.equals(firstGroup, secondGroup)))
                same = true;
        } else {
            return same;
        }
        return same;
    }

    /**
     * Moves the stored session text into the upload queue as one line, then deletes galaxy_session
     * and resets the cache. Nothing happens when no text is stored.
     */
    private static void migrateSession() {
        String data = readSessionFile(Galaxy.getContext());
        if (!TextUtils.isEmpty(data)) {
            EventStore.writeEvent(Galaxy.getContext(), data);
            Galaxy.getContext().deleteFile("galaxy_session");
            resetCache(null);
        }
    }

    // "^" marks the start of a session, "$" its end.
    @Override
    protected final boolean isStartEvent() {
        return "^".equals(name);
    }

    /**
     * A non-empty group discards any extras, so such an event carries "g" but no "kv".
     */
    public final EventTask setGroup(String group) {
        this.group = group;
        if (!TextUtils.isEmpty(group))
            extras = null;
        return this;
    }

    @Override
    protected final boolean isEndEvent() {
        return "$".equals(name);
    }

    @Override
    protected final String getSessionId() {
        return session.getSessionId();
    }

    /**
     * True when the session has no id, because hasSession reports emptiness.
     */
    @Override
    protected final boolean needsNewSession() {
        return session.hasSession();
    }

    @Override
    protected final void endSession() {
        // The "$" event is written before the session is cleared, while getSessionId still returns
        // its id.
        recordEvent();

        session.clearSession(Galaxy.getContext());

        clearPendingEvents(session.getSessionId());

        // The id is null by this point, because clearSession cleared it.
        resetCache(session.getSessionId());
    }

    @Override
    protected final void startSession() {
        long lastActive = session.loadLastActive(Galaxy.getContext());
        String lastSessionId = session.loadSessionId(Galaxy.getContext());
        long lastStart = session.loadSessionStart(Galaxy.getContext());
        // A previous session is closed here only if preferences hold its id, its start and a
        // last-active time. Session.saveSession stores last-active as 0, so this branch needs a
        // saveLastActive call from onBackground after that session began.
        if ((!TextUtils.isEmpty(lastSessionId)) && (lastActive > 0L) && (lastStart > 0L)) {
            JSONObject lastData = loadSession(Galaxy.getContext(), lastSessionId);
            if (lastData == null) {
                lastData = buildBaseEvent(Galaxy.getContext(), lastSessionId, false);
            }
            String storedId = getString(lastData, "s");
            if (lastSessionId.equals(storedId)) {
                JSONObject endEvent = new JSONObject();
                putValue(endEvent, Long.valueOf(lastActive), new String[]{"ts"});
                putValue(endEvent, "$", new String[]{"n"});
                // The end time is the last active time. Example: start 1000 and last active 61000
                // give "du" 60000; a negative span is clamped to 0.
                long duration = lastActive - lastStart;
                if (duration < 0L) {
                    duration = 0L;
                }
                putValue(endEvent, Long.valueOf(duration), new String[]{"du"});
                appendEvent(lastData, endEvent);
                saveSession(Galaxy.getContext(), lastSessionId, lastData);
            }
        }

        // Flushes any stored session text into the upload queue before the new session is created.
        migrateSession();

        session.createSession(Galaxy.getContext());
        String newSessionId = session.getSessionId();
        JSONObject newData = buildBaseEvent(Galaxy.getContext(), newSessionId, true);
        saveSession(Galaxy.getContext(), newSessionId, newData);

        // When this task is not "^" itself, a nested internal "^" task runs on this thread so the
        // new session still opens with a start event.
        if (!"^".equals(name)) {
            EventTask startTask = new EventTask("^");
            startTask.internal = true;
            startTask.run();
        }
    }

    @Override
    protected final void recordEvent() {
        String sessionKey = session.getSessionId();
        JSONObject loaded = loadSession(Galaxy.getContext(), sessionKey);
        // Falls back to a fresh base document without device info when nothing is stored for this
        // id.
        if (loaded == null) {
            loaded = buildBaseEvent(Galaxy.getContext(), sessionKey, false);
        }
        JSONObject sessionData = loaded;
        if (sessionData == null) {
            return;
        }
        String sessionId = getString(sessionData, "s");
        // A document without an "s" field records nothing.
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }
        String eventName = this.eventType;
        // An empty eventType or "e" selects the event path. Any other value names a top-level
        // object of the session document that the extras are merged into.
        if ((TextUtils.isEmpty(eventName)) || ("e".equals(eventName))) {
            eventName = name;
            if (TextUtils.isEmpty(eventName)) {
                return;
            }
            if ("^".equals(eventName)) {
                JSONObject startEvent = new JSONObject();
                putValue(startEvent, eventName, new String[]{"n"});
                putValue(startEvent, Long.valueOf(this.timestamp), new String[]{"ts"});
                appendEvent(sessionData, startEvent);
                if (Logger.enabled)
                    Logger.debug(startEvent.toString());
            } else if ("$".equals(eventName)) {
                JSONObject event = new JSONObject();
                putValue(event, this.timestamp, new String[]{"ts"});
                putValue(event, eventName, new String[]{"n"});
                // Measured from the in-memory session start. Example: start 10000 and ts 25000
                // give "du" 15000.
                long duration = this.timestamp - this.session.getSessionStart();
                if (duration < 0L) {
                    duration = 0L;
                }
                putValue(event, Long.valueOf(duration), new String[]{"du"});
                appendEvent(sessionData, event);
                if (Logger.enabled)
                    Logger.debug(event.toString());
            } else {
                boolean appendEvent = true;
                JSONObject event = new JSONObject();
                putValue(event, eventName, new String[]{"n"});
                String group = this.group;
                if (!TextUtils.isEmpty(group))
                    putValue(event, group, new String[]{"g"});
                Map values = this.extras;
                if (values != null) {
                    putValue(event, new JSONObject(values), new String[]{"kv"});
                }
                putValue(event, Long.valueOf(this.timestamp), new String[]{"ts"});
                // The first occurrence of a unique event finds no pending match, so it is parked
                // with "du" 0 and nothing is saved. The next matching occurrence gets "du" equal
                // to its ts minus the parked ts and is appended, and the parked entry is removed.
                // Example: ts 5000 then 8000 give "du" 3000.
                if (this.unique) {
                    JSONObject pending = findPendingEvent(sessionId, event);
                    if (pending == null) {
                        putValue(event, Integer.valueOf(0), new String[]{"du"});
                        synchronized (lock) {
                            // Checked again under the lock, so two concurrent first occurrences
                            // park only one entry.
                            if (findPendingEvent(sessionId, event) == null) {
                                List pendingList = (List) pendingEvents.get(sessionId);
                                if (pendingList == null) {
                                    pendingList = new ArrayList();
                                    pendingEvents.put(sessionId, pendingList);
                                }
                                pendingList.add(event);
                            }
                        }
                        // Returns before saveSession, so a first occurrence leaves the session
                        // document unchanged.
                        return;
                    }
                    long startTime = getLong(pending, "ts");
                    long duration = this.timestamp - startTime;
                    if (duration < 0L) {
                        duration = 0L;
                    }
                    putValue(event, Long.valueOf(duration), new String[]{"du"});
                    synchronized (lock) {
                        // Looked up again under the lock because another thread may already have
                        // removed it; an emptied list is then removed from the map.
                        pending = findPendingEvent(sessionId, event);
                        if (pending != null) {
                            List pendingList = (List) pendingEvents.get(sessionId);
                            if (pendingList != null) {
                                pendingList.remove(pending);
                                if (pendingList.isEmpty())
                                    pendingEvents.remove(sessionId);
                            }
                        }
                    }
                    if (Logger.enabled)
                        Logger.debug(event.toString());
                } else {
                    // A repeat of a non-unique event raises "t" on the stored entry instead of
                    // appending a new one. Example: a missing "t" reads as 0 and is taken as 1;
                    // with count 1 the total becomes 2.
                    JSONObject existing = findEventEntry(sessionData, event);
                    if (existing != null) {
                        appendEvent = false;
                        int previousCount = getInt(existing, new String[]{"t"});
                        int requested = this.count;
                        int increment = Math.max(1, requested);
                        previousCount = Math.max(1, previousCount);
                        int total = increment + previousCount;
                        putValue(existing, Integer.valueOf(total), new String[]{"t"});
                        if (Logger.enabled)
                            Logger.debug(existing.toString());
                    } else {
                        putValue(event, Integer.valueOf(this.count), new String[]{"t"});
                        if (Logger.enabled) {
                            Logger.debug(event.toString());
                        }
                    }
                }
                if (appendEvent)
                    appendEvent(sessionData, event);
            }
        } else {
            Map values = this.extras;
            // When there are no extras, the method returns without saving anything.
            if ((values == null) || (values.isEmpty())) {
                return;
            }
            JSONObject valuesJson = new JSONObject(values);
            JSONObject target = getJsonObject(sessionData, eventName);
            // Creates the target object under the eventName key when it is missing, then merges
            // the extras into it.
            if (target == null) {
                target = new JSONObject();
                putValue(sessionData, target, eventName);
            }
            mergeJson(target, valuesJson);
            if (Logger.enabled)
                Logger.debug(valuesJson.toString());
        }

        saveSession(Galaxy.getContext(), sessionKey, sessionData);
    }

    @Override
    protected final void onFinish() {
        super.onFinish();

        // Drops pending unique events of every other session; the current session's list is kept.
        clearPendingEvents(session.getSessionId());

        // Migrates when the task is urgent, when nothing has been sent yet, or when the report
        // interval has passed; internal tasks skip the check.
        if (!internal) {
            boolean migrate = false;
            if (this.urgent) {
                migrate = true;
            } else {
                long lastSent = EventStore.getLastSent(Galaxy.getContext());
                if (lastSent == 0L) {
                    migrate = true;
                } else {
                    // The default is 300000 ms. A positive configured interval replaces it, with a
                    // floor of 60000 ms. Example: a configured 30000 becomes 60000, so a send made
                    // 100000 ms ago triggers migration.
                    long interval = 300000L;
                    Galaxy.getContext();
                    long configured = EventStore.getReportInterval();
                    if (configured > 0L)
                        interval = configured;
                    if ((interval >= 60000L)) {
                        interval = interval;
                    } else {
                        interval = 60000L;
                    }
                    long elapsed = DeviceInfo.now() - lastSent;
                    // A negative elapsed time, as after a clock change, also triggers migration.
                    if ((elapsed < 0L) || (elapsed > interval)) {
                        migrate = true;
                    }
                }
            }
            if (migrate)
                migrateSession();
        }
    }

    /**
     * Makes onFinish migrate regardless of the interval; Galaxy and SessionEndTask use it for
     * start and end events.
     */
    public final EventTask markUrgent() {
        urgent = true;
        return this;
    }
}
