/*
 * Shows the store in use: it opens a store in the folder named by args[0], saves one order alone
 * and three in a batch, runs an inclusive range filter on total sorted from largest down, and
 * prints the count and each match. The store is closed in the finally block even when a step
 * throws.
 */
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.OrderOptions;
import com._1c.dmf.nosql.expression.BetweenNoSqlExpression;
import com._1c.dmf.nosql.xodus.XodusNoSqlStore;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jetbrains.exodus.env.EnvironmentConfig;

import org.threeten.bp.LocalDateTime;

/**
 * Opens a store in the folder given as the argument, saves a few orders, and prints those whose
 * total lies between 10 and 100, the largest first.
 */
public class XodusNoSqlStoreExample {

    public static void main(String[] args) {
        XodusNoSqlStore store = XodusNoSqlStore.create(new File(args[0]), new EnvironmentConfig(), "example", "Order");
        try {
            store.save(order(1, "Smith", "12.50", true));
            store.save(Arrays.asList(order(2, "Jones", "99.90", false), order(3, "Brown", "250", true),
                    order(4, "Green", "45", false)));

            // Totals 12.50, 99.90 and 45 fall within 10 to 100 and 250 does not, so size() gives 3
            // and the rows come out as 99.90, 45, 12.50.
            INoSqlDocumentIterator orders = store.executeQuery(
                    new BetweenNoSqlExpression("total", new BigDecimal("10"), new BigDecimal("100")),
                    new OrderOptions("total", false, false, 0, -1));
            System.out.println(orders.size() + " orders with a total from 10 to 100:");
            while (orders.hasNext()) {
                System.out.println(orders.next().getAllProperties());
            }
            orders.close();
        } finally {
            store.close();
        }
    }

    private static Map<String, Object> order(int number, String customer, String total, boolean paid) {
        Map<String, Object> order = new HashMap<>();
        order.put("number", number);
        // Name-based, so the same customer always yields the same id.
        order.put("id", UUID.nameUUIDFromBytes(customer.getBytes()));
        order.put("customer", customer);
        order.put("total", new BigDecimal(total));
        order.put("paid", paid);
        order.put("created", LocalDateTime.of(2026, 12, number, 9, 30));
        return order;
    }
}
