package quavitix;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import zombie.iso.IsoChunk;
import zombie.iso.fboRenderChunk.FBORenderLevels;

/**
 * Signature-checked memo of per-building data.
 *
 * <h3>Entry recipe</h3>
 * A signature is built over the building's rooms and squares (identity and (x, y) of each).
 * The sums are order-independent, so the order in which rooms and squares are listed does
 * not alter the signature. A stored entry is reused only while the freshly computed
 * signature matches the one it was created with.
 *
 * <h3>Invalidation</h3>
 * {@link #invalidated(Object, long)} reacts to {@code FBORenderLevels.invalidate} bits
 * matching {@link #GEOMETRY_DIRTY_FLAGS} and queues the chunk; the next gather drops every
 * entry whose chunk bounds overlap it.
 */
public final class BuildingCache {

    /**
     * Squares per chunk edge; resolve divides square coordinates by this to get chunk bounds.
     */
    private static final int CHUNK = 8;
    /**
     * Most entries kept; the LRU drops the least recently accessed building beyond this.
     */
    private static final int CAPACITY = 256;

    // Bits in FBORenderLevels.invalidate that drop the affected chunk's entries.
    private static final long GEOMETRY_DIRTY_FLAGS = 6110L;

    /** Cached data for one building. */
    static final class Entry {
        /**
         * Order-independent sum over rooms and squares; equal signatures mean the entry and its
         * maps are reused.
         */
        final long signature;
        final int minChunkX;
        final int minChunkY;
        final int maxChunkX;
        final int maxChunkY;
        /**
         * Per-entry maps are thread-safe because an entry outlives one gather and may be read by
         * several threads.
         */
        final Map<Object,Object> finishes = new ConcurrentHashMap<>();
        final Map<Object,Boolean> patio = Collections.synchronizedMap(new IdentityHashMap<>());
        final Map<Object,Boolean> roofs = Collections.synchronizedMap(new IdentityHashMap<>());
        volatile Object sections;

        Entry(long signature, int minChunkX, int minChunkY, int maxChunkX, int maxChunkY) {
            this.signature = signature;
            this.minChunkX = minChunkX;
            this.minChunkY = minChunkY;
            this.maxChunkX = maxChunkX;
            this.maxChunkY = maxChunkY;
        }

        /**
         * Inclusive on both ends, in chunk coordinates.
         */
        boolean overlaps(int chunkX, int chunkY) {
            return chunkX >= minChunkX && chunkX <= maxChunkX
                && chunkY >= minChunkY && chunkY <= maxChunkY;
        }
    }

    /**
     * Memo marker for "no entry"; min above max, so it never overlaps a chunk.
     */
    private static final Entry NONE = new Entry(0L, 0, 0, -1, -1);

    // Access-ordered LRU so hot buildings stay resident.
    private static final Map<Object, Entry> entries = new LinkedHashMap<Object, Entry>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, Entry> eldest) {
            return size() > CAPACITY;
        }
    };

    /**
     * Each element is {chunk wx, chunk wy}; drained under the entries lock in beginGather.
     */
    private static final ConcurrentLinkedQueue<long[]> dirty = new ConcurrentLinkedQueue<>();
    // Set by clear(); the next gather then drops every entry.
    private static volatile boolean cleared;

    /** Per-thread memo of lookups resolved during the current gather. */
    private static final class Pass {
        /**
         * Keyed by identity; null results are stored as NONE so a building is resolved at most
         * once per pass.
         */
        final IdentityHashMap<Object, Entry> checked = new IdentityHashMap<>();
        int depth;
    }
    private static final ThreadLocal<Pass> pass = ThreadLocal.withInitial(Pass::new);

    private static volatile boolean failed;

    private BuildingCache() {}

    /**
     * Open the per-phase memo. Drains any chunk invalidations recorded since the last
     * phase. Depth-counted so nested gathers share the outer gather's pass.
     */
    static void beginGather() {
        Pass p = pass.get();
        // Only the outermost begin clears the memo and drains; nested calls just bump the depth.
        if (p.depth++ > 0) return;
        p.checked.clear();
        synchronized (entries) {
            if (cleared) {
                cleared = false;
                // A full clear supersedes pending chunk drops, so the queue is discarded too.
                dirty.clear();
                entries.clear();
                return;
            }
            long[] d;
            while ((d = dirty.poll()) != null) {
                // Copied to effectively final locals for the lambda; the casts back to int undo
                // the widening in invalidated.
                final long chunkX = d[0];
                final long chunkY = d[1];
                entries.values().removeIf(e -> e.overlaps((int) chunkX, (int) chunkY));
            }
        }
    }

    /** Close the per-phase memo opened by {@link #beginGather}. */
    static void endGather() {
        Pass p = pass.get();
        // Guarded so an unmatched end cannot drive the depth negative.
        if (p.depth > 0) p.depth--;
    }

    /**
     * Called on {@code FBORenderLevels} invalidation. Extracts the chunk coordinates from the
     * levels instance and queues them for processing on the next gather.
     */
    public static void invalidated(Object levels, long kindFlags) {
        // Only the listed geometry bits queue work; after a failure, invalidations are ignored.
        if ((kindFlags & GEOMETRY_DIRTY_FLAGS) == 0L || failed || levels == null)
            return;
        try {
            IsoChunk chunk = ((FBORenderLevels) levels).getChunk();
            if (chunk == null)
                return;
            dirty.add(new long[] { chunk.wx, chunk.wy });
        } catch (Exception ex) {
            // Any failure reading the chunk turns the whole cache off rather than leaving stale
            // entries.
            disable(ex);
        }
    }

    /** Request that every entry be dropped on the next gather. */
    public static void clear() {
        cleared = true;
    }

    /** Look up the memo entry for a building. Returns null if the cache is disabled, no
     *  gather is open on this thread, or the building has no squares. */
    static Entry of(Object building) {
        Pass pass = BuildingCache.pass.get();
        // Outside a gather nothing is memoized, so callers must open a gather to get an entry.
        if (pass.depth == 0 || building == null || failed)
            return null;
        Entry entry = pass.checked.get(building);
        if (entry != null)
            return entry == NONE ? null : entry;
        try {
            entry = resolve(building);
        } catch (Exception ex) {
            // The failing building is memoized as NONE for the rest of this pass.
            disable(ex);
            entry = null;
        }
        pass.checked.put(building, entry == null ? NONE : entry);
        return entry;
    }

    /** Re-snapshot a building's rooms and update (or replace) the cache entry. */
    private static Entry resolve(Object building) throws Exception {
        List<?> rooms = snapshot(Pz.rooms(building));
        long count = 0, signature = 0L;
        // Square coordinates, divided by CHUNK below.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;

        for (Object room : rooms) {
            // Rooms listed under another building are skipped and add nothing to the signature.
            if (room == null || Pz.building(room) != building)
                continue;
            // Addition commutes, so room order does not matter; the int hash is widened before
            // multiplying.
            signature += System.identityHashCode(room) * -7046029254386353131L;
            for (Object square : snapshot(Pz.squares(room))) {
                if (square == null)
                    continue;
                int x = Pz.x(square), y = Pz.y(square);
                count++;
                // x goes in the high half and y in the low half; masking y keeps a negative y from
                // overwriting x's bits.
                signature += (System.identityHashCode(square) ^ (((long) x << 32) | (y & 0xFFFFFFFFL))) * -4417276706812531889L;
                if (x < minX) minX = x;
                if (y < minY) minY = y;
                if (x > maxX) maxX = x;
                if (y > maxY) maxY = y;
            }
        }
        // A building with no squares gets no entry and is memoized as NONE.
        if (count == 0L)
            return null;
        // Signature also mixes in the square count.
        // Chunk bounds are padded by one square on each side.
        signature ^= count * 1609587929392839161L;
        synchronized (entries) {
            Entry existing = entries.get(building);
            // Unchanged signature keeps the entry and its finishes, patio, roofs and sections
            // intact.
            if (existing != null && existing.signature == signature)
                return existing;
            // Example: squares x 16..23 give chunks floorDiv(15,8)=1 to floorDiv(24,8)=3, so edge
            // squares also match neighbouring chunks.
            Entry entry = new Entry(signature,
                    Math.floorDiv(minX - 1, CHUNK), Math.floorDiv(minY - 1, CHUNK),
                    Math.floorDiv(maxX + 1, CHUNK), Math.floorDiv(maxY + 1, CHUNK));
            // A changed signature replaces the entry, discarding everything cached on the old one.
            entries.put(building, entry);
            return entry;
        }
    }

    /** Take a snapshot of the list while holding its monitor. */
    private static List<?> snapshot(List<?> list) {
        // A null list is treated as empty.
        if (list == null)
            return List.of();
        synchronized (list) {
            // Copies under the list's monitor so iteration never sees a concurrent change.
            return Arrays.asList(list.toArray());
        }
    }

    // publish a permanent disable so every other thread falls back to the fresh walk.
    private static void disable(Exception exception) {
        failed = true;
        synchronized (entries) {
            entries.clear();
        }
        System.err.println("[ViewpointInteriorSurfaces] Building cache disabled: " + exception);
    }
}
