/*
 * Tests Association, a two-way relation between left and right values that AssociationBuilder
 * configures with sorted sides, unique sides that replace, enforced sides that throw, and
 * thread-safe or plain implementations. It also tests ComparablePair, CounterMap, the interners,
 * CharacterTokenizer, ByteUtil.hexDump, ArraysHelper, Collections.intersection and BloomFilter.
 */
package s3.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class UtilTest {
   /**
    * Adds pairs from the alternating left, right arguments; an odd argument count would fail when
    * reading the missing right value.
    */
   private static <L, R> Association<L, R> build(AssociationBuilder<L, R> builder, Object... pairs) {
      Association<L, R> association = builder.create();
      for (int i = 0; i < pairs.length; i += 2) {
         @SuppressWarnings("unchecked")
         L left = (L) pairs[i];
         @SuppressWarnings("unchecked")
         R right = (R) pairs[i + 1];
         association.add(left, right);
      }
      return association;
   }

   @Test
   public void threadSafeAssociationRelatesBothWays() {
      // The builder gives a ThreadSafeAssociation unless notThreadSafe is called. size counts
      // pairs (3), getLeftCount counts distinct lefts (2), and the sorted sides make the sets
      // print in order.
      Association<String, Integer> association = build(new AssociationBuilder<String, Integer>().rightSorted().leftSorted(),
            "a", 1, "a", 2, "b", 1);
      assertTrue(association instanceof ThreadSafeAssociation);
      assertEquals("[1, 2]", association.getRight("a").toString());
      assertEquals("[a, b]", association.getLeft(1).toString());
      assertEquals(3, association.size());
      assertEquals(2, association.getLeftCount());
      assertEquals(2, association.getRightCount("a"));
      assertTrue(association.contains("b", 1));
      assertEquals(Integer.valueOf(1), association.getRightElement("b"));
      assertEquals("{<a,1><a,2><b,1>}", association.toString());

      Association<String, Integer> plain = build(new AssociationBuilder<String, Integer>().notThreadSafe(), "b", 1, "a", 2, "a", 1);
      assertTrue(plain instanceof AssociationImpl);
      // Equality and hash code depend only on the pairs, not on insertion order or implementation,
      // and equality holds in both directions.
      assertEquals(plain, association);
      assertEquals(association, plain);
      assertEquals(plain.hashCode(), association.hashCode());

      // Removing left "a" drops both of its pairs, so 2 vanishes from the right side; removing
      // right 1 then drops the last pair.
      association.removeLeft("a");
      assertEquals(1, association.size());
      assertFalse(association.containsRight(2));
      association.removeRight(1);
      assertTrue(association.isEmpty());
   }

   @Test
   public void uniqueSidesReplaceAndEnforcedSidesThrow() {
      // A unique right allows one left per right, so adding ("a", 1) replaces ("b", 1) and "b"
      // disappears; leftUnique does the same from the other side.
      Association<String, Integer> rightUnique = build(new AssociationBuilder<String, Integer>().rightUnique(), "b", 1, "a", 1);
      assertEquals("a", rightUnique.getLeftElement(1));
      assertEquals(1, rightUnique.size());
      assertFalse(rightUnique.containsLeft("b"));

      Association<String, Integer> leftUnique = build(new AssociationBuilder<String, Integer>().leftUnique(), "a", 1, "a", 2);
      assertEquals(Integer.valueOf(2), leftUnique.getRightElement("a"));
      assertFalse(leftUnique.containsRight(1));

      Association<String, Integer> leftEnforced = build(new AssociationBuilder<String, Integer>().leftEnforceUnique(), "a", 1);
      Association<String, Integer> rightEnforced = build(new AssociationBuilder<String, Integer>().rightEnforceUnique(), "a", 1);
      // This is built directly from the eight-argument constructor. The loop expects it, like the
      // two enforced builds, to throw IllegalStateException when the same pair is added again
      // instead of replacing it.
      Association<String, Integer> enforcedOnly = new AssociationImpl<String, Integer>(false, true, false, null, false, true, false, null);
      enforcedOnly.add("a", 1);
      for (Association<String, Integer> association : Arrays.asList(leftEnforced, rightEnforced, enforcedOnly)) {
         try {
            association.add("a", 1);
            fail("duplicate accepted");
         } catch (IllegalStateException expected) {
         }
      }
   }

   @Test
   public void associationLookupsAndRemoval() {
      // The reversed comparator makes getLeft(1) return c, b, a.
      Association<String, Integer> association = build(new AssociationBuilder<String, Integer>().notThreadSafe()
            .leftComparator(new Comparator<String>() {
               public int compare(String x, String y) {
                  return y.compareTo(x);
               }
            }), "a", 1, "c", 1, "b", 1, "a", 2);
      assertEquals(Arrays.asList("c", "b", "a"), new ArrayList<String>(association.getLeft(1)));
      try {
         // The single-element getters throw when more than one value matches and return null when
         // none does.
         association.getLeftElement(1);
         fail("several lefts answered as one");
      } catch (IllegalStateException expected) {
      }
      try {
         association.getRightElement("a");
         fail("several rights answered as one");
      } catch (IllegalStateException expected) {
      }
      try {
         // A null left is refused on add, but lookups with null simply find nothing.
         association.add(null, 1);
         fail("null left accepted");
      } catch (IllegalArgumentException expected) {
      }
      assertFalse(association.contains(null, 1));
      assertTrue(association.getRight(null).isEmpty());
      assertNull(association.getRightElement("z"));

      // The hash of a new empty association is the baseline. After the four pairs are removed one
      // at a time, the hash must match it again, so removal leaves nothing behind.
      int emptyHash = new AssociationBuilder<String, Integer>().create().hashCode();
      for (Object[] pair : new Object[][] { { "a", 1 }, { "c", 1 }, { "b", 1 }, { "a", 2 } }) {
         association.remove((String) pair[0], (Integer) pair[1]);
      }
      assertTrue(association.isEmpty());
      assertEquals(0, association.getLeftCount());
      assertEquals(emptyHash, association.hashCode());
   }

   @Test
   public void comparablePairsOrderByFirstThenSecond() {
      ComparablePair<String, Integer> a1 = new ComparablePair<String, Integer>("a", 1);
      ComparablePair<String, Integer> a2 = new ComparablePair<String, Integer>("a", 2);
      ComparablePair<String, Integer> b0 = new ComparablePair<String, Integer>("b", 0);
      ComparablePair<String, Integer> nullFirst = new ComparablePair<String, Integer>(null, 5);
      ComparablePair<String, Integer> nullSecond = new ComparablePair<String, Integer>("a", null);
      // Pairs order by first value and then by second, with null sorting before any value in
      // either slot; compareTo(null) returns 1.
      assertEquals(-1, a1.compareTo(a2));
      assertEquals(1, a1.compareTo(null));
      List<ComparablePair<String, Integer>> pairs = new ArrayList<ComparablePair<String, Integer>>(Arrays.asList(b0, a2, a1, nullSecond, nullFirst));
      java.util.Collections.sort(pairs);
      assertEquals(Arrays.asList(nullFirst, nullSecond, a1, a2, b0), pairs);
   }

   @Test
   public void counterMapCountsPerKey() {
      // Counts start at 0. A key decremented back to 0 leaves the snapshot, and decrementing a
      // missing key returns 0 rather than -1, so the snapshot holds only a=2.
      CounterMap<String> counters = new CounterMap<String>();
      counters.incrementAndGet("a");
      assertEquals(2, counters.incrementAndGet("a"));
      counters.incrementAndGet("b");
      assertEquals(0, counters.decrementAndGet("b"));
      assertEquals(0, counters.decrementAndGet("missing"));
      assertEquals(2, counters.get("a"));
      assertEquals(java.util.Collections.singletonMap("a", 2), counters.getSnapshot());
   }

   @Test
   public void internersReturnOneCanonicalInstance() {
      // The first of equal values becomes canonical and later equal lists return it; null interns
      // to null.
      ConcurrentWeakInterner<List<Integer>> interner = new ConcurrentWeakInterner<List<Integer>>();
      List<Integer> first = new ArrayList<Integer>(Arrays.asList(1, 2));
      assertSame(first, interner.intern(first));
      assertSame(first, interner.intern(new ArrayList<Integer>(Arrays.asList(1, 2))));
      assertNull(interner.intern(null));

      String literal = "weak-interned";
      // The canonical string is a different object from the literal, yet equal strings built later
      // map to it. Calling toString stops the compiler from folding the concatenation into the
      // literal.
      String canonical = WeakStringInterner.intern(literal);
      assertNotSame(literal, canonical);
      assertSame(canonical, WeakStringInterner.intern(new String(literal)));
      assertSame(canonical, WeakStringInterner.getInstance().intern("weak-" + "interned".toString()));
   }

   @Test
   public void characterTokenizerSplitsOnOneChar() {
      // The third argument stands in for an empty token, so ",," yields "-"; the trailing
      // separator adds no token, and nextToken returns null once the tokens run out.
      CharacterTokenizer tokenizer = new CharacterTokenizer("ab,,c,", ',', "-");
      List<String> tokens = new ArrayList<String>();
      while (tokenizer.hasMoreTokens()) {
         tokens.add(tokenizer.nextToken());
      }
      assertEquals(Arrays.asList("ab", "-", "c"), tokens);
      assertNull(tokenizer.nextToken());
      assertNull(new CharacterTokenizer(",x", ',').nextToken());
      assertFalse(new CharacterTokenizer("", ',').hasMoreTokens());
   }

   @Test
   public void hexDumpShowsOffsetsHexAndAscii() {
      // Each line shows a hex offset range, a decimal range, up to 16 hex bytes and their ASCII,
      // with '.' for bytes that do not print. The all-zero rows 16 to 47 merge into one line, and
      // the last line holds only bytes 48 to 51.
      byte[] blob = new byte[52];
      for (int i = 0; i < 16; i++) {
         blob[i] = (byte) ('A' + i);
      }
      blob[48] = 'z';
      blob[49] = 0x7f;
      String dump = ByteUtil.hexDump(blob);
      String[] lines = dump.split("\n");
      assertEquals(3, lines.length);
      assertEquals("0000-000f  0-15  41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50 ABCDEFGHIJKLMNOP", lines[0]);
      assertTrue(lines[1].startsWith("0010-002f 16-47  00 00 "));
      assertTrue(lines[1].endsWith("................"));
      assertTrue(lines[2].startsWith("0030-0033 48-51  7a 7f 00 00 "));
      assertTrue(lines[2].endsWith("z..."));
      // An empty array gives a fixed one-line message.
      assertEquals("0000-0000 0-0 The byte array is empty", ByteUtil.hexDump(new byte[0]));
   }

   @Test
   public void arraysHelperComparesSubRanges() {
      byte[] first = { 1, 2, 3, 4 };
      byte[] second = { 9, 2, 3, 5 };
      // Compares len bytes from each offset: {2, 3} match, but a length of 3 also takes in 4
      // against 5.
      assertTrue(ArraysHelper.equals(first, 1, second, 1, 2));
      assertFalse(ArraysHelper.equals(first, 1, second, 1, 3));
      assertTrue(ArraysHelper.equals(first, 0, first, 0, 4));
      try {
         ArraysHelper.equals(null, 0, second, 0, 1);
         fail("null array accepted");
      } catch (NullPointerException expected) {
      }
      try {
         // Offset 2 plus length 3 runs past the 4-byte array, so the call throws.
         ArraysHelper.equals(first, 2, second, 0, 3);
         fail("range past the end accepted");
      } catch (IndexOutOfBoundsException expected) {
      }
      // The result keeps the first list's order: 2 then 3.
      assertEquals(Arrays.asList(2, 3), Collections.intersection(Arrays.asList(1, 2, 3), Arrays.asList(3, 2, 7)));
   }

   @Test
   public void bloomFilterAddsContainsAndClears() {
      // The sizes give 4 * 16 * 8 = 512 bits. add returns how many bits it newly set: 3 the first
      // time and 0 on the repeat, while the key count stays at 1.
      BloomFilter filter = new BloomFilter(4, 16);
      long[] key = { 3, 700, 1L << 40 };
      assertEquals(3, filter.add(key));
      assertEquals(0, filter.add(key));
      assertTrue(filter.contains(key));
      assertFalse(filter.contains(new long[] { 3, 4 }));
      assertEquals(1, filter.getKeyCount());
      assertEquals(3, filter.getSetBitCount());
      assertEquals(4 * 16 * 8, filter.getTotalBitCount());

      // clear resets both the bits and the key count.
      filter.clear();
      assertFalse(filter.contains(new long[] { 3 }));
      assertEquals(0, filter.getKeyCount());
      assertEquals(0, filter.getSetBitCount());
   }
}
