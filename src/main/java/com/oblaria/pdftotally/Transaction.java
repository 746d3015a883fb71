/*
 * Holds one parsed statement row: its date, narration and reference as read, and debit and credit
 * amounts where a positive value marks the side, with balance and source kept alongside.
 * amountLabel renders the amount for display.
 */
package com.oblaria.pdftotally;

import java.util.Locale;

final class Transaction {
    String date;
    String narration;
    String reference;
    double debit;
    double credit;
    double balance;
    String source;

    Transaction(String date, String narration, String reference, double debit, double credit, double balance, String source) {
        this.date = date;
        this.narration = narration;
        this.reference = reference;
        this.debit = debit;
        this.credit = credit;
        this.balance = balance;
        this.source = source;
    }

    /**
     * Debit takes precedence when both amounts are positive. For example, a debit of 250 gives Dr
     * 250.00, and a row with neither amount gives 0.00.
     */
    String amountLabel() {
        if (debit > 0) return String.format(Locale.US, "Dr %.2f", debit);
        if (credit > 0) return String.format(Locale.US, "Cr %.2f", credit);
        return "0.00";
    }
}
