/*
 * Checks TallyXmlExporter on bank statement rows, all dated 05/03/2024. A debit posts the suspense
 * ledger positive and the contra ledger negative. A credit does the reverse, and its contra is
 * always the bank ledger. The contra for debits is the trimmed cash ledger for an ATM withdrawal,
 * or the bank when no cash ledger is given. Rows with neither debit nor credit produce no voucher.
 * Rows without a reference are numbered from the date and their place among the vouchers written.
 */
package com.oblaria.pdftotally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The rules TallyXmlExporter rests on: the contra ledger, the entry signs, the voucher number and its date. */
public class TallyXmlExporterTest {
    private static Transaction row(String narration, String reference, double debit, double credit) {
        return new Transaction("05/03/2024", narration, reference, debit, credit, 0, "s.pdf");
    }

    @Test
    public void signsTheEntriesAndChoosesTheContraLedger() {
        // The bank name is padded with spaces to show it is trimmed in the output.
        String xml = TallyXmlExporter.export(Arrays.asList(row("ATM withdrawal", "R1", 500, 0), row("Refund", "R2", 0, 80)),
                "Oblaria Traders", "Suspense", " HDFC Bank ", "Cash");
        assertTrue(xml.contains("<LEDGERNAME>Suspense</LEDGERNAME><ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE><AMOUNT>500.00</AMOUNT>"
                + "</ALLLEDGERENTRIES.LIST><ALLLEDGERENTRIES.LIST><LEDGERNAME>Cash</LEDGERNAME><ISDEEMEDPOSITIVE>Yes"
                + "</ISDEEMEDPOSITIVE><AMOUNT>-500.00</AMOUNT>"));
        assertTrue(xml.contains("<LEDGERNAME>Suspense</LEDGERNAME><ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE><AMOUNT>-80.00</AMOUNT>"
                + "</ALLLEDGERENTRIES.LIST><ALLLEDGERENTRIES.LIST><LEDGERNAME>HDFC Bank</LEDGERNAME><ISDEEMEDPOSITIVE>No"
                + "</ISDEEMEDPOSITIVE><AMOUNT>80.00</AMOUNT>"));
        // A blank cash ledger makes even an ATM withdrawal fall back to the bank as contra.
        String withoutCash = TallyXmlExporter.export(Arrays.asList(row("ATM withdrawal", "R1", 500, 0)), "C", "Suspense", "HDFC Bank", " ");
        assertTrue(withoutCash.contains("<LEDGERNAME>HDFC Bank</LEDGERNAME><ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE>"));
    }

    @Test
    public void numbersVouchersWithoutReferenceFromTheirDateAndCount() {
        String xml = TallyXmlExporter.export(Arrays.asList(row("Fee", "", 10, 0), row("Nothing", "", 0, 0),
                row("", " R9 ", 0, 20), row("Fee", "", 30, 0)), "C", "Suspense", "Bank", "");
        // Four rows yield three messages, because the row with zero debit and credit is skipped.
        assertEquals(3, xml.split("<TALLYMESSAGE").length - 1);
        assertTrue(xml.contains("<REFERENCE>MOB-20240305-1</REFERENCE>"));
        assertTrue(xml.contains("<REFERENCE>R9</REFERENCE><NARRATION>Mobile bank transaction</NARRATION>"));
        // The last row becomes the third voucher, not the fourth, because the skipped row is not
        // counted while the referenced row is.
        assertTrue(xml.contains("<REFERENCE>MOB-20240305-3</REFERENCE>"));
        // Two-digit years are read as 20xx, and both "/" and "-" are accepted as separators.
        assertEquals("20240305", TallyXmlExporter.tallyDate("05/03/24"));
        assertEquals("20240305", TallyXmlExporter.tallyDate("05-03-24"));
    }
}
