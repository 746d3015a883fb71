/*
 * Builds a Tally import XML envelope from parsed statement transactions, turning each row with a
 * positive debit or credit into a Contra voucher with two ledger entries. export walks the list in
 * order, normalises date, narration and reference, picks the contra ledger, and appends one
 * TALLYMESSAGE per voucher. The helpers format dates, sign amounts and escape text. All methods
 * are static and keep no state between calls.
 */
package com.oblaria.pdftotally;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class TallyXmlExporter {
    private TallyXmlExporter() {
    }

    static String export(List<Transaction> transactions, String companyName, String partyLedger,
                         String defaultBankLedger, String cashLedger) {
        StringBuilder vouchers = new StringBuilder();
        int count = 0;
        for (Transaction transaction : transactions) {
            // Rows with neither a positive debit nor a positive credit are skipped before count is
            // increased, so fallback voucher numbers stay consecutive across the rows that are
            // exported.
            if (transaction.debit <= 0 && transaction.credit <= 0) {
                continue;
            }
            count++;
            String date = tallyDate(transaction.date);
            String narration = empty(transaction.narration) ? "Mobile bank transaction" : transaction.narration.trim();
            // The fallback number joins the formatted date and the running count; for example, the
            // third exported row dated 05/03/2024 becomes MOB-20240305-3.
            String voucherNumber = empty(transaction.reference)
                    ? "MOB-" + date + "-" + count
                    : transaction.reference.trim();
            // Deterministic id so re-importing the same statement maps to the same voucher.
            String guid = UUID.nameUUIDFromBytes((date + voucherNumber + narration + count).getBytes()).toString();
            String contraLedger = defaultBankLedger.trim();
            // A narration containing cash, atm or withdrawal in any letter case sends the voucher
            // to the cash ledger, but only when one is given. Otherwise the trimmed bank ledger is
            // used, so defaultBankLedger must not be null.
            if (matchesCashNarration(narration) && !empty(cashLedger)) {
                contraLedger = cashLedger.trim();
            }

            vouchers.append("<TALLYMESSAGE xmlns:UDF=\"TallyUDF\">")
                    .append("<VOUCHER REMOTEID=\"").append(escape(guid)).append("\" VCHTYPE=\"Contra\" ACTION=\"Create\">")
                    .append("<DATE>").append(date).append("</DATE>")
                    .append("<VOUCHERTYPENAME>Contra</VOUCHERTYPENAME>")
                    .append("<REFERENCE>").append(escape(voucherNumber)).append("</REFERENCE>")
                    .append("<NARRATION>").append(escape(narration)).append("</NARRATION>")
                    .append("<PARTYLEDGERNAME>").append(escape(partyLedger)).append("</PARTYLEDGERNAME>");

            // A positive debit credits the party ledger and debits the contra ledger. Otherwise
            // the credit must be positive because of the skip above, and the sides swap. When both
            // are positive, only the debit is exported.
            if (transaction.debit > 0) {
                vouchers.append(creditEntry(partyLedger, transaction.debit))
                        .append(debitEntry(contraLedger, transaction.debit));
            } else {
                vouchers.append(debitEntry(partyLedger, transaction.credit))
                        .append(creditEntry(contraLedger, transaction.credit));
            }
            vouchers.append("</VOUCHER></TALLYMESSAGE>");
        }

        return "<ENVELOPE>"
                + "<HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER>"
                + "<BODY><IMPORTDATA>"
                + "<REQUESTDESC><REPORTNAME>Vouchers</REPORTNAME><STATICVARIABLES>"
                + "<SVCURRENTCOMPANY>" + escape(companyName) + "</SVCURRENTCOMPANY>"
                + "</STATICVARIABLES></REQUESTDESC>"
                + "<REQUESTDATA>" + vouchers + "</REQUESTDATA>"
                + "</IMPORTDATA></BODY></ENVELOPE>";
    }

    /**
     * The sign comes from the entry side, not the input. For example, 250 or -250 both produce
     * -250.00 here, and creditEntry makes either one 250.00.
     */
    private static String debitEntry(String ledger, double amount) {
        return ledgerEntry(ledger, -Math.abs(amount));
    }

    private static String creditEntry(String ledger, double amount) {
        return ledgerEntry(ledger, Math.abs(amount));
    }

    // Tally marks debits as deemed positive with a negative amount.
    private static String ledgerEntry(String ledger, double signedAmount) {
        // The amount is written with two decimals in the US locale so the separator is always a
        // dot; -250 gives -250.00 with ISDEEMEDPOSITIVE set to Yes.
        String deemedPositive = signedAmount < 0 ? "Yes" : "No";
        return "<ALLLEDGERENTRIES.LIST>"
                + "<LEDGERNAME>" + escape(ledger) + "</LEDGERNAME>"
                + "<ISDEEMEDPOSITIVE>" + deemedPositive + "</ISDEEMEDPOSITIVE>"
                + "<AMOUNT>" + String.format(Locale.US, "%.2f", signedAmount) + "</AMOUNT>"
                + "</ALLLEDGERENTRIES.LIST>";
    }

    private static boolean matchesCashNarration(String narration) {
        String lower = narration.toLowerCase(Locale.US);
        return lower.contains("cash") || lower.contains("atm") || lower.contains("withdrawal");
    }

    /**
     * Tries each pattern in order with strict parsing and returns the first successful parse as
     * yyyyMMdd; for example, 05/03/2024 yields 20240305. The two-digit-year patterns come first,
     * because yyyy would read 05/03/24 as the year 24, while yy still reads a four-digit year as
     * written. A null value is treated as an empty string.
     */
    static String tallyDate(String value) {
        String date = value == null ? "" : value.trim();
        String[] formats = {"dd/MM/yy", "dd-MM-yy", "dd/MM/yyyy", "dd-MM-yyyy", "yyyy-MM-dd"};
        for (String format : formats) {
            try {
                SimpleDateFormat input = new SimpleDateFormat(format, Locale.US);
                input.setLenient(false);
                Date parsed = input.parse(date);
                return new SimpleDateFormat("yyyyMMdd", Locale.US).format(parsed);
            } catch (ParseException ignored) {
            }
        }
        // When no pattern parses, only the digits of the input are kept, so an empty or null value
        // yields an empty date.
        return date.replaceAll("[^0-9]", "");
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped again. A null value becomes an empty string.
     */
    private static String escape(String value) {
        String text = value == null ? "" : value;
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
