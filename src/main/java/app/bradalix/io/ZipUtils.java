/*
 * Zip helpers: zipFiles packs named files into one archive, unzipStream unpacks a whole stream
 * under a folder, extractEntry copies the current entry to a file, and extractInfoXml pulls out
 * only the info.xml entry. All copying goes through 1 KB buffers and checks for interruption after
 * each chunk, so a cancelled thread stops mid-file with InterruptedException.
 */
package app.bradalix.io;

import com.renreria.bamboopapertab.bradalix.BradaLixService;
import app.device.CancellationUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    /**
     * Each map key becomes an entry name and its file the entry's content. Entries are written in
     * HashMap iteration order, not insertion order. A given listener must be a BradaLixService;
     * its progress becomes the percentage of files written, so 2 of 5 files gives 40.
     */
    public static void zipFiles(File compressedFileUri, HashMap<String, File> files, ProgressListener listener) throws IOException, InterruptedException {
        FileInputStream input = null;
        ZipOutputStream output = null;
        try {

            FileOutputStream outputStream = new FileOutputStream(compressedFileUri);
            output = new ZipOutputStream(new BufferedOutputStream(outputStream));

            byte[] bfr = new byte[1024];
            float progressCount = 0.0F;
            float pageCount = files.size();
            for (Map.Entry<String, File> entry : files.entrySet()) {
                try {

                    input = new FileInputStream(entry.getValue());
                    BufferedInputStream bufferedInput = new BufferedInputStream(input, 1024);

                    ZipEntry zipEntry = new ZipEntry(entry.getKey());
                    long fileSize = entry.getValue().length();
                    zipEntry.setSize(fileSize);

                    output.putNextEntry(zipEntry);
                    while (true) {
                        int length = bufferedInput.read(bfr, 0, 1024);
                        if (length == -1) {
                            break;
                        }

                        output.write(bfr, 0, length);
                        CancellationUtils.checkInterrupted();
                    }

                    output.closeEntry();
                }
                finally {
                    try {
                        input.close();
                    }
                    catch (Exception ex) {
                    }
                }

                if (listener != null) {
                    progressCount += 1.0F;
                    BradaLixService service = (BradaLixService) listener;
                    service.progress = (int) (progressCount / pageCount * 100.0F);
                    service.broadcastProgress();
                }
            }

            output.close();
        }
        finally {
            try {
                output.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Unpacks every entry under root, creating root first if needed. Both the ZipInputStream and
     * the caller's stream are closed on every exit, and errors while closing are ignored, so the
     * caller must not use the stream afterwards.
     */
    public static void unzipStream(File root, InputStream stream) throws IOException, InterruptedException {
        if (!root.isDirectory()) {
            root.mkdirs();
        }

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(stream);
            for (ZipEntry ze = null; (ze = zis.getNextEntry()) != null; zis.closeEntry()) {

                // The check compares canonical paths, so "../x" is skipped while "a/b.txt" lands
                // at root/a/b.txt. An entry that resolves to root itself is also skipped, because
                // the separator is required after root.
                File file = new File(root, ze.getName());
                // entries that would land outside the target folder are skipped
                if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    file.mkdirs();
                }
                else {
                    extractEntry(zis, file);
                }
            }
        }
        finally {
            if (zis != null) {
                try {
                    zis.close();
                }
                catch (IOException e) {
                }
            }

            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copies only the current entry, because ZipInputStream.read stops at that entry's end. Parent
     * folders are created first, and FileOutputStream replaces any existing file at that path.
     */
    public static void extractEntry(ZipInputStream zis, File file) throws IOException, InterruptedException {
        file.getParentFile().mkdirs();

        byte[] bfr = new byte[1024];
        FileOutputStream fos = new FileOutputStream(file);
        try {
            for (int bytesRead; (0 < (bytesRead = zis.read(bfr))); ) {
                fos.write(bfr, 0, bytesRead);
                CancellationUtils.checkInterrupted();
            }
        }
        finally {
            try {
                fos.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Scans entries for one named exactly info.xml, case-sensitively and only at the archive's top
     * level, and writes it to file. Returns false when no such entry exists or the data is not a
     * valid zip. Other IOExceptions and interruption propagate. Closing the ZipInputStream also
     * closes inputStream.
     */
    public static boolean extractInfoXml(InputStream inputStream, File file) throws IOException, InterruptedException {
        boolean success = false;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(inputStream);
            ZipEntry ze;
            for (ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
                if (ze.getName().equals("info.xml")) {
                    break;
                }

                zis.closeEntry();
            }

            if (ze != null) {
                extractEntry(zis, file);
                success = true;
            }
        }
        catch (ZipException ignored) {
        }
        finally {
            try {
                zis.close();
            }
            catch (Exception ignored) {
            }
        }

        return success;
    }
}
