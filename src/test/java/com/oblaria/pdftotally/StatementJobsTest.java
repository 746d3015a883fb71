/*
 * Drives MainActivity through AppScreen with real files: a one-page PDF is written with PDFBox
 * into a temporary folder and handed to the app as the document picker's answer. The output text
 * is then compared for the parsed rows, the export count and the XML written to the chosen file.
 * Export depends on an earlier successful read and on the company being saved through "Save
 * connection", because the export takes the company from preferences. The last test covers
 * exporting with no rows, a PDF without rows and a file that is not a PDF.
 */
package com.oblaria.pdftotally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The statement jobs: a statement PDF read from the picker, and its rows exported as Tally XML. */
@RunWith(RobolectricTestRunner.class)
public class StatementJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every given line becomes one text line on the page, starting at (40, 740) and moving down by
     * the 14-point leading after each showText. PDFBoxResourceLoader is initialised first because
     * the standard Helvetica font needs its resources.
     */
    private File pdf(String name, String... lines) throws Exception {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File file = folder.newFile(name);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                stream.beginText();
                stream.setFont(PDType1Font.HELVETICA, 10);
                stream.setLeading(14);
                stream.newLineAtOffset(40, 740);
                for (String line : lines) {
                    stream.showText(line);
                    stream.newLine();
                }
                stream.endText();
            }
            document.save(file);
        }
        return file;
    }

    private String readStatement(AppScreen screen) throws Exception {
        screen.view("Open statement PDF").performClick();
        // Clicking only starts the picker intent; choose then answers it with this file and waits
        // until the "Reading ..." text is gone.
        return screen.choose(pdf("statement.pdf", "Oblaria Bank Statement of Account", "Date Narration Amount Balance",
                "Opening Balance 10,000.00", "01/03/2024 UPI 412345678901 Acme Retail 2,500.00 7500.00",
                "05-03-2024 NEFT-N123456789 Globex refund 1,200.00 8,700.00", "09 Mar 2024 ATM CASH WITHDRAWAL 500.00 DR 8,200.00",
                "Closing Balance 8,200.00"));
    }

    @Test
    public void statementRowsAreShown() throws Exception {
        // The first row is Dr because the balance falls from the 10,000.00 opening to 7500.00, and
        // the second is Cr because it rises to 8,700.00. Amount labels lose their thousands
        // separators, and the ATM row has no reference, which leaves four spaces before its
        // amount.
        assertEquals("3 rows in statement.pdf\n"
                + "\n01/03/2024  UPI 412345678901 Acme Retail  412345678901  Dr 2500.00"
                + "\n05/03/2024  NEFT-N123456789 Globex refund  N123456789  Cr 1200.00"
                + "\n09/03/2024  ATM CASH WITHDRAWAL    Dr 500.00", readStatement(new AppScreen()));
    }

    @Test
    public void rowsAreExportedToTheChosenFile() throws Exception {
        // The company is saved before reading because the export reads it from preferences, not
        // from the field.
        AppScreen screen = new AppScreen().enter("Company", "Oblaria Traders");
        screen.view("Save connection").performClick();
        readStatement(screen);
        screen.enter("Party ledger", "Suspense").enter("Bank ledger", "HDFC Bank").enter("Cash ledger (optional)", "Cash");
        screen.view("Export Tally XML").performClick();
        File xml = folder.newFile("tally.xml");
        // The count 3 is the number of TALLYMESSAGE elements found in the XML. The name comes from
        // the file URI's last path segment, since no display name is given for a plain file.
        assertEquals("Wrote 3 vouchers to tally.xml.", screen.choose(xml));
        String written = Files.readString(xml.toPath());
        assertTrue(written.contains("<SVCURRENTCOMPANY>Oblaria Traders</SVCURRENTCOMPANY>"));
        // The credit row is expected as a Contra voucher with the party ledger deemed positive at
        // -1200.00 and the bank ledger at +1200.00.
        assertTrue(written.contains("<DATE>20240305</DATE><VOUCHERTYPENAME>Contra</VOUCHERTYPENAME><REFERENCE>N123456789</REFERENCE>"
                + "<NARRATION>NEFT-N123456789 Globex refund</NARRATION><PARTYLEDGERNAME>Suspense</PARTYLEDGERNAME>"
                + "<ALLLEDGERENTRIES.LIST><LEDGERNAME>Suspense</LEDGERNAME><ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE>"
                + "<AMOUNT>-1200.00</AMOUNT></ALLLEDGERENTRIES.LIST><ALLLEDGERENTRIES.LIST><LEDGERNAME>HDFC Bank</LEDGERNAME>"
                + "<ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE><AMOUNT>1200.00</AMOUNT></ALLLEDGERENTRIES.LIST>"));
    }

    @Test
    public void statementWithoutRowsSaysSo() throws Exception {
        AppScreen screen = new AppScreen();
        // With nothing read yet, export is refused at once and no file creator is started, so
        // click returns without waiting.
        assertEquals("Read a statement with rows before exporting.", screen.click("Export Tally XML"));
        screen.view("Open statement PDF").performClick();
        assertEquals("No statement rows found in empty.pdf.", screen.choose(pdf("empty.pdf", "Statement for March")));
        screen.view("Open statement PDF").performClick();
        File broken = folder.newFile("broken.pdf");
        Files.writeString(broken.toPath(), "not a pdf");
        // Only the prefix is checked because the rest is the PDF library's exception message.
        assertTrue(screen.choose(broken).startsWith("Could not read broken.pdf: "));
    }
}
