/*
 * Holds three unrelated behaviours that share four fields, chosen by constructor: a canonical
 * Huffman decoder, a log writer that passes a byte array and two ints to a by0 logger, and a
 * growable ring queue of values with parallel long timestamps. For decoding, head and size are the
 * shortest and longest code lengths, timestamps holds the last code per length and values holds
 * symbols indexed by code. Each method casts the fields to the types its constructor stored, so it
 * works only on an instance built that way.
 */
package app.core;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.internal.ads.by0;
import com.google.android.gms.internal.ads.ey0;
import com.google.android.gms.internal.ads.fx;
import com.google.android.gms.internal.ads.u9;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

public class HuffmanDecoder {
    public int head;
    public int size;
    public Object values;
    public Object timestamps;


    /**
     * Builds canonical codes: each length's first code is the previous first code plus the
     * previous length's count, shifted left once. Example: lengths {2,1,3,3} give counts
     * [0,1,1,2], first codes 0, 2, 6 and last codes 0, 2, 7, so symbol 1 gets code 0, symbol 0
     * code 2, symbols 2 and 3 codes 6 and 7, in an 8-slot table.
     */
    public HuffmanDecoder(int[] codeLengths) {
        SecureRandom random = RandomSource.random;
        // Find the minimum code length, but at least 1.
        int minLength = Integer.MAX_VALUE;

        for (int i = 0; i < codeLengths.length; ++i) {
            if (codeLengths[i] < minLength) {
                minLength = codeLengths[i];
            }
        }

        // The minimum includes zero-length entries, so any unused symbol makes decoding start at
        // length 1.
        this.head = Math.max(minLength, 1);

        // Find the maximum code length.
        int maxLength = Integer.MIN_VALUE;

        for (int i = 0; i < codeLengths.length; ++i) {
            if (maxLength < codeLengths[i]) {
                maxLength = codeLengths[i];
            }
        }

        this.size = maxLength;

        // Count the codes of each length.
        int[] numberOfCodes = new int[this.size + 1];

        for (int i = 0; i < codeLengths.length; ++i) {
            // Unused symbols are counted under length 0 here, and that count is zeroed below so it
            // does not shift the codes.
            ++numberOfCodes[codeLengths[i]];
        }

        // Last code of each length; -1 where no code has that length.
        int[] firstCode = new int[this.size + 1];

        for (int i = 0; i < firstCode.length; ++i) {
            firstCode[i] = -1;
        }

        // Codes of length 0 are not used.
        numberOfCodes[0] = 0;

        // Starting code of each length, used as the insertion point into the symbol table.
        int[] nextCode = new int[this.size + 1];
        int lastCode = 0;
        int code = 0;

        for (int bits = 1; bits < (this.size + 1); ++bits) {
            code = (code + numberOfCodes[bits - 1]) << 1;
            nextCode[bits] = code;
            // For a length with no codes this is one below that length's first code, which is -1
            // when that first code is 0.
            lastCode = code + numberOfCodes[bits] - 1;
            firstCode[bits] = lastCode;
        }

        Object[] _this = {
                nextCode,
                lastCode
        };

        this.timestamps = firstCode;
        int[] offsets = (int[]) _this[0];

        // Symbols indexed by their code.
        int[] lengths = new int[(Integer) _this[1] + 1];

        for (int i = 0; i < codeLengths.length; ++i) {
            if (codeLengths[i] != 0) {
                // Post-increment gives symbols of equal length consecutive codes in index order;
                // the table is sparse, and slots that are not codes stay 0.
                lengths[offsets[codeLengths[i]]++] = i;
            }
        }

        this.values = lengths;
    }

    /**
     * Reads one code from the bit stream and returns its symbol.
     *
     * @param runningIndex A single element array holding the bit index to read from; it is
     *                     advanced past the code that was read.
     * @throws DecodeException if no code matches at that bit index
     */
    public int decodeSymbol(BitReader bitStream, int[] runningIndex) throws DecodeException {
        // Tries each length from shortest to longest, re-reading from the same start bit each
        // time; the index moves only on a match.
        for (int codeSize = this.head;
             codeSize < this.size + 1;
             codeSize += 1) {
            int firstCode = ((int[]) this.timestamps)[codeSize];
            if (firstCode >= 0) {
                int code = 0;
                int mask = 1;

                // The bit at the start index is the most significant: bits 1 then 0 read at length
                // 2 give code 2.
                for (int j = codeSize - 1; j >= 0; j -= 1)
                {
                    if (bitStream.readBit(runningIndex[0] + j)) {
                        code += mask;
                    }
                    mask <<= 1;
                }

                // A value up to this length's last code is taken as a match; values below the
                // length's first code begin with a shorter code, which earlier iterations already
                // tried.
                if (firstCode >= code) {
                    int index = ((int[]) this.values)[code];

                    runningIndex[0] += codeSize;

                    return index;
                }
            }
        }

        // Reached when no length matches, with runningIndex left unchanged.
        throw new DecodeException(String.format("[%s] Bad code at the bit index '%d'.",
                this.getClass().getSimpleName(),
                runningIndex[0]));
    }

    /**
     * Stores the four values as given, with no checks.
     */
    public HuffmanDecoder(int head, ArrayList timestamps, int size,
                          u9 values) {
        this.head = head;
        this.timestamps = timestamps;
        this.size = size;
        this.values = values;
    }

    /**
     * head and size stay 0 here, so flushLog passes 0 for both unless the public fields are set
     * afterwards.
     */
    public HuffmanDecoder(by0 clearcutLogger, byte[] logBytes) {
        this.values = clearcutLogger;
        this.timestamps = logBytes;
    }

    public HuffmanDecoder() {
        // Starts an empty queue of capacity 10; timestamps[i] belongs to values[i].
        this.timestamps = new long[10];
        this.values = new Object[10];
    }

    /**
     * Writes only when the logger's b flag is set; a RemoteException is logged and dropped rather
     * than thrown.
     */
    public synchronized void flushLog() {
        try {
            by0 logger = (by0) values;
            if (logger.b) {
                ey0 event = logger.a;
                event.T((byte[]) timestamps);
                event.c(head);
                event.e(size);
                event.c0();
                event.zze();
            }
        } catch (RemoteException e) {
            Log.d("GASS", "Clearcut log failed", e);
        }
    }

    public void push(long timestamp, Object value) {
        synchronized (this) {
            // A timestamp not newer than the last one clears the queue.
            if (this.size > 0) {
                int size = this.size;
                int length = ((Object[]) this.values).length;
                if (timestamp <= ((long[]) this.timestamps)[((this.head + size) - 1) % length]) {
                    synchronized (this) {
                        this.head = 0;
                        this.size = 0;
                        // Only the value slots are nulled; old timestamps stay but are unreachable
                        // while size is 0.
                        Arrays.fill((Object[]) this.values, null);
                    }
                }
            }
            int capacity = ((Object[]) this.values).length;
            // Full: doubles the capacity and unrolls the ring so the oldest entry lands at index
            // 0. Example: capacity 10 with head 7 copies slots 7 to 9 into 0 to 2, then slots 0 to
            // 6 into 3 to 9.
            if (this.size >= capacity) {
                int newCapacity = capacity + capacity;
                long[] newTimestamps = new long[newCapacity];
                Object[] newValues = new Object[newCapacity];
                int tailLength = capacity - this.head;
                System.arraycopy((long[]) this.timestamps, this.head, newTimestamps, 0, tailLength);
                System.arraycopy((Object[]) this.values, this.head, newValues, 0, tailLength);
                if (this.head > 0) {
                    System.arraycopy((long[]) this.timestamps, 0, newTimestamps, tailLength, this.head);
                    System.arraycopy((Object[]) this.values, 0, newValues, tailLength, this.head);
                }
                this.timestamps = newTimestamps;
                this.values = newValues;
                this.head = 0;
            }
            // Appends after the newest entry, wrapping past the end of the array.
            int index = (this.head + this.size) % ((Object[]) this.values).length;
            ((long[]) this.timestamps)[index] = timestamp;
            ((Object[]) this.values)[index] = value;
            this.size++;
        }
    }

    public synchronized int size() {
        return size;
    }

    /**
     * Returns null on an empty queue, so a stored null value looks the same as an empty queue.
     */
    public synchronized Object poll() {
        Object value;
        if (this.size == 0) {
            value = null;
            return value;
        }
        return removeHead();
    }

    /**
     * Removes every entry whose timestamp is at or before the given one and returns the last value
     * removed, or null. Example: timestamps 5, 8, 12 with 9 removes the first two and returns the
     * value stored with 8.
     */
    public synchronized Object dropOlderThan(long timestamp) {
        Object value;
        value = null;
        while (this.size > 0 && timestamp - ((long[]) this.timestamps)[this.head] >= 0) {
            value = removeHead();
        }
        return value;
    }

    /**
     * Callers must ensure size > 0 and hold the lock, as poll and dropOlderThan do; nulling the
     * slot drops the queue's reference to the value.
     */
    public Object removeHead() {
        fx.f0(size > 0);
        Object[] items = (Object[]) this.values;
        Object value = items[this.head];
        items[this.head] = null;
        this.head = (this.head + 1) % items.length;
        size--;
        return value;
    }

    /**
     * Leaves head and size at 0 and both arrays null; the argument is not read.
     */
    public HuffmanDecoder(int ignored) {}
}
