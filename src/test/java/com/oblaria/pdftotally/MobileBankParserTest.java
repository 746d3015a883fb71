/*
 * Feeds plain statement text straight to MobileBankParser.parse and compares each result with an
 * expected rendering, without any PDF or screen. The rows helper turns every parsed Transaction
 * into one "date|narration|reference|amount label" line, so a whole statement is checked with one
 * string comparison. The four tests cover date forms, the debit or credit side, reference
 * extraction, and the lines the parser skips or joins.
 */
package com.oblaria.pdftotally;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** The rules MobileBankParser rests on: dates, debit or credit side, references and skipped lines. */
public class MobileBankParserTest {
    /**
     * Each row ends with a newline, so an input with no rows renders as an empty string; "s.pdf"
     * is the source name the parser receives.
     */
    private static String rows(String text) {
        StringBuilder rows = new StringBuilder();
        for (Transaction row : MobileBankParser.parse(text, "s.pdf")) {
            rows.append(row.date).append('|').append(row.narration).append('|').append(row.reference).append('|')
                    .append(row.amountLabel()).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void readsTheThreeDateForms() {
        // Day-month-year with a two-digit year, year-first with a second date on the line, and a
        // spelled month all give the same 05/03/2024 form. A lone amount with no marker or balance
        // comes out as Dr.
        assertEquals("05/03/2024|Fee||Dr 10.00\n07/03/2024|Fee||Dr 10.00\n09/03/2024|Fee||Dr 10.00\n",
                rows("5-3-24 Fee 10.00\n2024/03/07 07/03/2024 Fee 10.00\n9 March 2024 Fee 10.00"));
    }

    @Test
    public void findsTheSideFromMarkersColumnsAndBalance() {
        // The CR or DR marker wins where present, even with text after it. Without one, the move
        // of the balance decides: 1,050 to 1,250 is Cr 200 and 1,250 to 1,150 is Dr 100. A 0.00
        // debit column before 500.00 gives Cr, and "Interest credit" with no balance still gives
        // Cr.
        assertEquals("01/03/2024|Transfer||Cr 100.00\n02/03/2024|Transfer||Dr 50.00\n03/03/2024|Salary||Cr 200.00\n"
                + "04/03/2024|Rent||Dr 100.00\n05/03/2024|Deposit||Cr 500.00\n06/03/2024|Refund||Cr 40.00\n"
                + "07/03/2024|Interest credit||Cr 5.00\n",
                rows("01/03/2024 Transfer 100.00 CR 1,100.00\n02/03/2024 Transfer 50.00 DR 1,050.00\n"
                        + "03/03/2024 Salary 200.00 1,250.00\n04/03/2024 Rent 100.00 1,150.00\n"
                        + "05/03/2024 Deposit 0.00 500.00 1,650.00\n06/03/2024 Refund 40.00 CR via branch counter 0.00 1,690.00\n"
                        + "07/03/2024 Interest credit 5.00"));
    }

    @Test
    public void readsReferences() {
        // A reference is taken after "UPI:" or "NEFT-", or as a long digit run; "UPI Acme" has
        // none, so the field stays empty.
        assertEquals("01/03/2024|UPI:ab12cd|ab12cd|Dr 1.00\n02/03/2024|NEFT-N123456 Acme|N123456|Dr 1.00\n"
                + "03/03/2024|Transfer 98765432101|98765432101|Dr 1.00\n04/03/2024|UPI Acme||Dr 1.00\n",
                rows("01/03/2024 UPI:ab12cd 1.00\n02/03/2024 NEFT-N123456 Acme 1.00\n"
                        + "03/03/2024 Transfer 98765432101 1.00\n04/03/2024 UPI Acme 1.00"));
    }

    @Test
    public void skipsHeadersSummaryLinesAndRowsWithoutAmounts() {
        // Only one row survives: the header, balance and total lines and the row without an amount
        // are dropped, and the wrapped line is joined to the narration with a space.
        List<Transaction> rows = MobileBankParser.parse("Acme Bank\nDate Narration Amount\nOpening Balance 1,000.00\n"
                + "01/03/2024 Card payment\nto Acme Retail 250.00 750.00\nTotal 250.00\n02/03/2024 No amount here\n"
                + "Closing balance 750.00", "s.pdf");
        assertEquals(1, rows.size());
        assertEquals("Card payment to Acme Retail", rows.get(0).narration);
        assertEquals("s.pdf", rows.get(0).source);
    }
}
