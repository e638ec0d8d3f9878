/*
 * Security handler for the "Standard" filter that fills in an encryption dictionary. It derives
 * the revision from the inherited keyLength and maps the revision to a version. It then sets the
 * Filter, revision, version and length entries on the document's dictionary, or on a new one when
 * the document has none.
 */
package app.security;

import java.io.IOException;

import app.core.PdfDocument;
import app.pdf.PdfName;

public final class StandardSecurityHandler extends SecurityHandler {

    /**
     * getClass() serves as a null check on filterKey; the key length starts at 40 bits.
     */
    public StandardSecurityHandler(StandardFilterKey filterKey) {
        this.filterKey = filterKey;

        filterKey.getClass();

        keyLength = (short) 40;
    }
    
    public StandardSecurityHandler() {
    }

    @Override
    public final void writeEncryption(PdfDocument pdf) throws IOException {
        EncryptionDict enc = pdf.getEncryption();
        if (enc == null) {
            enc = new EncryptionDict();
        }

        // Revision derived from the key length
        short keyBits = keyLength;
        // Worked values: 256 bits gives revision 5, and any other length except 40 gives revision
        // 2, including 128.
        int rr;
        if (keyBits == 40) {
            rr = 1;
        } else {
            if (keyBits == 128) {
                filterKey.getClass();
            }
            if (keyLength == 256) {
                rr = 5;
            } else {
                rr = 2;
            }
        }

        StandardFilterKey key = (StandardFilterKey) filterKey;
        key.getClass();
        
        int v;
        if (rr < 2) {
            throw null;
        }

        // Revision to version: 5 gives 6, 4 gives 4, and 2 or 3 give 3. For example, a 128-bit key
        // writes revision 2, version 3 and length 128.
        if (rr == 5) {
            v = 6;
        } else if (rr == 4) {
            v = 4;
        } else if (rr == 2 || rr == 3) {
            v = 3;
        } else {
            throw null;
        }

        enc.dictionary.setItem(PdfName.FILTER, PdfName.of("Standard"));
        enc.dictionary.setInt(PdfName.REVISION, rr);

        // Crypt filter entries only apply to revisions 4 and 5
        if (rr != 4 && rr != 5) {
            enc.dictionary.setItem(PdfName.CRYPT_FILTERS, null);
            enc.dictionary.setItem(PdfName.STREAM_FILTER, null);
            enc.dictionary.setItem(PdfName.STRING_FILTER, null);
        }

        enc.dictionary.setInt(PdfName.VERSION, v);

        short keyLenBits = keyLength;
        enc.dictionary.setInt(PdfName.LENGTH, keyLenBits);

        key.getClass();
        
        throw null;
    }
}
