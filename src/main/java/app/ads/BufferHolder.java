/*
 * One class serves many unrelated roles, picked by the constructor used and tagged in type. Each
 * role reuses payload, source and count for its own data: an HTTP status line (14), a typed
 * preference with a default (6), a transport-stream timestamp search (1), flat key/value builders
 * (7 and 13), a time-keyed SparseArray cursor (9), a bounded task queue, an 8-byte-block keystream
 * decoder (3), a tagged logger (12) and a resolution completion listener. A caller must only call
 * the methods that match the constructor it used, because each method casts the shared fields to
 * its own types. Only the queue methods take a lock, always on payload.
 */
package app.ads;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import collect.EntryTable;
import collect.KeyCollision;

import com.google.android.gms.ads.internal.util.client.zzo;
import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.internal.ads.bd0;
import com.google.android.gms.internal.ads.cv1;
import com.google.android.gms.internal.ads.fn0;
import com.google.android.gms.internal.ads.gm0;
import com.google.android.gms.internal.ads.go1;
import com.google.android.gms.internal.ads.he;
import com.google.android.gms.internal.ads.hl;
import com.google.android.gms.internal.ads.ij;
import com.google.android.gms.internal.ads.k61;
import com.google.android.gms.internal.ads.ka;
import com.google.android.gms.internal.ads.la;
import com.google.android.gms.internal.ads.nf;
import com.google.android.gms.internal.ads.o71;
import com.google.android.gms.internal.ads.q61;
import com.google.android.gms.internal.ads.re;
import com.google.android.gms.internal.ads.sa;
import com.google.android.gms.internal.ads.sj0;
import com.google.android.gms.internal.ads.z50;
import com.google.android.gms.internal.measurement.e5;
import com.google.android.gms.internal.measurement.l4;
import com.google.android.gms.internal.measurement.r4;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import games.client.ErrorReporter;
import games.client.ResolutionData;
import games.client.ResolutionManager;
import games.client.ResolvedResult;

import http.HttpVersion;

import resolution.ResolutionOutcome;

import util.EntryChecks;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class BufferHolder implements com.google.android.gms.internal.ads.q0_2, ka, bd0, OnCompleteListener {
    public int type;
    public Object payload;
    public Object source;
    public int count;

    /**
     * Accepts "HTTP/1.0 ", "HTTP/1.1 " or "ICY ", then a three-digit code, then an optional space
     * and message. For example, "HTTP/1.1 404 Not Found" gives HTTP_1_1, code 404 and message "Not
     * Found", and "ICY 200 OK" gives HTTP_1_0 with code 200.
     */
    public static BufferHolder parseStatusLine(String statusLine) {
        try {
            int code;
            HttpVersion protocol;
            int messageStart;
            if (statusLine.startsWith("HTTP/1.")) {
                // A length of at least 9 guarantees that the version digit at index 7 and the
                // separator at index 8 both exist.
                if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                    throw new ProtocolException("Unexpected status line: ".concat(statusLine));
                }
                int httpMinorVersion = statusLine.charAt(7) - '0';
                if (httpMinorVersion == 0) {
                    protocol = HttpVersion.HTTP_1_0;
                } else if (httpMinorVersion == 1) {
                    protocol = HttpVersion.HTTP_1_1;
                } else {
                    throw new ProtocolException("Unexpected status line: ".concat(statusLine));
                }
                messageStart = 9;
            } else if (statusLine.startsWith("ICY ")) {
                protocol = HttpVersion.HTTP_1_0;
                messageStart = 4;
            } else {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            // Three characters must follow the prefix for the status code, so "ICY 20" is rejected
            // here rather than failing in substring.
            if (statusLine.length() < messageStart + 3) {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            try {
                code = Integer.parseInt(statusLine.substring(messageStart, messageStart + 3));
            } catch (NumberFormatException e) {
                throw new ProtocolException("Unexpected status line: ".concat(statusLine));
            }
            String message = "";
            // A line that ends right after the code keeps an empty message. Any further text must
            // start with a space, so "HTTP/1.1 2000" is rejected.
            if (statusLine.length() > messageStart + 3) {
                if (statusLine.charAt(messageStart + 3) != ' ') {
                    throw new ProtocolException("Unexpected status line: ".concat(statusLine));
                }
                message = statusLine.substring(messageStart + 4);
            }
            return new BufferHolder(protocol, code, message);
        } catch (Throwable thrown) {
            // The checked ProtocolException leaves unchanged and undeclared, so callers see the
            // original exception type.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Boolean preference: kind 1 in count and role type 6, read back by getPreferenceValue.
     */
    public static BufferHolder forBoolean(String key, boolean defaultValue) {
        return new BufferHolder(key, 1, 6, Boolean.valueOf(defaultValue));
    }

    /**
     * Long preference: kind 2, read by getPreferenceValue with a fallback to an int-stored value.
     */
    public static BufferHolder forLong(String key, long defaultValue) {
        return new BufferHolder(key, 2, 6, Long.valueOf(defaultValue));
    }

    /**
     * Scans up to 112800 bytes (600 packets of 188) from the current input position and compares
     * each found timestamp with timeUs. It returns -1 if the first timestamp is already past the
     * target, and 0 at the last timestamp's packet once a later one passes the target or one lands
     * within 100000 µs of it. It returns -2 with the last timestamp if the window ends first, and
     * the shared constant d if no timestamp is found.
     */
    @Override
    public com.google.android.gms.internal.ads.p0_2 a(com.google.android.gms.internal.ads.x0_2 input, long timeUs)
            throws IOException {
        long startPosition = input.zzn();
        // The read is capped at what remains in the input, and the min keeps the value within int
        // range.
        int endPosition = (int) Math.min(112800L, input.zzo() - startPosition);
        sj0 buffer = (sj0) this.source;
        buffer.y(endPosition);
        input.v0(buffer.a, 0, endPosition);
        int endOfPacket = buffer.c;
        long lastPacketEnd = -1L;
        long lastPesPosition = -1L;
        // -9223372036854775807 serves as the "no timestamp yet" marker, both here and in go1.k's
        // result.
        long timeUsAtLastSync = -9223372036854775807L;
        // Scanning goes on only while at least one whole 188-byte packet remains unread.
        while (buffer.B() >= 188) {
            byte[] data = buffer.a;
            int searchOffset;
            // 71 (0x47) is the transport stream sync byte
            for (searchOffset = buffer.b; searchOffset < endOfPacket && data[searchOffset] != 71; searchOffset++) {}
            // A packet that starts at the found sync byte but runs past the read data ends the
            // scan.
            int nextPacketEnd = searchOffset + 188;
            if (nextPacketEnd > endOfPacket) {
                break;
            }
            // go1.k looks for a timestamp in the packet at searchOffset for the stream held in
            // count. The gm0 adjuster then maps it onto the output timeline.
            long pesTimeUs = go1.k(buffer, searchOffset, this.count);
            if (pesTimeUs != -9223372036854775807L) {
                long adjustedTimeUs = ((gm0) this.payload).c(pesTimeUs);
                if (adjustedTimeUs > timeUs) {
                    if (timeUsAtLastSync == -9223372036854775807L) {
                        return new com.google.android.gms.internal.ads.p0_2(-1, adjustedTimeUs, startPosition);
                    }
                    return new com.google.android.gms.internal.ads.p0_2(0, -9223372036854775807L,
                            startPosition + lastPesPosition);
                }
                timeUsAtLastSync = adjustedTimeUs;
                lastPesPosition = searchOffset;
                // Close enough to stop: with a target of 5,000,000 µs, a packet at 4,950,000 µs
                // satisfies 4,950,000 + 100,000 > 5,000,000.
                if (100000L + timeUsAtLastSync > timeUs) {
                    return new com.google.android.gms.internal.ads.p0_2(0, -9223372036854775807L,
                            startPosition + lastPesPosition);
                }
            }
            // Moves the buffer position past this packet so the next search starts at the
            // following packet.
            buffer.E(nextPacketEnd);
            lastPacketEnd = nextPacketEnd;
        }
        if (timeUsAtLastSync != -9223372036854775807L) {
            return new com.google.android.gms.internal.ads.p0_2(-2, timeUsAtLastSync, startPosition + lastPacketEnd);
        }
        return com.google.android.gms.internal.ads.p0_2.d;
    }

    /**
     * Fails fast on a duplicate-key collision already recorded in source. It checks again after
     * EntryTable.create, because create receives this builder and the second read of source picks
     * up any collision found while the table is built.
     */
    public EntryTable build() {
        KeyCollision collision = (KeyCollision) this.source;
        if (collision != null) {
            throw collision.toException();
        }
        EntryTable table = EntryTable.create(this.count, (Object[]) this.payload, this);
        collision = (KeyCollision) this.source;
        if (collision != null) {
            throw collision.toException();
        }
        return table;
    }

    public void debug(String format, Object... args) {
        // count holds the lowest loggable level from the logger constructor, so this logs only
        // when DEBUG (3) or lower is enabled for the tag.
        if (this.count <= 3) {
            // The names prefix is prepended. String.format runs only when args are given, so a
            // message with a literal '%' and no args is logged as is.
            Log.d((String) this.payload, ((String) this.source).concat(args.length > 0 ? String.format(Locale.US, format, args) : format));
        }
    }

    /**
     * Pairs are stored flat, with the key at 2*count and the value at 2*count+1. With count 4 and
     * length 8, the needed size is 10 > 8, so the array grows to l4.d(8, 10) before the entry is
     * checked and written.
     */
    public void put(Object k, Object v) {
        int cap = (this.count + 1) * 2;
        Object[] entries = (Object[]) this.payload;
        if (cap > entries.length) {
            this.payload = Arrays.copyOf(entries, l4.d(entries.length, cap));
        }
        EntryChecks.checkEntry(k, v);
        Object[] slots = (Object[]) this.payload;
        int index = this.count * 2;
        slots[index] = k;
        slots[index + 1] = v;
        this.count++;
    }

    /**
     * Grows the array once for the whole collection before adding, so each put finds room without
     * copying again.
     */
    public void putAll(Collection entries) {
        if (entries != null) {
            int cap = (this.count + entries.size()) * 2;
            Object[] current = (Object[]) this.payload;
            if (cap > current.length) {
                this.payload = Arrays.copyOf(current, l4.d(current.length, cap));
            }
        }
        for (Map.Entry entry : (Collection<Map.Entry>) entries) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Maps count 2 to 2048 and 3 to 512; any other count gives 0.
     */
    public int getCapacityHint() {
        int i = this.count;
        if (i == 2) {
            return 2048;
        }
        if (i != 3) {
            return 0;
        }
        return 512;
    }

    /**
     * Decodes the byte range [from, to) one byte at a time through l. For example, from 5 to 12
     * yields 7 bytes, and l regenerates the keystream only when the range crosses an 8-byte block.
     */
    @Override
    public sa i(sa data, int from, int to) {
        if (from < 0 || from > to || to > data.a.length) {
            throw new IndexOutOfBoundsException();
        }
        byte[] copy = new byte[to - from];
        int i = 0;
        while (from < to) {
            copy[i] = l(data, from);
            from++;
            i++;
        }
        return sa.e(copy);
    }

    /**
     * count is a cursor kept between calls, so nearby times move it only a few steps. It steps
     * back while timeMs is before the key at the cursor, then forward while the next key is ≤
     * timeMs. With keys 0, 1000 and 2500, timeMs 1800 lands on index 1. A time before every key
     * stays at index 0.
     */
    public Object getValueForKey(int timeMs) {
        SparseArray sparseArray = (SparseArray) this.payload;
        // The -1 set by the constructor means "no lookup yet" and is treated as index 0.
        if (this.count == -1) {
            this.count = 0;
        }
        while (this.count > 0 && timeMs < sparseArray.keyAt(this.count)) {
            this.count--;
        }
        while (this.count < sparseArray.size() - 1 && timeMs >= sparseArray.keyAt(this.count + 1)) {
            this.count++;
        }
        return sparseArray.valueAt(this.count);
    }

    /**
     * Same flat pair layout and growth as put, but uses k61.d to size the array and z50.k to check
     * the entry.
     */
    public void putChecked(Object k, Object v) {
        int cap = (this.count + 1) + (this.count + 1);
        Object[] entries = (Object[]) this.payload;
        int length = entries.length;
        if (cap > length) {
            this.payload = Arrays.copyOf(entries, k61.d(length, cap));
        }
        z50.k(k, v);
        Object[] slots = (Object[]) this.payload;
        int index = this.count;
        slots[index + index] = k;
        slots[index + index + 1] = v;
        this.count++;
    }

    /**
     * The keystream comes in 8-byte blocks. Offset 19 is block 2 (19 >>> 3) and byte 3 (19 % 8).
     * The block is regenerated through la.c only when it differs from the one cached in count, so
     * reading in order costs one generation per 8 bytes.
     */
    @Override
    public byte l(sa data, int offset) {
        byte[] keystreamBuffer = (byte[]) this.payload;
        int blockIndex = offset >>> 3;
        if (blockIndex != this.count) {
            ((la) this.source).c(blockIndex, keystreamBuffer);
            this.count = blockIndex;
        }
        // The shift left then right by 24 sign-extends the XOR result to fit the byte return.
        return (byte) ((data.b(offset) ^ keystreamBuffer[offset % 8]) << 24 >> 24);
    }

    /**
     * Locks payload, the same lock enqueue takes, and removes at most one queued task other than
     * task itself. The match is on field o when zzc() is false, or on field q when zzc() is true
     * and zze() is false. When both are true, nothing is removed.
     */
    public void removeDuplicate(nf task) {
        synchronized (this.payload) {
            Iterator it = ((LinkedList) this.source).iterator();
            while (it.hasNext()) {
                nf invokedTask = (nf) it.next();
                if (!zzt.zzh().g().zzc()) {
                    if (!task.equals(invokedTask) && invokedTask.o.equals(task.o)) {
                        it.remove();
                        return;
                    }
                } else if (!zzt.zzh().g().zze() && !task.equals(invokedTask) && invokedTask.q.equals(task.q)) {
                    it.remove();
                    return;
                }
            }
        }
    }

    public o71 buildMap() {
        q61 collision = (q61) this.source;
        if (collision != null) {
            throw collision.a();
        }
        o71 map = o71.d(this.count, (Object[]) this.payload, this);
        collision = (q61) this.source;
        if (collision != null) {
            throw collision.a();
        }
        return map;
    }

    /**
     * payload is the manager, source is the pending completion source and count is the request id.
     * A failed task and a cancelled resolution both end in the same manager.fail call. Only a
     * resolved outcome passes its intent on through succeed.
     */
    @Override
    public void onComplete(Task task) {
        ResolutionManager manager = (ResolutionManager) this.payload;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.source;
        int i = this.count;
        if (!task.isSuccessful()) {
            Exception exception = task.getException();
            ErrorReporter.recordException(exception);
            ErrorReporter.logError("GamesApiManager", "Resolution failed", exception);
            manager.fail(taskCompletionSource, i, null, false, true);
            return;
        }
        ResolutionOutcome result = (ResolutionOutcome) task.getResult();
        if (result.resolved) {
            ErrorReporter.logInfo("GamesApiManager", "Resolution successful");
            Intent intent = result.intent;
            ResolutionData resolutionData = new ResolutionData(intent);
            manager.succeed(taskCompletionSource, new ResolvedResult(i, resolutionData));
            return;
        }
        ErrorReporter.logInfo("GamesApiManager", "Resolution attempt was canceled");
        manager.fail(taskCompletionSource, i, null, false, true);
    }

    /**
     * Holds at most 10 tasks, and when full the oldest at index 0 is dropped before the new one is
     * added. Each task gets the next sequence number from count as l.
     */
    public void enqueue(nf task) {
        synchronized (this.payload) {
            LinkedList linkedList = (LinkedList) this.source;
            if (linkedList.size() >= 10) {
                int size = linkedList.size();
                zzo.zzd("Queue is full, current size = " + size);
                linkedList.remove(0);
            }
            int i = this.count;
            this.count = i + 1;
            task.l = i;
            // Under the task's own lock the score is b when d is set, otherwise l*b + k*a. For
            // l=3, b=2, k=1 and a=5 that is 11. n is only ever raised, never lowered.
            synchronized (task.g) {
                int score = task.b;
                if (!task.d) {
                    score = task.l * score + task.k * task.a;
                }
                if (score > task.n) {
                    task.n = score;
                }
            }
            linkedList.add(task);
        }
    }

    /**
     * With no bridge, it returns the default when hl.b is also empty; otherwise it calls e5.j and
     * returns null. With a bridge, it reads the preference by kind.
     */
    public Object getPreferenceValue() {
        String str = (String) this.payload;
        Object object = this.source;
        ij bridge = (ij) hl.a.get();
        if (bridge == null) {
            if (hl.b.get() == null) {
                return object;
            }
            e5.j();
            return null;
        }
        SharedPreferences preferences = bridge.a;
        Object result;
        // count holds the value kind: 1 boolean, 2 long, 3 double, otherwise string
        int i = this.count - 1;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    return preferences.getString(str, (String) object);
                }
                double doubleValue = (Double) object;
                try {
                    // A double is read as a float, so precision beyond float is lost. If the value
                    // was stored as a string, the ClassCastException fallback parses that string.
                    result = (double) preferences.getFloat(str, (float) doubleValue);
                } catch (ClassCastException e) {
                    result = Double.valueOf(preferences.getString(str, String.valueOf(doubleValue)));
                }
            } else {
                long longValue = (Long) object;
                try {
                    result = preferences.getLong(str, longValue);
                } catch (ClassCastException e) {
                    // A value stored as an int is widened to long. The default is narrowed to int
                    // for that lookup.
                    result = (long) preferences.getInt(str, (int) longValue);
                }
            }
        } else {
            boolean booleanValue = (Boolean) object;
            try {
                result = preferences.getBoolean(str, booleanValue);
            } catch (ClassCastException e) {
                // A boolean stored as a string is parsed from its text.
                result = Boolean.valueOf(preferences.getString(str, String.valueOf(booleanValue)));
            }
        }
        return result;
    }

    @Override
    public void zza_3(Object obj) {
        ((he) obj).g(this.count, (re) this.payload, (re) this.source);
    }

    @Override
    public void zzb() {
        ((sj0) this.source).z(0, fn0.b);
    }

    @Override
    public ka zzc() {
        // Builds a new decoder on the same key with its own 8-byte cache, so the two never share a
        // cached block.
        return new BufferHolder((la) this.source);
    }

    /**
     * Timestamp search role: count is the stream value passed to go1.k, and source is a fresh
     * packet buffer filled on each call to a.
     */
    public BufferHolder(int count, gm0 timestampAdjuster) {
        this.type = 1;
        this.count = count;
        this.payload = timestampAdjuster;
        this.source = new sj0();
    }

    /**
     * Preference role: payload is the key, source the default and count the value kind.
     */
    public BufferHolder(Object key, int kind, int type, Object defaultValue) {
        this.type = type;
        this.payload = key;
        this.source = defaultValue;
        this.count = kind;
    }

    /**
     * Sets only type; payload, source and count keep their defaults of null, null and 0.
     */
    public BufferHolder(char marker, int type) {
        this.type = type;
    }

    /**
     * Type 7 starts an 8-slot pair array (4 pairs). Type 9 starts an empty SparseArray with the
     * cursor at -1 and source set to cv1.e. Any other type gets a lock object and an empty task
     * queue.
     */
    public BufferHolder(byte marker, int type) {
        this.type = type;
        switch (type) {
            case 7:
                this.payload = new Object[8];
                this.count = 0;
                return;
            case 9:
                Object empty = cv1.e;
                this.payload = new SparseArray();
                this.source = empty;
                this.count = -1;
                return;
            default:
                this.payload = new Object();
                this.source = new LinkedList();
                return;
        }
    }

    /**
     * Both branches allocate two slots per expected pair, so initialCapacity 4 gives 8 slots.
     */
    public BufferHolder(int initialCapacity, int type) {
        this.type = type;
        switch (type) {
            case 13:
                this.payload = new Object[initialCapacity * 2];
                this.count = 0;
                return;
            default:
                this.payload = new Object[initialCapacity + initialCapacity];
                this.count = 0;
                return;
        }
    }

    /**
     * Only uid, the headers and the body are kept; responseCode and str are not stored. A null
     * headers list becomes the empty list, and any other is wrapped in an unmodifiable view.
     */
    public BufferHolder(int responseCode, String str, int uid, ArrayList headers, byte[] body) {
        this.type = 2;
        this.count = uid;
        this.payload = headers == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(headers);
        this.source = body;
    }

    public BufferHolder(HttpVersion protocol, int code, String message) {
        this.type = 14;
        this.source = protocol;
        this.count = code;
        this.payload = message;
    }

    public BufferHolder(r4 identifier, byte[] serializedElements) {
        this.type = 5;
        Objects.requireNonNull(identifier);
        this.source = identifier;
        this.payload = serializedElements;
    }

    /**
     * count starts at -1, which never matches a block index, so the first read always generates a
     * keystream block.
     */
    public BufferHolder(la decryptionKey) {
        this.type = 3;
        this.count = -1;
        this.payload = new byte[8];
        this.source = decryptionKey;
    }

    public BufferHolder(int end, re endColors, re endPos) {
        this.type = 8;
        this.count = end;
        this.payload = endColors;
        this.source = endPos;
    }

    /**
     * Logger role. Names {"x","y"} give the prefix "[x,y] ", and no names give an empty prefix.
     * The tag must be at most 23 characters, or m0_2.c rejects it.
     */
    public BufferHolder(String tag, String[] names) {
        this.type = 12;
        int length = names.length;
        String prefix;
        if (length == 0) {
            prefix = "";
        } else {
            StringBuilder options = new StringBuilder();
            options.append('[');
            for (int i = 0; i < length; i++) {
                String oneName = names[i];
                if (options.length() > 1) {
                    options.append(",");
                }
                options.append(oneName);
            }
            prefix = options.append("] ").toString();
        }
        this.source = prefix;
        this.payload = tag;
        com.google.android.gms.common.internal.m0_2.c(tag.length() <= 23,
                "tag \"%s\" is longer than the %d character maximum", tag, 23);
        // lowest loggable level, or 8 when none is loggable
        int hardLoggingLevel;
        for (hardLoggingLevel = 2; hardLoggingLevel <= 7 && !Log.isLoggable((String) this.payload, hardLoggingLevel); hardLoggingLevel++) {}
        this.count = hardLoggingLevel;
    }

    @Override
    public String toString() {
        if (this.type != 14) {
            return super.toString();
        }
        String str = (String) this.payload;
        StringBuilder sb = new StringBuilder();
        if (((HttpVersion) this.source) == HttpVersion.HTTP_1_0) {
            sb.append("HTTP/1.0");
        } else {
            sb.append("HTTP/1.1");
        }
        int i = this.count;
        sb.append(' ');
        sb.append(i);
        sb.append(' ');
        sb.append(str);
        return sb.toString();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
