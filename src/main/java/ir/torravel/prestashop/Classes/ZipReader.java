package ir.torravel.prestashop.Classes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipInputStream;

class ZipReader {
    /**
     * Returns the first entry's bytes decoded with the platform default charset, or null if any
     * exception is thrown.
     */
    static String unzipFirstEntry(byte[] input) {
        try {
            // Convert the byte array to a ZipInputStream
            ByteArrayInputStream bais = new ByteArrayInputStream(input);
            ZipInputStream zis = new ZipInputStream(bais);

            // Move to the first entry
            zis.getNextEntry();

            // Read the contents of the entry
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at the end of the current entry, so later entries are never read.
            while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, len);
            }

            // Close the ZipInputStream
            zis.close();

            // Return the contents of the entry as a String
            return new String(out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }
}
