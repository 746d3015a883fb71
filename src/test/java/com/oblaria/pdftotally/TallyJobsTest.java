/*
 * Runs the app's Tally jobs end to end against the stub server, which is started once as a
 * separate Java process for the whole class and stopped after it. Each test fills MainActivity's
 * fields through AppScreen, presses a button and checks the text shown. The stub keeps every
 * voucher posted during the run. Tests therefore give each voucher its own month and party, or
 * match ids with patterns rather than fixed values, so that order between tests does not matter.
 */
package com.oblaria.pdftotally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Tally jobs through MainActivity, from settings to voucher entry, against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class TallyJobsTest {
    /**
     * One stub process serves every test in the class, so companies and vouchers it holds carry
     * over from test to test.
     */
    private static Process stub;
    private static String port;

    @BeforeClass
    public static void startStub() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed again at once so
        // the stub can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = String.valueOf(socket.getLocalPort());
        }
        // Uses the current JDK's launcher to run the stub's single source file directly. The path
        // is relative to the working directory of the test run.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TallyServer.java", port)
                .redirectErrorStream(true).start();
        // Blocks until the stub prints its first line, normally the listening message, so no test
        // posts before the server is up. Because stderr is merged in, a startup error line also
        // ends the wait.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    /**
     * Saving the three connection fields is the step every job relies on. Later button presses
     * read the host, port and company from what was saved.
     */
    private static AppScreen connected(String host, String port, String company) {
        AppScreen screen = new AppScreen().enter("Tally host", host).enter("Tally port", port).enter("Company", company);
        screen.view("Save connection").performClick();
        return screen;
    }

    private static AppScreen connected(String company) {
        return connected("localhost", port, company);
    }

    /**
     * Picks the voucher type and fills the form in the order the form shows it. It returns
     * whatever text the Post voucher click leaves on screen.
     */
    private static String post(AppScreen screen, String type, String party, String ledger, String date, String amount)
            throws Exception {
        return screen.type(type).enter("Party", party).enter("Ledger", ledger).enter("Date (yyyy-MM-dd)", date)
                .enter("Amount (without stock items)", amount).click("Post voucher");
    }

    private static String text(AppScreen screen, String hint) {
        return screen.<TextView>view(hint).getText().toString();
    }

    @Test
    public void connectionSettingsAreShownAgainAtTheNextStart() {
        assertEquals("Connection saved. Company: Oblaria Traders", connected("Oblaria Traders").output());
        // A fresh screen stands for the next start of the app, so the three fields below must come
        // from the saved settings and not from the first screen.
        AppScreen next = new AppScreen();
        assertEquals("localhost", text(next, "Tally host"));
        assertEquals(port, text(next, "Tally port"));
        assertEquals("Oblaria Traders", text(next, "Company"));
    }

    @Test
    public void companiesAreListedAndThePickIsSaved() throws Exception {
        // An empty company is enough here, because the stub answers the Company collection before
        // it looks up the company.
        AppScreen screen = connected("");
        assertEquals("Open companies:\nOblaria Traders\nOblaria Exports", screen.click("Companies"));
        // The button label carries the company's GUID from the stub's data file.
        screen.click("Use Oblaria Exports (b3e9d471-0c2a-4f6e-8d5b-7a1c9e0f2d02)");
        assertEquals("Oblaria Exports", new PreferencesStore(RuntimeEnvironment.getApplication()).get("company", ""));
        assertEquals("Oblaria Exports", text(screen, "Company"));
    }

    @Test
    public void mastersAreShownAndOfferedInTheVoucherForm() throws Exception {
        AppScreen screen = connected("Oblaria Exports");
        // The order follows the stub's data file, since masters are kept in insertion order.
        assertEquals("Ledgers: Cash, ICICI Bank, Export Sales, Freight, Nordic Imports\nStock items: Cotton Bale"
                + "\nGodowns: Port Store\nUnits: Bales", screen.click("Masters"));
        assertEquals(5, screen.<AutoCompleteTextView>view("Party").getAdapter().getCount());
        assertEquals("Cotton Bale", screen.<AutoCompleteTextView>view("Stock item").getAdapter().getItem(0));
    }

    @Test
    public void postedVoucherShowsItsIds() throws Exception {
        String shown = post(connected("Oblaria Traders"), "Payment", "Globex Supplies", "Cash", "2026-04-01", "250");
        // The Tally id is the stub's run-wide voucher counter, which depends on what other tests
        // posted before, so only its form is checked.
        assertTrue(shown, shown.matches("Voucher created: [0-9a-f-]{36}\nTally voucher id: [1-9][0-9]*"));
    }

    @Test
    public void dashboardShowsThePeriodsVouchersButNotOptionalOnes() throws Exception {
        AppScreen screen = connected("Oblaria Traders");
        // The tax line of 18 on a Sales of 100 gives the party entry 118, which the dashboard
        // shows as -118.00.
        screen.enter("Tax ledger", "Output GST").enter("Tax amount", "18").click("Add tax line");
        post(screen, "Sales", "Acme Retail", "Sales Account", "2026-05-10", "100");
        screen.enter("Stock item", "Steel Rod").enter("Unit", "Nos").enter("Godown", "Main Location")
                .enter("Quantity", "1").enter("Rate", "10").click("Add item line");
        // The item line supplies the value of this Sales Order, so its amount field is left empty.
        assertTrue(post(screen, "Sales Order", "Acme Retail", "Sales Account", "2026-05-11", "").startsWith("Voucher created"));
        String shown = screen.enter("From (yyyy-MM-dd)", "2026-05-01").enter("To (yyyy-MM-dd)", "2026-05-31").click("Dashboard");
        // The Sales Order is optional, so only the Sales voucher is counted and listed for May.
        assertTrue(shown, shown.matches("1 vouchers, fetched at [0-9-]{10} [0-9:]{8}\n20260510  Sales  \\d+  Acme Retail  -118.00"));
    }

    @Test
    public void reportShowsSectionLabelAndValueRows() throws Exception {
        AppScreen screen = connected("Oblaria Traders");
        // June is used by no other test, so this Receipt is the only Cash entry in the period.
        // That is why its number is 1 and the closing balance equals its amount.
        post(screen, "Receipt", "Acme Retail", "Cash", "2026-06-05", "500");
        screen.enter("From (yyyy-MM-dd)", "2026-06-01").enter("To (yyyy-MM-dd)", "2026-06-30")
                .enter("Report name", "Ledger Vouchers").enter("Ledger (optional)", "Cash");
        // Six rows: four fields of the one ledger entry, then the ledger name and closing balance,
        // which have no section label.
        assertEquals("Ledger Vouchers: 6 rows\nLEDGERENTRY | DATE | 20260605\nLEDGERENTRY | VOUCHERTYPENAME | Receipt"
                + "\nLEDGERENTRY | VOUCHERNUMBER | 1\nLEDGERENTRY | AMOUNT | -500.00\n | LEDGERNAME | Cash"
                + "\n | CLOSINGBALANCE | -500.00", screen.click("Report"));
    }

    @Test
    public void sendRefusesBadSettingsAndShowsTallysErrors() throws Exception {
        assertEquals("Enter the Tally PC IP address in Connection settings.",
                connected("tally pc", port, "Oblaria Traders").click("Companies"));
        assertEquals("Enter a valid Tally port.", connected("localhost", "tally", "Oblaria Traders").click("Companies"));
        assertEquals("Tally port must be between 1 and 65535.", connected("localhost", "70000", "").click("Companies"));
        assertEquals("Select a Tally company first.", connected("").click("Masters"));
        assertEquals("Could not find Company 'Nope'", connected("Nope").click("Masters"));
        AppScreen screen = connected("Oblaria Traders").enter("From (yyyy-MM-dd)", "2026-01-01")
                .enter("To (yyyy-MM-dd)", "2026-01-31").enter("Report name", "Balance Sheet X");
        // The stub answers an unknown report name with status 0, and the app turns that into this
        // message.
        assertEquals("Tally could not execute this request. Check the company and report name.", screen.click("Report"));
        assertEquals("Ledger 'Ghost' does not exist in Oblaria Traders",
                post(screen, "Payment", "Ghost", "Cash", "2026-01-05", "10"));
        // The stub would accept equal ledgers because their amounts cancel out, so this refusal
        // comes from the app itself.
        assertEquals("Choose two different existing ledgers.", post(screen, "Payment", "Cash", "Cash", "2026-01-05", "10"));
    }
}
