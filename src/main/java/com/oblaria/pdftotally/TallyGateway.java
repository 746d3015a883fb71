/*
 * Builds XML request envelopes for a Tally server, posts them over HTTP and turns the XML replies
 * into org.json values. Every request goes through send, which checks host and port, posts UTF-8
 * XML, caps the reply size, parses it with DOCTYPE processing off, and raises an Exception for a
 * LINEERROR or a STATUS of 0. The read methods ask for an ad hoc collection or a named report, and
 * report flattens its reply into label, section and value rows. voucherEnvelope checks a JSON
 * voucher and builds a balanced import envelope, which postVoucher sends before checking that
 * exactly one voucher was created. Host, port and company are fixed at construction, and masters,
 * dashboard, report and voucher building refuse a blank company.
 */
package com.oblaria.pdftotally;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class TallyGateway {
  private final String host;
  private final String port;
  /**
   * Sent as SVCURRENTCOMPANY in every request and compared exactly against each voucher's company
   * field.
   */
  private final String company;

  TallyGateway(String host, String port, String company) {
    this.host = host;
    this.port = port;
    this.company = company;
  }

  /**
   * Ampersand is replaced first so the entities added by the later replacements are not escaped
   * again. Used for both element text and attribute values; a null value throws
   * NullPointerException.
   */
  static String xml(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("\"", "&quot;").replace("'", "&apos;");
  }

  private static String tag(String name, String value) {
    return "<" + name + ">" + xml(value) + "</" + name + ">";
  }

  /**
   * getElementsByTagName searches the whole subtree, so this returns the first matching descendant
   * at any depth, trimmed. A missing element and an empty one both give "".
   */
  private static String text(Element parent, String name) {
    NodeList list = parent.getElementsByTagName(name);
    return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
  }

  /**
   * The date range is added only when fromDate is non-empty, and toDate must then be an ISO date
   * too. Empty dates send just the company and the XML export format.
   */
  private String variables(String fromDate, String toDate) {
    return "<STATICVARIABLES>" + tag("SVCURRENTCOMPANY", company) +
      "<SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>" +
      (fromDate.isEmpty() ? "" : tag("SVFROMDATE", date(fromDate)) + tag("SVTODATE", date(toDate))) +
      "</STATICVARIABLES>";
  }

  /**
   * Turns ISO yyyy-MM-dd into the compact yyyyMMdd form used in the envelopes; malformed input
   * throws DateTimeParseException.
   */
  static String date(String iso) {
    return LocalDate.parse(iso).format(DateTimeFormatter.BASIC_ISO_DATE);
  }

  private Document send(String payload) throws Exception {
    // The pattern allows only letters, digits, dots and hyphens, so an IPv6 literal, a port suffix
    // or a path in the host is refused here.
    if (!host.matches("[a-zA-Z0-9.-]+") || host.isEmpty()) {
      throw new Exception("Enter the Tally PC IP address in Connection settings.");
    }
    int portNumber;
    try {
      portNumber = Integer.parseInt(port);
    } catch (NumberFormatException exception) {
      throw new Exception("Enter a valid Tally port.");
    }
    if (portNumber < 1 || portNumber > 65535) {
      throw new Exception("Tally port must be between 1 and 65535.");
    }

    URL url = new URL("http", host, portNumber, "/");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // Connect timeout is 12 seconds and read timeout 60 seconds, so a large report may still time
    // out while being read.
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(60000);
    // A redirect is not followed; its 3xx status then fails the HTTP_OK check below.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    connection.setDoOutput(true);
    try {
      byte[] body = payload.getBytes(StandardCharsets.UTF_8);
      // Fixed-length mode sends a Content-Length header and streams the body instead of buffering
      // it again.
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }

      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new Exception("Tally returned HTTP " + status);
      }
      var output = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        var chunk = new byte[8192];
        int count;
        while ((count = input.read(chunk)) != -1) {
          // The limit is checked before each write, so the buffer never grows past 16,777,216
          // bytes (16 MiB).
          if (output.size() + count > 16_777_216) {
            throw new Exception("Report too large. Choose a shorter date range.");
          }
          output.write(chunk, 0, count);
        }
      }
      // Drop character references to control characters, which are not allowed in XML 1.0
      String response = output.toString("UTF-8").replaceAll("&#(?:[0-8]|11|12|1[4-9]|2[0-9]|3[01]);", "");
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // With DOCTYPE declarations disallowed, a reply that contains one makes parse throw instead
      // of loading any DTD or entity.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);
      Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(response)));
      Element root = document.getDocumentElement();
      // These errors come back with HTTP 200, so they can only be found in the parsed body.
      String lineError = text(root, "LINEERROR");
      if (!lineError.isEmpty()) throw new Exception(lineError);
      // Only an explicit "0" fails; a reply with no STATUS element passes.
      if ("0".equals(text(root, "STATUS"))) {
        throw new Exception("Tally could not execute this request. Check the company and report name.");
      }
      return document;
    } finally { connection.disconnect(); }
  }

  /**
   * Defines an inline collection of the given type that fetches the listed fields. With a fromDate
   * it attaches the MCPeriod filter, a formula comparing $Date to the static from and to dates.
   * The comparison operators are pre-escaped because they sit inside XML text.
   */
  private Document collection(String type, String fields, String fromDate, String toDate) throws Exception {
    String filter = fromDate.isEmpty() ? "" : "<FILTER>MCPeriod</FILTER>";
    String system = fromDate.isEmpty() ? "" : "<SYSTEM TYPE=\"Formulae\" NAME=\"MCPeriod\">" +
      "$Date &gt;= ##SVFromDate AND $Date &lt;= ##SVToDate</SYSTEM>";
    return send("<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST>" +
      "<TYPE>Collection</TYPE><ID>MCCollection</ID></HEADER><BODY><DESC>" + variables(fromDate, toDate) +
      "<TDL><TDLMESSAGE><COLLECTION NAME=\"MCCollection\" ISMODIFY=\"No\"><TYPE>" + type +
      "</TYPE><FETCH>" + fields + "</FETCH>" + filter + "</COLLECTION>" + system +
      "</TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>");
  }

  /**
   * Reply elements are named after the upper-cased type, for example StockItem gives STOCKITEM.
   * The name comes from the NAME attribute, else a NAME child. Nameless entries are skipped, but
   * duplicates are kept.
   */
  private JSONArray names(String type) throws Exception {
    Document document = collection(type, "Name", "", "");
    NodeList matches = document.getElementsByTagName(type.toUpperCase(Locale.US));
    JSONArray values = new JSONArray();
    for (int index = 0; index < matches.getLength(); index++) {
      Element element = (Element) matches.item(index);
      String value = element.getAttribute("NAME");
      if (value.isEmpty()) value = text(element, "NAME");
      if (!value.isEmpty()) values.put(value);
    }
    return values;
  }

  private void requireCompany() throws Exception {
    if (company.trim().isEmpty()) throw new Exception("Select a Tally company first.");
  }

  JSONArray companies() throws Exception { return names("Company"); }

  /**
   * Only entries with both a non-empty name and a non-empty GUID are returned as name/guid
   * objects.
   */
  JSONArray companyIdentities() throws Exception {
    Document document = collection("Company", "Name,GUID", "", "");
    NodeList matches = document.getElementsByTagName("COMPANY");
    JSONArray values = new JSONArray();
    for (int index = 0; index < matches.getLength(); index++) {
      Element element = (Element) matches.item(index);
      String name = element.getAttribute("NAME");
      if (name.isEmpty()) name = text(element, "NAME");
      String guid = text(element, "GUID");
      if (!name.isEmpty() && !guid.isEmpty()) {
        values.put(new JSONObject().put("name", name).put("guid", guid));
      }
    }
    return values;
  }

  /**
   * Makes four requests one after another; the first failure aborts the call and discards the
   * lists already fetched.
   */
  JSONObject masters() throws Exception {
    requireCompany();
    return new JSONObject()
        .put("ledgers", names("Ledger"))
        .put("items", names("StockItem"))
        .put("godowns", names("Godown"))
        .put("units", names("Unit"));
  }

  /**
   * Cancelled and optional vouchers are left out. The other fields are passed through as Tally's
   * raw strings, so amounts keep the sign Tally gives them. fetched_at is epoch milliseconds.
   */
  JSONObject dashboard(String fromDate, String toDate) throws Exception {
    requireCompany();
    Document document = collection("Voucher",
        "Date,VoucherTypeName,VoucherNumber,PartyLedgerName,Amount,IsCancelled,IsOptional", fromDate, toDate);
    NodeList matches = document.getElementsByTagName("VOUCHER");
    JSONArray vouchers = new JSONArray();
    for (int index = 0; index < matches.getLength(); index++) {
      Element voucher = (Element) matches.item(index);
      if ("Yes".equalsIgnoreCase(text(voucher, "ISCANCELLED")) ||
          "Yes".equalsIgnoreCase(text(voucher, "ISOPTIONAL"))) continue;
      vouchers.put(new JSONObject()
          .put("date", text(voucher, "DATE"))
          .put("type", text(voucher, "VOUCHERTYPENAME"))
          .put("number", text(voucher, "VOUCHERNUMBER"))
          .put("party", text(voucher, "PARTYLEDGERNAME"))
          .put("amount", text(voucher, "AMOUNT")));
    }
    return new JSONObject().put("vouchers", vouchers).put("fetched_at", System.currentTimeMillis());
  }

  JSONObject report(String name, String fromDate, String toDate, String ledger) throws Exception {
    requireCompany();
    if (name.trim().isEmpty()) throw new Exception("Enter a Tally report name.");
    // Both dates must be ISO dates here, since an empty string fails to parse. Equal start and end
    // dates are accepted.
    if (LocalDate.parse(fromDate).isAfter(LocalDate.parse(toDate))) throw new Exception("Start date must precede end date.");
    // LEDGERNAME is spliced in by replacing the closing STATICVARIABLES tag. An empty ledger still
    // sends an empty LEDGERNAME element.
    Document document = send("<ENVELOPE><HEADER><VERSION>1</VERSION>" +
      "<TALLYREQUEST>Export</TALLYREQUEST><TYPE>Data</TYPE>" + tag("ID", name) +
      "</HEADER><BODY><DESC>" +
      variables(fromDate, toDate).replace("</STATICVARIABLES>", tag("LEDGERNAME", ledger) + "</STATICVARIABLES>") +
      "</DESC></BODY></ENVELOPE>");
    JSONArray rows = new JSONArray();
    flatten(document.getDocumentElement(), "", rows);
    return new JSONObject().put("name", name).put("rows", rows).put("fetched_at", System.currentTimeMillis());
  }

  /**
   * Leaf elements, meaning those with no element children, become rows, skipping empty text and
   * VERSION or STATUS leaves. Other tags add themselves to the slash-joined section path, except
   * the wrapper tags listed below. Example: ENVELOPE > A > B > NAME with text "Cash" yields label
   * NAME, section "A / B", value "Cash".
   */
  private void flatten(Element element, String section, JSONArray output) throws Exception {
    NodeList children = element.getChildNodes();
    boolean hasElements = false;
    for (int index = 0; index < children.getLength(); index++) {
      if (children.item(index) instanceof Element) hasElements = true;
    }
    String tag = element.getTagName();
    if (!hasElements) {
      String value = element.getTextContent().trim();
      if (!value.isEmpty() && !Arrays.asList("VERSION", "STATUS").contains(tag)) {
        output.put(new JSONObject().put("label", tag).put("section", section).put("value", value));
      }
      return;
    }
    String nextSection = Arrays.asList("ENVELOPE", "BODY", "DATA", "IMPORTRESULT", "HEADER").contains(tag)
        ? section : (section.isEmpty() ? tag : section + " / " + tag);
    for (int index = 0; index < children.getLength(); index++) {
      if (children.item(index) instanceof Element) flatten((Element) children.item(index), nextSection, output);
    }
  }

  /**
   * Rounds to two places, half up, so "10.005" gives 10.01. Non-numeric text throws
   * NumberFormatException.
   */
  private static BigDecimal money(String value) { return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP); }

  /**
   * A negative amount is marked ISDEEMEDPOSITIVE Yes; zero and positive amounts are marked No.
   * toPlainString keeps exponent notation out of the XML.
   */
  private static String entry(String ledger, BigDecimal signedAmount) {
    return "<ALLLEDGERENTRIES.LIST>" + tag("LEDGERNAME", ledger) +
      tag("ISDEEMEDPOSITIVE", signedAmount.signum() < 0 ? "Yes" : "No") +
      tag("AMOUNT", signedAmount.toPlainString()) + "</ALLLEDGERENTRIES.LIST>";
  }

  String voucherEnvelope(JSONObject voucher) throws Exception {
    requireCompany();
    if (!company.equals(voucher.getString("company"))) {
      throw new Exception("Company changed. Reconnect and review this voucher in the intended company.");
    }
    String type = voucher.getString("type");
    if (!Arrays.asList("Payment", "Receipt", "Sales", "Purchase", "Sales Order", "Delivery Note").contains(type)) throw new Exception("Unsupported voucher type.");
    String party = voucher.getString("party").trim();
    String ledger = voucher.optString("ledger").trim();
    // optString returns "" for a missing ledger, so that case also ends at this message. Party and
    // ledger are compared after trimming.
    if (party.isEmpty() || ledger.isEmpty() || party.equals(ledger)) throw new Exception("Choose two different existing ledgers.");
    String id = voucher.getString("id");
    // The ID is used as both REMOTEID and GUID and must be 8 to 80 letters, digits or hyphens.
    if (!id.matches("[a-zA-Z0-9-]{8,80}")) throw new Exception("Invalid voucher ID.");
    boolean isSales = type.equals("Sales"); boolean isPurchase = type.equals("Purchase");
    boolean isReceipt = type.equals("Receipt"); boolean isDeliveryNote = type.equals("Delivery Note");
    boolean isSalesOrder = type.equals("Sales Order");

    JSONArray items = voucher.optJSONArray("items");
    boolean inventory = items != null && items.length() > 0;
    if (inventory && (type.equals("Payment") || isReceipt)) throw new Exception("Payment and receipt vouchers cannot contain stock items.");
    if ((isDeliveryNote || isSalesOrder) && !inventory) throw new Exception("Add at least one stock item.");
    BigDecimal total = BigDecimal.ZERO;
    StringBuilder inventoryXml = new StringBuilder();
    if (inventory) {
      for (int index = 0; index < items.length(); index++) {
        JSONObject item = items.getJSONObject(index);
        String stockName = item.getString("name").trim();
        String unit = item.getString("unit").trim();
        String godown = item.getString("godown").trim();
        // Quantity keeps its full precision, while rate is rounded to two places.
        BigDecimal quantity = new BigDecimal(item.getString("qty"));
        BigDecimal rate = money(item.getString("rate"));
        if (stockName.isEmpty() || unit.isEmpty() || godown.isEmpty() || quantity.signum() <= 0 ||
            rate.signum() < 0) {
          throw new Exception("Each item needs a stock name, unit, godown, positive quantity and nonnegative rate.");
        }
        // Example: qty 2.5 at rate 40.00 gives 100.000, stored as 100.00 and added to total.
        BigDecimal lineAmount = quantity.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        total = total.add(lineAmount);
        // Purchase lines are negative and deemed positive; all other types use a positive line
        // amount.
        BigDecimal signedAmount = isPurchase ? lineAmount.negate() : lineAmount;
        // stripTrailingZeros then toPlainString turns 2.50 into "2.5" and 10 into "10", not
        // "1E+1".
        String actualQty = quantity.stripTrailingZeros().toPlainString() + " " + unit;
        // A blank reference falls back to the voucher ID. It fills ORDERNO for Sales Order and
        // TRACKINGNUMBER for Delivery Note.
        String reference = voucher.optString("reference").trim();
        if (reference.isEmpty()) reference = id;
        inventoryXml.append("<ALLINVENTORYENTRIES.LIST>").append(tag("STOCKITEMNAME", stockName))
            .append(tag("ISDEEMEDPOSITIVE", isPurchase ? "Yes" : "No"))
            .append(tag("RATE", rate.toPlainString() + "/" + unit))
            .append(tag("AMOUNT", signedAmount.toPlainString())).append(tag("ACTUALQTY", actualQty)).append(tag("BILLEDQTY", actualQty))
            .append("<BATCHALLOCATIONS.LIST>").append(tag("GODOWNNAME", godown))
            .append(tag("BATCHNAME", "Primary Batch"))
            .append(tag("DESTINATIONGODOWNNAME", godown))
            .append(tag("ORDERNO", isSalesOrder ? reference : "Not Applicable"))
            .append(tag("TRACKINGNUMBER", isDeliveryNote ? reference : "Not Applicable"))
            .append(tag("AMOUNT", signedAmount.toPlainString()))
            .append(tag("ACTUALQTY", actualQty)).append(tag("BILLEDQTY", actualQty))
            .append(isSalesOrder ? tag("ORDERDUEDATE", date(voucher.getString("date"))) : "")
            .append("</BATCHALLOCATIONS.LIST>");
        // Delivery notes carry stock only. Other types allocate each line to the chosen ledger
        // here, which is why no separate ledger entry is added later.
        if (!isDeliveryNote) {
          inventoryXml.append("<ACCOUNTINGALLOCATIONS.LIST>").append(tag("LEDGERNAME", ledger))
              .append(tag("ISDEEMEDPOSITIVE", isPurchase ? "Yes" : "No"))
              .append(tag("AMOUNT", signedAmount.toPlainString())).append("</ACCOUNTINGALLOCATIONS.LIST>");
        }
        inventoryXml.append("</ALLINVENTORYENTRIES.LIST>");
      }
    } else total = money(voucher.getString("amount"));
    // Checked before taxes are added, so a zero base cannot be rescued by a tax line.
    if (total.signum() <= 0) throw new Exception("Voucher total must be greater than zero.");

    JSONArray taxes = voucher.optJSONArray("taxes");
    StringBuilder taxXml = new StringBuilder();
    // An empty taxes array is allowed for any type; only a non-empty one is limited to sales and
    // purchase.
    if (taxes != null && taxes.length() > 0 && !isSales && !isPurchase) {
      throw new Exception("Tax entries are only supported for sales and purchase.");
    }
    if (taxes != null) for (int index = 0; index < taxes.length(); index++) {
      JSONObject tax = taxes.getJSONObject(index);
      String taxLedger = tax.getString("ledger").trim();
      BigDecimal amount = money(tax.getString("amount"));
      if (taxLedger.isEmpty() || amount.signum() <= 0) throw new Exception("Tax lines need a ledger and positive amount.");
      total = total.add(amount);
      taxXml.append(entry(taxLedger, isPurchase ? amount.negate() : amount));
    }
    // After this the party amount is positive for Purchase and Receipt and negative for Payment,
    // Sales and Sales Order.
    if (!isPurchase && !isReceipt) total = total.negate();

    BigDecimal tax = taxTotal(taxes);
    String accounting;
    if (isDeliveryNote) accounting = "";
    else {
      // Keeps the entries summing to zero. Sales with amount 100 and tax 18: party −118, ledger
      // 118 − 18 = 100, tax +18. Purchase: party 118, ledger −118 + 18 = −100, tax −18.
      BigDecimal ledgerAmount = total.negate().subtract(isPurchase ? tax.negate() : tax);
      accounting = entry(party, total) + (inventory ? "" : entry(ledger, ledgerAmount)) + taxXml;
    }
    // The view depends on whether items exist, and a Sales Order is sent as optional. REFERENCE is
    // written as given, untrimmed and without the ID fallback.
    String voucherXml = "<TALLYMESSAGE xmlns:UDF=\"TallyUDF\"><VOUCHER REMOTEID=\"" + xml(id) +
      "\" VCHTYPE=\"" + xml(type) + "\" ACTION=\"Create\" OBJVIEW=\"" + (inventory ? "Invoice Voucher View" : "Accounting Voucher View") + "\">" +
      tag("DATE", date(voucher.getString("date"))) + tag("VOUCHERTYPENAME", type) + tag("GUID", id) +
      tag("PERSISTEDVIEW", inventory ? "Invoice Voucher View" : "Accounting Voucher View") +
      tag("ISINVOICE", inventory ? "Yes" : "No") + tag("ISOPTIONAL", isSalesOrder ? "Yes" : "No") + tag("PARTYLEDGERNAME", party) +
      tag("REFERENCE", voucher.optString("reference")) + tag("NARRATION", voucher.optString("narration")) +
      inventoryXml + accounting + "</VOUCHER></TALLYMESSAGE>";
    // Imports go through the Vouchers report with only the company variable set.
    return "<ENVELOPE><HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER><BODY><IMPORTDATA>" +
      "<REQUESTDESC><REPORTNAME>Vouchers</REPORTNAME>" + variables("", "") + "</REQUESTDESC>" +
      "<REQUESTDATA>" + voucherXml + "</REQUESTDATA></IMPORTDATA></BODY></ENVELOPE>";
  }

  /**
   * Building the envelope first means validation errors are raised before any network call.
   */
  JSONObject postVoucher(JSONObject voucher) throws Exception {
    String payload = voucherEnvelope(voucher);
    Document document;
    try { document = send(payload); }
    catch (IOException exception) {
      throw new Exception("Delivery unconfirmed. Check the voucher in Tally before retrying. " + exception.getMessage());
    }
    Element root = document.getDocumentElement();
    String created = text(root, "CREATED");
    String errors = text(root, "ERRORS");
    String ignored = text(root, "IGNORED");
    // Success needs CREATED exactly "1" and ERRORS and IGNORED each absent or "0".
    if (!"1".equals(created) ||
        !(errors.isEmpty() || "0".equals(errors)) || !(ignored.isEmpty() || "0".equals(ignored))) {
      throw new Exception("Tally did not confirm one created voucher. Check Tally before retrying. Created: " +
        created + "; errors: " + errors);
    }
    // voucherId is Tally's LASTVCHID, or "" when the reply lacks it.
    return new JSONObject().put("created", 1).put("id", voucher.getString("id")).put("voucherId", text(root, "LASTVCHID"));
  }

  /**
   * Repeats the per-line rounding used when the tax entries are built, so the two sums agree. A
   * null array gives zero.
   */
  private static BigDecimal taxTotal(JSONArray taxes) throws Exception {
    BigDecimal total = BigDecimal.ZERO;
    if (taxes != null) for (int index = 0; index < taxes.length(); index++) {
      total = total.add(money(taxes.getJSONObject(index).getString("amount")));
    }
    return total;
  }
}
