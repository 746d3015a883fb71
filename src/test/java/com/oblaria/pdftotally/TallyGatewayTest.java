/*
 * Calls voucherEnvelope directly on a gateway built for localhost and the company "Oblaria
 * Traders", so the XML is checked without reaching any Tally server. The entries helper pulls
 * every ledger name, deemed-positive flag and amount out of the envelope in document order, so the
 * sign rules for each voucher type are compared as one string. The refused helper expects
 * voucherEnvelope to throw, and the second test lists the exact message for each invalid input.
 */
package com.oblaria.pdftotally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of voucherEnvelope: balanced, signed entries and its validation messages. */
@RunWith(RobolectricTestRunner.class)
public class TallyGatewayTest {
    /**
     * The company given here is what each voucher's "company" is compared against, as the first
     * refusal shows.
     */
    private final TallyGateway gateway = new TallyGateway("localhost", "9000", "Oblaria Traders");

    private static JSONObject voucher(String type, String party, String ledger, String amount) throws Exception {
        return new JSONObject().put("company", "Oblaria Traders").put("id", "a1b2c3d4-0001").put("type", type)
                .put("party", party).put("ledger", ledger).put("date", "2026-05-10").put("amount", amount);
    }

    private static JSONArray lines(String... keysAndValues) throws Exception {
        JSONObject line = new JSONObject();
        // Arguments are read as key and value pairs, so they must come in even number; all pairs
        // go into the one line of the returned array.
        for (int index = 0; index < keysAndValues.length; index += 2) line.put(keysAndValues[index], keysAndValues[index + 1]);
        return new JSONArray().put(line);
    }

    private static JSONArray item(String qty, String rate) throws Exception {
        return lines("name", "Steel Rod", "unit", "Nos", "godown", "Main Location", "qty", qty, "rate", rate);
    }

    /** Each ledger entry or allocation as "ledger deemedPositive amount", joined by "; ". */
    private String entries(JSONObject voucher) throws Exception {
        // Ledger entries and inventory accounting allocations share this layout, so both are
        // caught, in the order they appear.
        Matcher matcher = Pattern.compile("<LEDGERNAME>([^<]*)</LEDGERNAME><ISDEEMEDPOSITIVE>(\\w+)</ISDEEMEDPOSITIVE>"
                + "<AMOUNT>([^<]*)</AMOUNT>").matcher(gateway.voucherEnvelope(voucher));
        StringBuilder found = new StringBuilder();
        while (matcher.find()) found.append(found.length() == 0 ? "" : "; ").append(matcher.group(1)).append(' ')
                .append(matcher.group(2)).append(' ').append(matcher.group(3));
        return found.toString();
    }

    @Test
    public void entriesBalanceWithTheirSigns() throws Exception {
        // In each voucher the amounts sum to zero. For Sales the party carries the negative total,
        // 100 + 18 = 118, while the sales and tax ledgers are positive. Receipt and Payment swap
        // which ledger is deemed positive.
        assertEquals("Acme Retail Yes -118.00; Sales Account No 100.00; Output GST No 18.00",
                entries(voucher("Sales", "Acme Retail", "Sales Account", "100").put("taxes", lines("ledger", "Output GST", "amount", "18"))));
        assertEquals("Acme Retail No 500.00; Cash Yes -500.00", entries(voucher("Receipt", "Acme Retail", "Cash", "500")));
        assertEquals("Globex Supplies Yes -250.00; Cash No 250.00", entries(voucher("Payment", "Globex Supplies", "Cash", "250")));
        JSONObject purchase = voucher("Purchase", "Globex Supplies", "Purchase Account", "")
                .put("items", item("2.5", "40")).put("taxes", lines("ledger", "Input GST", "amount", "18"));
        // With the amount left empty the value comes from the item, 2.5 × 40 = 100.00; the party
        // gets 100 + 18 = 118.00 and Input GST -18.00.
        assertEquals("Purchase Account Yes -100.00; Globex Supplies No 118.00; Input GST Yes -18.00", entries(purchase));
        assertTrue(gateway.voucherEnvelope(purchase).contains("<ACTUALQTY>2.5 Nos</ACTUALQTY>"));
        // A delivery note is expected to carry stock only, with no ledger entries or allocations,
        // and the voucher id as its tracking number.
        String deliveryNote = gateway.voucherEnvelope(voucher("Delivery Note", "Acme Retail", "Sales Account", "").put("items", item("3", "10")));
        assertFalse(deliveryNote.contains("LEDGERENTRIES") || deliveryNote.contains("ACCOUNTINGALLOCATIONS"));
        assertTrue(deliveryNote.contains("<TRACKINGNUMBER>a1b2c3d4-0001</TRACKINGNUMBER>"));
        assertTrue(gateway.voucherEnvelope(voucher("Sales Order", "Acme Retail", "Sales Account", "").put("items", item("1", "10")))
                .contains("<ISOPTIONAL>Yes</ISOPTIONAL>"));
    }

    private void refused(JSONObject voucher, String message) {
        try {
            gateway.voucherEnvelope(voucher);
            fail("Accepted: " + message);
        } catch (Exception exception) {
            assertEquals(message, exception.getMessage());
        }
    }

    @Test
    public void invalidVouchersAreRefusedWithTheirMessage() throws Exception {
        // The gateway was built for "Oblaria Traders", so a voucher naming another company is
        // refused.
        refused(voucher("Payment", "Cash", "Cash", "10").put("company", "Oblaria Exports"),
                "Company changed. Reconnect and review this voucher in the intended company.");
        refused(voucher("Journal", "Cash", "Rent", "10"), "Unsupported voucher type.");
        // " Cash " is expected to count as the same ledger as "Cash", so surrounding spaces are
        // ignored in this comparison.
        refused(voucher("Payment", "Cash", " Cash ", "10"), "Choose two different existing ledgers.");
        refused(voucher("Payment", "Cash", "Rent", "10").put("id", "short"), "Invalid voucher ID.");
        refused(voucher("Receipt", "Acme Retail", "Cash", "").put("items", item("1", "10")),
                "Payment and receipt vouchers cannot contain stock items.");
        refused(voucher("Sales Order", "Acme Retail", "Sales Account", "10"), "Add at least one stock item.");
        refused(voucher("Sales", "Acme Retail", "Sales Account", "").put("items", item("0", "10")),
                "Each item needs a stock name, unit, godown, positive quantity and nonnegative rate.");
        // 0.004 is below one cent at two decimals, so the total is expected to count as zero.
        refused(voucher("Payment", "Cash", "Rent", "0.004"), "Voucher total must be greater than zero.");
        refused(voucher("Payment", "Cash", "Rent", "10").put("taxes", lines("ledger", "Input GST", "amount", "1")),
                "Tax entries are only supported for sales and purchase.");
        refused(voucher("Sales", "Acme Retail", "Sales Account", "10").put("taxes", lines("ledger", "Output GST", "amount", "0")),
                "Tax lines need a ledger and positive amount.");
    }
}
