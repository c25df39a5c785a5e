/*
 * Extracts an epub archive into the activity's unzip folder on a background thread, then loads the
 * book's metadata. The metadata is built from the archive with epublib and cached as meta.json in
 * that folder, or read back from that cache with Gson. The result, or null on any failure, goes to
 * the activity's initBook on the UI thread.
 */
package com.ralsarix.litpubsharedcode;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sf.jazzlib.ZipFile;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

public class UnzipBook extends AsyncTask<String, Integer, BookMetaData> {

    private MainActivity context;

    public UnzipBook(MainActivity context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(BookMetaData result) {
        super.onPostExecute(result);
        context.initBook(result);
    }

    /**
     * Canonical paths resolve ".." and links, so an entry such as "../x" that lands outside
     * baseDir fails both tests; the separator suffix keeps a sibling folder such as "book2" from
     * matching the base "book".
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Entry names are joined to zipname by plain string concatenation, so zipname needs a trailing
     * separator for the files to land inside the folder.
     */
    private boolean unpackZip(String path, String zipname) {
        InputStream is;
        ZipInputStream zis;
        try {
            String filename;
            is = new FileInputStream(path);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            File baseDir = new File(zipname);
            baseDir.mkdirs();
            while ((ze = zis.getNextEntry()) != null) {
                try{
                    filename = ze.getName();
                    // An entry that resolves outside the target folder is skipped, not written,
                    // and the rest of the archive still unpacks.
                    if (!isInsideDirectory(baseDir, new File(zipname + filename))) {
                        zis.closeEntry();
                        continue;
                    }
                    if (ze.isDirectory()) {
                        File fmd = new File(zipname + filename);
                        fmd.mkdirs();
                        continue;
                    }

                    // Parent folders are made first because an archive may list a file before its
                    // folder entry, or without one.
                    new File(zipname + filename).getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(zipname + filename);

                    // Reads in 1 KB chunks until read returns -1, which marks the end of the
                    // current entry rather than of the whole archive.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }

                    fout.close();
                    zis.closeEntry();

                }
                catch(Exception ex){
                    ex.printStackTrace();
                    // An entry that could not be written whole fails the unpack.
                    zis.close();
                    return false;
                }
            }

            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected BookMetaData doInBackground(String... sUrl) {
        BookMetaData data = null;
        try {
            File unzipLoc = new File(context.unzipLocation);
            // Extraction is skipped when the folder already exists; a failed unpack removes the
            // folder, so the next open extracts again.
            if (!unzipLoc.exists()) {
                if (!unpackZip(sUrl[0], context.unzipLocation)) {
                    context.DeleteRecursive(unzipLoc);
                    return null;
                }
            }

            File cachedMeta = new File(context.unzipLocation, "meta.json");
            // The archive is parsed only once for each unzip folder; later opens reuse meta.json.
            if (!cachedMeta.exists()) {
                EpubReader epubReader = new EpubReader();
                Book book = epubReader.readEpubLazy(new ZipFile(sUrl[0]), "UTF-8");
                data = new BookMetaData();
                data.init(book);
                cachedMeta.createNewFile();
                FileUtils.writeToFile(cachedMeta.getAbsolutePath(), new Gson().toJson(data));
            }

            // data is still null here only when meta.json already existed, so the cached JSON is
            // read back.
            if (data == null) {
                String json = FileUtils.ReadFromFile(cachedMeta.getAbsolutePath());
                data = new Gson().fromJson(json, BookMetaData.class);
            }
        } catch (Exception e) {
            // Any failure, such as a parse or file error, yields null, and onPostExecute passes
            // that null to initBook.
            data = null;
        }


        return data;

    }
}
