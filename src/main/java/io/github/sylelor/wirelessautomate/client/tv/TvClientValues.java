/*
 * Client store of the numeric values sent for each TV block position, filled from TvValuesPayload.
 * Readers pass the revision they expect. A wrong revision, an unknown position or an out-of-range
 * index gives NaN from value and false from stale. version goes up on every receive and clear so
 * readers can spot changes.
 */
package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.client.tv.render.TvCanvases;
import io.github.sylelor.wirelessautomate.packet.TvValuesPayload;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public final class TvClientValues {
   private static final Long2ObjectOpenHashMap<TvClientValues.Entry> VALUES = new Long2ObjectOpenHashMap<>();
   private static int version;

   private TvClientValues() {
   }

   public static void receive(TvValuesPayload payload) {
      long pos = payload.pos().asLong();
      // One Entry per position is reused; each payload replaces its revision, values and stale
      // arrays whole, then marks that position's canvas dirty.
      TvClientValues.Entry entry = VALUES.get(pos);
      if (entry == null) {
         entry = new TvClientValues.Entry();
         VALUES.put(pos, entry);
      }

      entry.revision = payload.revision();
      entry.values = payload.values();
      entry.stale = payload.stale();
      version++;
      TvCanvases.markDirty(pos);
   }

   public static double value(long pos, int revision, int index) {
      TvClientValues.Entry entry = VALUES.get(pos);
      return entry != null && entry.revision == revision && index >= 0 && index < entry.values.length ? entry.values[index] : Double.NaN;
   }

   public static boolean stale(long pos, int revision, int index) {
      TvClientValues.Entry entry = VALUES.get(pos);
      if (entry != null && entry.revision == revision && index >= 0 && index < entry.values.length) {
         // Stale flags are packed as a bitset, 64 values per long.
         int word = index >> 6;
         return word < entry.stale.length && (entry.stale[word] >>> (index & 63) & 1L) != 0L;
      } else {
         return false;
      }
   }

   public static double maxForTests(long pos) {
      TvClientValues.Entry entry = VALUES.get(pos);
      double max = Double.NaN;
      if (entry != null) {
         for (double value : entry.values) {
            // The first value seeds the maximum; with no entry or no values the result stays NaN.
            if (Double.isNaN(max) || value > max) {
               max = value;
            }
         }
      }

      return max;
   }

   public static int version() {
      return version;
   }

   public static void clear() {
      version++;
      VALUES.clear();
      // trim shrinks the map's backing storage after it is emptied.
      VALUES.trim();
   }

   private static final class Entry {
      int revision;
      double[] values;
      long[] stale;
   }
}
