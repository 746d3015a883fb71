/*
 * The launcher screen, built in code because R holds no layout. It joins the statement jobs (read a
 * PDF, export Tally XML) and the Tally jobs (connection settings, companies, masters, dashboard,
 * report, voucher entry). Every Tally call runs on a worker thread through a TallyGateway made from
 * the saved settings, and its result or its Exception message comes back to the output text.
 */
package com.oblaria.pdftotally;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity holds the whole app: it keeps the rows of the last statement read and the pending
 * item and tax lines, and it routes picker results and Tally requests to the output text.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes that let onActivityResult tell the PDF picker's answer from the XML file
     * creator's.
     */
    static final int PICK_PDF = 1;
    static final int SAVE_XML = 2;
    /**
     * Spinner labels. The selected label goes into the posted voucher's "type" unchanged, and
     * AppScreen.type finds a type by its index in this array.
     */
    static final String[] VOUCHER_TYPES = {"Payment", "Receipt", "Sales", "Purchase", "Sales Order", "Delivery Note"};

    /**
     * One thread, so statement reads and Tally requests run one at a time in click order; a second
     * click queues behind the first.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Pending stock lines, one object per "Add item line" click with trimmed text under name,
     * unit, godown, qty and rate. They stay until "Clear lines" or a successful post.
     */
    private final JSONArray items = new JSONArray();
    /**
     * Pending tax lines with ledger and amount keys, added to, shown and cleared together with the
     * item lines.
     */
    private final JSONArray taxes = new JSONArray();
    /**
     * Replaced by every read, even one that finds no rows, so export always works from the latest
     * statement.
     */
    private List<Transaction> transactions = new ArrayList<Transaction>();
    private PreferencesStore preferences;
    private LinearLayout column;
    private LinearLayout companyPicks;
    private TextView output;
    private EditText host, port, company, partyLedger, bankLedger, cashLedger;
    private EditText fromDate, toDate, reportName, reportLedger;
    private EditText voucherDate, reference, narration, amount, itemQty, itemRate, taxAmount;
    private AutoCompleteTextView voucherParty, voucherLedger, itemName, itemUnit, itemGodown, taxLedger;
    private Spinner voucherType;

    /** A Tally request made on the worker thread. */
    interface Call<T> { T run(TallyGateway gateway) throws Exception; }

    /** Shows a request's result on the main thread. */
    interface Done<T> { void show(T result) throws Exception; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new PreferencesStore(this);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(32, 32, 32, 32);
        column.setBackgroundColor(getColor(R.color.page));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.oblaria_logo);
        column.addView(logo);
        // Children are added to the column in call order, so the logo is child 0, this heading
        // child 1 and the output text child 2. AppScreen.output reads index 2, so a view added
        // above the output moves it.
        heading(getString(R.string.app_name));
        output = new TextView(this);
        output.setTextColor(getColor(R.color.text_primary));
        output.setBackgroundColor(getColor(R.color.surface));
        output.setPadding(16, 16, 16, 16);
        // Selectable so that results such as voucher ids can be copied from the screen.
        output.setTextIsSelectable(true);
        column.addView(output);

        heading("Statement");
        // Limits the picker to openable PDFs; the chosen URI arrives in onActivityResult under
        // PICK_PDF.
        button("Open statement PDF", view -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), PICK_PDF));
        partyLedger = field("Party ledger", "");
        bankLedger = field("Bank ledger", "");
        cashLedger = field("Cash ledger (optional)", "");
        button("Export Tally XML", view -> {
            // The file creator starts only when rows exist. EXTRA_TITLE is only a suggested name,
            // and writeXml reports the name the provider returns.
            if (transactions.isEmpty()) show("Read a statement with rows before exporting.");
            else startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/xml").putExtra(Intent.EXTRA_TITLE, "tally-import.xml"), SAVE_XML);
        });

        heading("Connection settings");
        // Fields start from saved preferences; the port shows "9000" when nothing is saved.
        host = field("Tally host", preferences.get("host", ""));
        port = field("Tally port", preferences.get("port", "9000"));
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        company = field("Company", preferences.get("company", ""));
        // Only this button stores host and port, and tally reads the stored values, so edited
        // fields take effect after saving. The company goes through saveCompany so the field, the
        // preference and the message stay in step.
        button("Save connection", view -> {
            preferences.put("host", text(host));
            preferences.put("port", text(port));
            saveCompany(text(company));
        });
        // Both lists are fetched in one worker call and packed into one object, so showCompanies
        // receives names and identities together.
        button("Companies", view -> tally(
                gateway -> new JSONObject().put("names", gateway.companies()).put("identities", gateway.companyIdentities()),
                this::showCompanies));
        // Holds the "Use ..." buttons; showCompanies empties it before each refill so buttons from
        // an earlier fetch do not pile up.
        companyPicks = new LinearLayout(this);
        companyPicks.setOrientation(LinearLayout.VERTICAL);
        column.addView(companyPicks);
        // The masters become the autocomplete suggestions of the voucher fields.
        button("Masters", view -> tally(TallyGateway::masters, this::showMasters));

        heading("Dashboard and report");
        fromDate = field("From (yyyy-MM-dd)", "");
        toDate = field("To (yyyy-MM-dd)", "");
        button("Dashboard", view -> {
            // Field text is read here on the main thread and captured by the lambda, so the worker
            // never touches views.
            String from = text(fromDate), to = text(toDate);
            tally(gateway -> gateway.dashboard(from, to), this::showDashboard);
        });
        reportName = field("Report name", "Day Book");
        reportLedger = field("Ledger (optional)", "");
        button("Report", view -> {
            String name = text(reportName), from = text(fromDate), to = text(toDate), ledger = text(reportLedger);
            tally(gateway -> gateway.report(name, from, to, ledger), this::showReport);
        });

        heading("Voucher entry");
        voucherType = new Spinner(this);
        voucherType.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, VOUCHER_TYPES));
        column.addView(voucherType);
        voucherParty = choice("Party");
        voucherLedger = choice("Ledger");
        // Starts at today's date in ISO form, which matches the yyyy-MM-dd hint.
        voucherDate = field("Date (yyyy-MM-dd)", LocalDate.now().toString());
        reference = field("Reference", "");
        narration = field("Narration", "");
        amount = field("Amount (without stock items)", "");
        itemName = choice("Stock item");
        itemUnit = choice("Unit");
        itemGodown = choice("Godown");
        itemQty = field("Quantity", "");
        itemRate = field("Rate", "");
        // Keys and views are paired by position, so the key array must list them in the same order
        // as the views.
        button("Add item line", view -> addLine(items, new String[] {"name", "unit", "godown", "qty", "rate"},
                itemName, itemUnit, itemGodown, itemQty, itemRate));
        taxLedger = choice("Tax ledger");
        taxAmount = field("Tax amount", "");
        button("Add tax line", view -> addLine(taxes, new String[] {"ledger", "amount"}, taxLedger, taxAmount));
        button("Clear lines", view -> {
            clearLines();
            show("Item and tax lines cleared.");
        });
        button("Post voucher", view -> postVoucher());

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.page));
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override
    protected void onDestroy() {
        // shutdown refuses new tasks, while a task already queued still runs.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a URI does nothing and leaves the output as it
        // was.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode == PICK_PDF) readStatement(data.getData());
        else if (requestCode == SAVE_XML) writeXml(data.getData());
    }

    private void readStatement(Uri uri) {
        String name = displayName(uri);
        show("Reading " + name + "...");
        worker.execute(() -> {
            try {
                // Extraction and parsing run off the main thread, and the display name is passed
                // as the rows' source. Both outcomes return through runOnUiThread because views
                // may only change on the main thread.
                List<Transaction> rows = MobileBankParser.parse(PdfTextExtractor.extract(this, uri), name);
                runOnUiThread(() -> showStatement(name, rows));
            } catch (Exception exception) {
                runOnUiThread(() -> show("Could not read " + name + ": " + message(exception)));
            }
        });
    }

    private void showStatement(String name, List<Transaction> rows) {
        // Stored before the empty check, so a statement with no rows also clears the earlier rows
        // and export is refused afterwards.
        transactions = rows;
        if (rows.isEmpty()) {
            show("No statement rows found in " + name + ".");
            return;
        }
        // The count line is followed by a blank line, then one line per row of date, narration,
        // reference and amount label joined by two spaces; an empty reference leaves four spaces
        // in a row.
        StringBuilder text = new StringBuilder(rows.size() + " rows in " + name + "\n");
        for (Transaction row : rows) {
            text.append('\n').append(row.date).append("  ").append(row.narration).append("  ")
                    .append(row.reference).append("  ").append(row.amountLabel());
        }
        show(text.toString());
    }

    private String displayName(Uri uri) {
        // Asks the provider for the display name; try-with-resources simply skips closing when
        // query returns null.
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        }
        // Fallback when no name comes back: for a file URI ending in /tally.xml this is
        // "tally.xml".
        return uri.getLastPathSegment();
    }

    private void writeXml(Uri uri) {
        // The company is the saved preference, not the Company field, so it must be saved before
        // export; the ledger names are the fields' trimmed text.
        String xml = TallyXmlExporter.export(transactions, preferences.get("company", ""),
                text(partyLedger), text(bankLedger), text(cashLedger));
        try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
            stream.write(xml.getBytes(StandardCharsets.UTF_8));
            // Counts the occurrences of "<TALLYMESSAGE". Split with limit -1 keeps trailing empty
            // pieces, so n occurrences give n + 1 pieces: two occurrences give 3 pieces and a
            // count of 2.
            show("Wrote " + (xml.split("<TALLYMESSAGE", -1).length - 1) + " vouchers to " + displayName(uri) + ".");
        } catch (Exception exception) {
            show("Could not write the XML: " + message(exception));
        }
    }

    private void saveCompany(String name) {
        // The "Use ..." buttons call this too, so a pick both fills the field and saves it; an
        // empty name is reported as "none".
        company.setText(name);
        preferences.put("company", name);
        show("Connection saved. Company: " + (name.isEmpty() ? "none" : name));
    }

    private void showCompanies(JSONObject result) throws Exception {
        // getJSONArray throws when a key is missing, and tally then shows that exception's
        // message.
        JSONArray names = result.getJSONArray("names");
        JSONArray identities = result.getJSONArray("identities");
        StringBuilder text = new StringBuilder("Open companies:");
        for (int index = 0; index < names.length(); index++) text.append('\n').append(names.getString(index));
        show(text.toString());
        companyPicks.removeAllViews();
        for (int index = 0; index < identities.length(); index++) {
            JSONObject identity = identities.getJSONObject(index);
            String name = identity.getString("name");
            Button pick = new Button(this);
            pick.setText("Use " + name + " (" + identity.getString("guid") + ")");
            // Each listener captures its own name, so a click saves that company.
            pick.setOnClickListener(view -> saveCompany(name));
            companyPicks.addView(pick);
        }
    }

    private void showMasters(JSONObject masters) throws Exception {
        List<String> ledgers = strings(masters.getJSONArray("ledgers"));
        List<String> stockItems = strings(masters.getJSONArray("items"));
        List<String> godowns = strings(masters.getJSONArray("godowns"));
        List<String> units = strings(masters.getJSONArray("units"));
        // One ledger list feeds the party, ledger and tax ledger fields.
        offer(voucherParty, ledgers);
        offer(voucherLedger, ledgers);
        offer(taxLedger, ledgers);
        offer(itemName, stockItems);
        offer(itemGodown, godowns);
        offer(itemUnit, units);
        // String.join on an empty list gives "", so a master kind with no entries shows only its
        // label.
        show("Ledgers: " + String.join(", ", ledgers) + "\nStock items: " + String.join(", ", stockItems)
                + "\nGodowns: " + String.join(", ", godowns) + "\nUnits: " + String.join(", ", units));
    }

    private void showDashboard(JSONObject dashboard) throws Exception {
        JSONArray vouchers = dashboard.getJSONArray("vouchers");
        // fetched_at is read as milliseconds since the epoch and formatted in the device's default
        // time zone, with US formatting so the digits stay ASCII.
        StringBuilder text = new StringBuilder(vouchers.length() + " vouchers, fetched at " + new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(dashboard.getLong("fetched_at"))));
        for (int index = 0; index < vouchers.length(); index++) {
            JSONObject voucher = vouchers.getJSONObject(index);
            text.append('\n').append(voucher.getString("date")).append("  ").append(voucher.getString("type"))
                    .append("  ").append(voucher.getString("number")).append("  ").append(voucher.getString("party"))
                    .append("  ").append(voucher.getString("amount"));
        }
        show(text.toString());
    }

    private void showReport(JSONObject report) throws Exception {
        JSONArray rows = report.getJSONArray("rows");
        StringBuilder text = new StringBuilder(report.getString("name") + ": " + rows.length() + " rows");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            text.append('\n').append(row.getString("section")).append(" | ").append(row.getString("label"))
                    .append(" | ").append(row.getString("value"));
        }
        show(text.toString());
    }

    private void addLine(JSONArray lines, String[] keys, TextView... views) {
        JSONObject line = new JSONObject();
        try {
            // Values are stored as trimmed text. A JSON failure shows its message and returns
            // before the line is added, so the list stays unchanged.
            for (int index = 0; index < keys.length; index++) line.put(keys[index], text(views[index]));
        } catch (Exception exception) {
            show(message(exception));
            return;
        }
        lines.put(line);
        // Both lists are shown after either one grows, each as a count and its JSON text.
        show(items.length() + " item lines: " + items + "\n" + taxes.length() + " tax lines: " + taxes);
    }

    /**
     * The arrays are final, so they are emptied in place by removing index 0 until none are left.
     */
    private void clearLines() {
        while (items.length() > 0) items.remove(0);
        while (taxes.length() > 0) taxes.remove(0);
    }

    private void postVoucher() {
        JSONObject voucher;
        try {
            // A fresh random UUID is used on each post, so every click sends a new id even for
            // identical fields.
            voucher = new JSONObject().put("company", preferences.get("company", ""))
                    .put("id", UUID.randomUUID().toString())
                    .put("type", voucherType.getSelectedItem().toString())
                    .put("party", text(voucherParty)).put("ledger", text(voucherLedger))
                    .put("date", text(voucherDate)).put("reference", text(reference))
                    .put("narration", text(narration)).put("amount", text(amount))
                    .put("items", new JSONArray(items.toString())).put("taxes", new JSONArray(taxes.toString()));
        } catch (Exception exception) {
            show(message(exception));
            return;
        }
        // Lines are cleared only after success; after a failure they stay for another try. A
        // missing id or voucherId key throws and is shown by tally.
        tally(gateway -> gateway.postVoucher(voucher), result -> {
            clearLines();
            show("Voucher created: " + result.getString("id") + "\nTally voucher id: " + result.getString("voucherId"));
        });
    }

    private <T> void tally(Call<T> call, Done<T> done) {
        // The gateway is built on the main thread from the saved preferences at click time, not
        // from the fields.
        TallyGateway gateway = new TallyGateway(preferences.get("host", ""), preferences.get("port", "9000"),
                preferences.get("company", ""));
        // AppScreen.await keeps polling while the output still reads this text.
        show("Asking Tally...");
        worker.execute(() -> {
            try {
                // A failing call reports its message. A failure in done is caught on the main
                // thread, so a malformed result is also shown and ends the wait.
                T result = call.run(gateway);
                runOnUiThread(() -> {
                    try {
                        done.show(result);
                    } catch (Exception exception) {
                        show(message(exception));
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> show(message(exception)));
            }
        });
    }

    private static String message(Exception exception) {
        // When an exception has no message, toString still gives its class name.
        return exception.getMessage() == null ? exception.toString() : exception.getMessage();
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> values = new ArrayList<String>();
        for (int index = 0; index < array.length(); index++) values.add(array.getString(index));
        return values;
    }

    private void offer(AutoCompleteTextView view, List<String> values) {
        view.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, values));
        // A threshold of 1 shows suggestions after the first typed character instead of the
        // default two.
        view.setThreshold(1);
    }

    /**
     * Trimmed, so leading or trailing spaces never reach preferences, lines or vouchers.
     */
    private static String text(TextView view) { return view.getText().toString().trim(); }

    /**
     * Replaces the whole output instead of appending to it.
     */
    private void show(String text) { output.setText(text); }

    private void heading(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(18);
        view.setTextColor(getColor(R.color.brand_dark));
        view.setPadding(0, 24, 0, 8);
        column.addView(view);
    }

    private EditText field(String hint, String value) {
        return styled(new EditText(this), hint, value);
    }

    private AutoCompleteTextView choice(String hint) {
        return styled(new AutoCompleteTextView(this), hint, "");
    }

    /**
     * Each view is appended to the column as it is made, so screen order follows the order of
     * calls in onCreate.
     */
    private <V extends EditText> V styled(V view, String hint, String value) {
        view.setHint(hint);
        view.setText(value);
        view.setSingleLine(true);
        view.setTextColor(getColor(R.color.text_primary));
        view.setHintTextColor(getColor(R.color.text_secondary));
        column.addView(view);
        return view;
    }

    private void button(String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        column.addView(view);
    }
}
