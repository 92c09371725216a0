/*
 * Exercises the store through its public calls against a fresh temporary folder per test. Each
 * test opens a store before it runs and closes it afterwards, saves maps built by doc, and reads
 * back the n property of each result through query. The tests pin down type round trips,
 * persistence across a reopen, which filter kinds are supported, ordering with skip and limit,
 * iterator behaviour after close, and numeric ordering of decimals.
 */
package com._1c.dmf.nosql.xodus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import com._1c.dmf.internal.nosql.xodus.TypesBindings;
import com._1c.dmf.nosql.INoSqlDocument;
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.NoSqlStoreType;
import com._1c.dmf.nosql.OrderOptions;
import com._1c.dmf.nosql.expression.BetweenNoSqlExpression;
import com._1c.dmf.nosql.expression.BinaryAndNoSqlExpression;
import com._1c.dmf.nosql.expression.BinaryOrNoSqlExpression;
import com._1c.dmf.nosql.expression.EqNoSqlExpression;
import com._1c.dmf.nosql.expression.GtNoSqlExpression;
import com._1c.dmf.nosql.expression.GteNoSqlExpression;
import com._1c.dmf.nosql.expression.HasPropertyNoSqlExpression;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.nosql.expression.InNoSqlExpression;
import com._1c.dmf.nosql.expression.LtNoSqlExpression;
import com._1c.dmf.nosql.expression.LteNoSqlExpression;
import com._1c.dmf.nosql.expression.MultiAndNoSqlExpression;
import com._1c.dmf.nosql.expression.MultiOrNoSqlExpression;
import com._1c.dmf.nosql.expression.NotNoSqlExpression;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.UUID;

import jetbrains.exodus.bindings.ComparableBinding;
import jetbrains.exodus.env.EnvironmentConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.threeten.bp.LocalDateTime;

public class XodusNoSqlStoreTest {
    /**
     * Ascending by n with no reversal, skip 0 and limit -1, which means no limit.
     */
    private static final OrderOptions BY_N = new OrderOptions("n", true, false, 0, -1);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private XodusNoSqlStore store;

    @Before
    public void open() {
        // Runs before each test on the rule's new folder, and the reopen test also calls it to
        // open the same folder again.
        store = XodusNoSqlStore.create(folder.getRoot(), new EnvironmentConfig(), "test", "Document");
    }

    @After
    public void close() {
        // A test that closes the store itself sets it to null, so it is not closed a second time
        // here.
        if (store != null) {
            store.close();
        }
    }

    /**
     * Saves one document holding every supported value type, then expects getProperty and
     * getAllProperties to return equal values and the same key set, null for an absent name, and
     * XODUS as the store type.
     */
    @Test
    public void savedValuesOfEveryTypeReadBackEqual() {
        Map<String, Object> saved = doc("int", 1, "long", 2L, "double", 3.5, "float", 4.5f, "short", (short) 5,
                "byte", (byte) 6, "boolean", true, "string", "text", "uuid", UUID.randomUUID(),
                "decimal", new BigDecimal("-12.5"), "dateTime", LocalDateTime.of(2026, 12, 12, 10, 30, 15, 123),
                "bytes", new byte[]{0, -1, 7});
        store.save(saved);

        INoSqlDocumentIterator iterator = store.executeQuery(null, null);
        INoSqlDocument document = iterator.next();
        Map<String, Object> all = document.getAllProperties();
        assertEquals(saved.keySet(), all.keySet());
        for (Map.Entry<String, Object> entry : saved.entrySet()) {
            Object value = document.getProperty(entry.getKey());
            // Arrays compare by identity under equals, so byte values need an element-wise check.
            if (entry.getValue() instanceof byte[]) {
                assertArrayEquals((byte[]) entry.getValue(), (byte[]) value);
                assertArrayEquals((byte[]) entry.getValue(), (byte[]) all.get(entry.getKey()));
            } else {
                assertEquals(entry.getValue(), value);
                assertEquals(entry.getValue(), all.get(entry.getKey()));
            }
        }
        assertNull(document.getProperty("missing"));
        iterator.close();
        assertEquals(NoSqlStoreType.XODUS, store.getType());
    }

    @Test
    public void batchIsSavedAndClearRemovesEveryDocument() {
        // Three documents go in one save call; the sorted query must see all of them, and after
        // clear an unsorted query sees none.
        store.save(Arrays.asList(doc("n", 1), doc("n", 2), doc("n", 3)));
        assertEquals(Arrays.asList(1, 2, 3), query(null, BY_N));

        store.clear();
        assertEquals(Collections.emptyList(), query(null, null));
    }

    @Test
    public void reopenedStoreKeepsItsDocuments() {
        store.save(doc("n", 7));
        // Closing and then opening on the same folder must return the document saved before, so
        // the data outlives the store object.
        store.close();
        open();
        assertEquals(Collections.singletonList(7), query(null, null));
    }

    @Test
    public void filtersSelectMatchingDocuments() {
        // Documents 1 and 4 have tag a, 2 has tag b, 3 has no tag, and only 1 has a price.
        store.save(Arrays.asList(doc("n", 1, "tag", "a", "price", new BigDecimal("12.5")), doc("n", 2, "tag", "b"),
                doc("n", 3), doc("n", 4, "tag", "a")));
        INoSqlExpression hasTag = new HasPropertyNoSqlExpression("tag");
        INoSqlExpression tagA = new EqNoSqlExpression("tag", "a");

        // The filter value 12.50 must match the stored 12.5, so equality is numeric and ignores
        // scale.
        assertEquals(Collections.singletonList(1), query(new EqNoSqlExpression("price", new BigDecimal("12.50")), BY_N));
        assertEquals(Arrays.asList(2, 3), query(new BetweenNoSqlExpression("n", 2, 3), BY_N));
        assertEquals(Arrays.asList(1, 2, 4), query(hasTag, BY_N));
        // Negation selects 2 and 3: a document that lacks the property counts as not equal.
        assertEquals(Arrays.asList(2, 3), query(new NotNoSqlExpression(tagA), BY_N));
        assertEquals(Arrays.asList(1, 4), query(new BinaryAndNoSqlExpression(hasTag, tagA), BY_N));
        assertEquals(Collections.singletonList(2), query(new BinaryAndNoSqlExpression(new NotNoSqlExpression(tagA), hasTag), BY_N));
        assertEquals(Arrays.asList(1, 4), query(new BinaryAndNoSqlExpression(hasTag,
                new NotNoSqlExpression(new EqNoSqlExpression("tag", "b"))), BY_N));
        assertEquals(Arrays.asList(1, 3), query(new BinaryOrNoSqlExpression(new EqNoSqlExpression("n", 3),
                new EqNoSqlExpression("n", 1)), BY_N));
        assertEquals(Arrays.asList(1, 2, 3, 4), query(null, BY_N));
    }

    @Test
    public void unsupportedFiltersThrowAndLeaveTheStoreUsable() {
        store.save(doc("n", 1));
        List<INoSqlExpression> operands = Arrays.asList(new EqNoSqlExpression("n", 1), new EqNoSqlExpression("n", 2));
        for (INoSqlExpression filter : Arrays.asList(new GtNoSqlExpression("n", 0), new GteNoSqlExpression("n", 0),
                new LtNoSqlExpression("n", 0), new LteNoSqlExpression("n", 0),
                new InNoSqlExpression("n", Arrays.asList(1, 2)), new MultiAndNoSqlExpression(operands),
                new MultiOrNoSqlExpression(operands))) {
            // Gt, Gte, Lt, Lte, In and both multi-operand filters must throw
            // UnsupportedOperationException, and a plain query afterwards must still work.
            assertThrows(UnsupportedOperationException.class, () -> store.executeQuery(filter, null));
        }
        assertEquals(Collections.singletonList(1), query(null, null));
        store.close();
        store = null;
    }

    @Test
    public void orderOptionsSortReverseSkipAndLimit() {
        // Saved out of order as 3, 1, 5, 2, 4 so that sorting and reversal are visible.
        store.save(Arrays.asList(doc("n", 3), doc("n", 1), doc("n", 5), doc("n", 2), doc("n", 4)));

        assertEquals(Arrays.asList(1, 2, 3, 4, 5), query(null, BY_N));
        assertEquals(Arrays.asList(5, 4, 3, 2, 1), query(null, new OrderOptions("n", false, false, 0, -1)));
        assertEquals(Arrays.asList(4, 3, 2),
                query(new BetweenNoSqlExpression("n", 2, 4), new OrderOptions("n", false, false, 0, -1)));
        // With no sort property and reverse set, the result is the save order backwards: 4, 2, 5,
        // 1, 3.
        assertEquals(Arrays.asList(4, 2, 5, 1, 3), query(null, new OrderOptions(null, false, true, 0, -1)));
        // Skipping 2 of the ascending 1..5 leaves 3, 4, 5.
        assertEquals(Arrays.asList(3, 4, 5), query(null, new OrderOptions("n", true, false, 2, -1)));
        // Limit 0 returns nothing, unlike -1, which returns everything.
        assertEquals(Collections.emptyList(), query(null, new OrderOptions(null, false, false, 0, 0)));
        // Ascending gives 1..5, reverse turns it into 5..1, skip 1 leaves 4, 3, 2, and limit 2
        // keeps 4, 3.
        assertEquals(Arrays.asList(4, 3), query(null, new OrderOptions("n", true, true, 1, 2)));
    }

    @Test
    public void iteratorCountsWalksAndCloses() {
        store.save(Arrays.asList(doc("n", 1), doc("n", 2), doc("n", 3)));
        INoSqlDocumentIterator iterator = store.executeQuery(null, null);
        // One document is taken before size(), which must still count the whole result, 3, while
        // hasNext stays true.
        assertEquals(1, iterator.next().getProperty("n"));
        assertEquals(3, iterator.size());
        assertTrue(iterator.hasNext());

        // A second close must not throw; after close, hasNext is false and next throws
        // NoSuchElementException.
        iterator.close();
        iterator.close();
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
    }

    @Test
    public void bigDecimalsSortInNumericOrder() {
        List<BigDecimal> sorted = new ArrayList<>();
        // Mixes signs, scales and magnitudes, so text or byte order would misplace some values.
        for (String value : new String[]{"-100", "-12.5", "-0.05", "0", "0.0001", "1", "12.5", "100", "123456789.123456789"}) {
            sorted.add(new BigDecimal(value));
        }
        List<BigDecimal> shuffled = new ArrayList<>(sorted);
        // A fixed seed makes the save order the same on every run.
        Collections.shuffle(shuffled, new Random(7));
        for (BigDecimal value : shuffled) {
            store.save(doc("n", value));
        }
        assertEquals(sorted, query(null, BY_N));
    }

    @Test
    public void valueRules() {
        // Eight bytes, a four-byte int followed by the UTF-8 text of 12.5; the comparable binding
        // must read them as a wrapper holding BigDecimal 12.5.
        byte[] legacy = ByteBuffer.allocate(8).putInt(13).put("12.5".getBytes(StandardCharsets.UTF_8)).array();
        ComparableBinding binding = TypesBindings.BASE_COMPARABLE_BINDING;
        assertEquals(new BigDecimal("12.5"), ((ComparableWrapper) binding.readObject(new ByteArrayInputStream(legacy))).get());

        // Numbers compare numerically, so 2 comes before 10 rather than after it as text would.
        assertTrue(new ComparableWrapper(2).compareTo(new ComparableWrapper(10)) < 0);
        // A number sorts before a string whichever side is compared, so the order stays
        // consistent.
        assertTrue(new ComparableWrapper(10).compareTo(new ComparableWrapper("1")) < 0);
        assertTrue(new ComparableWrapper("1").compareTo(new ComparableWrapper(10)) > 0);

        // Saving a char value is expected to fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> store.save(doc("c", 'c')));
    }

    /**
     * Runs the query, gathers each result's n in result order and closes the iterator, so tests
     * compare plain lists.
     */
    private List<Object> query(INoSqlExpression filter, OrderOptions orderOptions) {
        List<Object> values = new ArrayList<>();
        INoSqlDocumentIterator iterator = store.executeQuery(filter, orderOptions);
        while (iterator.hasNext()) {
            values.add(iterator.next().getProperty("n"));
        }
        iterator.close();
        return values;
    }

    /**
     * Reads the arguments as alternating name and value; an odd count throws
     * ArrayIndexOutOfBoundsException, a non-String name throws ClassCastException, and a repeated
     * name keeps the last value.
     */
    private static Map<String, Object> doc(Object... namesAndValues) {
        Map<String, Object> document = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            document.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return document;
    }
}
