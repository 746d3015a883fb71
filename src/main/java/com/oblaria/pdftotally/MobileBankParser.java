/*
 * Turns statement text into Transaction rows. parse splits the text into blocks that each start
 * with a date, parseLine reads the date, description, reference and amounts of each block, and
 * inferDebitCredit then compares adjacent rows to turn debits into credits when the running
 * balance rose by that amount. The only shared state is the compiled patterns below.
 */
package com.oblaria.pdftotally;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses bank statement text extracted from a PDF into transactions. */
final class MobileBankParser {
    /**
     * Matches a day-month-year date with - or / separators, a year-first date, or a day, a month
     * word of 3 to 9 letters and a year.
     */
    private static final String DATE_SOURCE =
        "(\\d{1,2}[-/]\\d{1,2}[-/]\\d{2,4}|" +
        "\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}|" +
        "\\d{1,2}\\s+[A-Za-z]{3,9}\\s+\\d{2,4})";

    /**
     * Anchored at the line start, so only lines that begin with a date open a new block.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("^" + DATE_SOURCE + "\\b", Pattern.CASE_INSENSITIVE);

    /**
     * The trailing \s* moves the match end past the spaces, so cutting at end() drops a value date
     * together with the gap after it.
     */
    private static final Pattern SECOND_DATE_PATTERN = Pattern.compile("^" + DATE_SOURCE + "\\b\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * The lookbehind rejects numbers glued to letters or digits, and the lookahead the first
     * digits of a longer run such as a reference number; group 1 takes comma-grouped numbers such
     * as 1,23,456.78 or plain decimals, and group 2 an optional CR or DR marker.
     */
    private static final Pattern AMOUNT_PATTERN = Pattern.compile(
        "(?<![A-Za-z0-9])(?:INR|Rs\\.?|₹)?\\s*" +
        "([0-9]{1,3}(?:,[0-9]{2,3})*(?:\\.\\d{1,2})?|[0-9]+\\.\\d{1,2})(?![0-9])" +
        "(?:\\s*(CR|DR))?", Pattern.CASE_INSENSITIVE);

    /**
     * Any line containing one of these whole words is skipped, and that includes continuation
     * lines.
     */
    private static final Pattern SUMMARY_PATTERN = Pattern.compile(
        "\\b(opening|closing|total|summary|statement|balance brought|balance carried)\\b",
        Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is a code after a payment keyword that holds at least one digit; group 2 is a bare
     * run of 10 to 22 digits.
     */
    private static final Pattern REFERENCE_PATTERN = Pattern.compile(
        "\\b(?:UTR|REF(?:ERENCE)?|CHQ|CHEQUE|UPI|NEFT|IMPS|RTGS)\\s*[:/-]?\\s*([A-Z0-9/-]*\\d[A-Z0-9/-]*)" +
        "|\\b(\\d{10,22})\\b", Pattern.CASE_INSENSITIVE);

    private MobileBankParser() {}

    static List<Transaction> parse(String text, String fileName) {
        List<Transaction> transactions = new ArrayList<Transaction>();
        if (text == null || text.trim().isEmpty()) return transactions;
        // Non-breaking spaces become plain spaces because Java's \s does not match them without
        // the Unicode flag.
        String[] blocks = transactionBlocks(text.replace('\u00A0', ' '));
        for (String block : blocks) {
            Transaction transaction = parseLine(block, fileName);
            if (transaction != null) transactions.add(transaction);
        }
        inferDebitCredit(transactions);
        return transactions;
    }

    /**
     * Whitespace inside each line is collapsed. Lines before the first dated line are dropped
     * because current is still empty, and undated lines are joined onto the open block with a
     * space.
     */
    private static String[] transactionBlocks(String text) {
        List<String> blocks = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        for (String rawLine : text.split("\\r?\\n")) {
            String line = rawLine.trim().replaceAll("\\s+", " ");
            if (line.isEmpty() || SUMMARY_PATTERN.matcher(line).find()) continue;
            if (DATE_PATTERN.matcher(line).find()) {
                if (current.length() > 0) blocks.add(current.toString());
                current.setLength(0);
                current.append(line);
            } else if (current.length() > 0) {
                current.append(' ').append(line);
            }
        }
        if (current.length() > 0) blocks.add(current.toString());
        return blocks.toArray(new String[0]);
    }

    /**
     * Returns null when the block has no leading date or no amount.
     */
    private static Transaction parseLine(String line, String fileName) {
        Matcher dateMatcher = DATE_PATTERN.matcher(line);
        if (!dateMatcher.find()) return null;
        String date = normalizeDate(dateMatcher.group(1));
        String remainder = line.substring(dateMatcher.end()).trim();
        Matcher valueDateMatcher = SECOND_DATE_PATTERN.matcher(remainder);
        // The value date is removed first, because its digits would otherwise match AMOUNT_PATTERN
        // as amounts.
        if (valueDateMatcher.find()) remainder = remainder.substring(valueDateMatcher.end()).trim();
        List<AmountHit> amounts = new ArrayList<AmountHit>();
        Matcher amountMatcher = AMOUNT_PATTERN.matcher(remainder);
        while (amountMatcher.find()) {
            amounts.add(new AmountHit(
                parseAmount(amountMatcher.group(1)),
                amountMatcher.start(),
                amountMatcher.end(),
                amountMatcher.group(2)));
        }
        if (amounts.isEmpty()) return null;

        // The description is the text before the first amount, with trailing dashes and pipes
        // stripped.
        String description = remainder.substring(0, Math.max(0, amounts.get(0).start))
            .replaceAll("[-|]+$", "")
            .trim();
        if (description.isEmpty()) description = "Bank transaction";

        Transaction transaction = new Transaction(
            date,
            description,
            extractReference(remainder),
            0,
            0,
            0,
            fileName);

        // With three or more amounts, the last three are read as the debit, credit and balance
        // columns. For example, "500.00 0.00 12,000.00" gives debit 500, credit 0 and balance
        // 12000.
        if (amounts.size() >= 3) {
            AmountHit debit = amounts.get(amounts.size() - 3);
            AmountHit credit = amounts.get(amounts.size() - 2);
            AmountHit balance = amounts.get(amounts.size() - 1);
            transaction.debit = debit.value;
            transaction.credit = credit.value;
            transaction.balance = balance.value;
            // The context is up to 16 characters on each side of an amount, in upper case, so a
            // nearby CR or DR label can be seen.
            String debitContext = remainder.substring(
                Math.max(0, debit.start - 16), Math.min(remainder.length(), debit.end + 16))
                .toUpperCase(Locale.US);
            String creditContext = remainder.substring(
                Math.max(0, credit.start - 16), Math.min(remainder.length(), credit.end + 16))
                .toUpperCase(Locale.US);
            // A CR label next to the debit column, and not next to the credit column, moves that
            // value into credit.
            if (debitContext.contains("CR") && !creditContext.contains("CR")) {
                transaction.credit = debit.value;
                transaction.debit = 0;
            } else if (creditContext.contains("DR") && !debitContext.contains("DR")) {
                transaction.debit = credit.value;
                transaction.credit = 0;
            }
            return transaction;
        }

        // With two amounts the first is the transaction and the second the balance. With one
        // amount the balance stays 0.
        AmountHit transactionAmount = amounts.size() >= 2 ? amounts.get(amounts.size() - 2) : amounts.get(0);
        transaction.balance = amounts.size() >= 2 ? amounts.get(amounts.size() - 1).value : 0;
        // The context runs from the start of the text to the end of the amount, so words in the
        // description count too.
        String context = remainder.substring(0, Math.min(remainder.length(), transactionAmount.end))
            .toUpperCase(Locale.US);
        if ("CR".equalsIgnoreCase(transactionAmount.marker) || context.contains(" CREDIT") || context.contains(" DEPOSIT")) {
            transaction.credit = transactionAmount.value;
        } else if ("DR".equalsIgnoreCase(transactionAmount.marker) || context.contains(" DEBIT") || context.contains(" WITHDRAWAL")) {
            transaction.debit = transactionAmount.value;
        } else {
            transaction.debit = transactionAmount.value;
        }
        return transaction;
    }

    /**
     * Only rows marked as a pure debit whose own balance and previous balance are both nonzero are
     * checked. For example, a previous balance of 1000, a current balance of 1500 and a debit of
     * 500 give a delta of 500.00, so the row becomes a credit of 500.
     */
    private static void inferDebitCredit(List<Transaction> transactions) {
        for (int index = 1; index < transactions.size(); index++) {
            Transaction previous = transactions.get(index - 1);
            Transaction current = transactions.get(index);
            if (current.debit <= 0 || current.credit != 0 || previous.balance == 0 || current.balance == 0) continue;
            double amount = current.debit;
            // Rounding to cents removes floating-point noise before the 0.05 tolerance test.
            double balanceDelta = Math.round((current.balance - previous.balance) * 100.0) / 100.0;
            if (Math.abs(Math.abs(balanceDelta) - amount) < 0.05 && balanceDelta > 0) {
                current.debit = 0;
                current.credit = amount;
            }
        }
    }

    /**
     * Produces dd/MM/yyyy-style text. Year-first input is reordered, and a two-digit year gets the
     * prefix 20.
     */
    private static String normalizeDate(String date) {
        String[] slash = date.replace('-', '/').split("/");
        // The word-month branch runs only when splitting on / did not give three parts.
        if (slash.length != 3 && date.matches("(?i).*\\b[A-Za-z]{3,9}\\b.*")) {
            String[] parts = date.trim().split("\\s+");
            if (parts.length == 3) {
                String year = parts[2].length() == 2 ? "20" + parts[2] : parts[2];
                return twoDigits(parts[0]) + "/" + monthNumber(parts[1]) + "/" + year;
            }
        }
        // Any other shape is returned unchanged.
        if (slash.length != 3) return date;
        if (slash[0].length() == 4) return twoDigits(slash[2]) + "/" + twoDigits(slash[1]) + "/" + slash[0];
        String year = slash[2].length() == 2 ? "20" + slash[2] : slash[2];
        return twoDigits(slash[0]) + "/" + twoDigits(slash[1]) + "/" + year;
    }

    private static String twoDigits(String value) {
        return value.length() == 1 ? "0" + value : value;
    }

    /**
     * Matching is by prefix, so a full month name maps like its abbreviation, and an unknown word
     * gives "01".
     */
    private static String monthNumber(String month) {
        String key = month.toLowerCase(Locale.US);
        String[] months = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
        for (int index = 0; index < months.length; index++) {
            if (key.startsWith(months[index])) return twoDigits(String.valueOf(index + 1));
        }
        return "01";
    }

    /**
     * Grouping commas are removed. Any parse failure yields 0.
     */
    private static double parseAmount(String value) {
        try {
            return Double.parseDouble(value.replace(",", "").trim());
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Uses the first match anywhere in the text. It prefers the keyword code, otherwise the bare
     * digit run, and returns "" when nothing matches.
     */
    private static String extractReference(String text) {
        Matcher matcher = REFERENCE_PATTERN.matcher(text);
        if (matcher.find()) return matcher.group(matcher.group(1) == null ? 2 : 1);
        return "";
    }

    /**
     * Holds one parsed amount, its start and end within the text after the dates, and its CR or DR
     * marker, which is null when absent.
     */
    private static final class AmountHit {
        final double value;
        final int start;
        final int end;
        final String marker;

        AmountHit(double value, int start, int end, String marker) {
            this.value = value;
            this.start = start;
            this.end = end;
            this.marker = marker;
        }
    }
}
