/*
 * Opens a PDF through the content resolver and returns its text using PdfBox-Android. The resource
 * loader is initialised before loading, both the stream and the document are closed on exit, and
 * any failure is passed to the caller.
 */
package com.oblaria.pdftotally;

import android.content.Context;
import android.net.Uri;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.InputStream;

final class PdfTextExtractor {
    private PdfTextExtractor() {}

    static String extract(Context context, Uri pdfUri) throws Exception {
        PDFBoxResourceLoader.init(context.getApplicationContext());
        try (InputStream input = context.getContentResolver().openInputStream(pdfUri);
             PDDocument document = PDDocument.load(input)) {
            return new PDFTextStripper().getText(document);
        }
    }
}
