/*
 * Shares the product image the pager currently shows, with the product name and link as text.
 * share reads the current page's image URL, sets busy, and downloads the file on a background
 * daemon thread into a shared_images folder under the cache dir. The result is posted back to the
 * main looper, which clears busy and drops the result if the activity is gone. Otherwise it starts
 * a send chooser with a FileProvider URI and read permission granted. The busy flag makes a second
 * tap ignored while a download runs.
 */
package ir.torravel.prestashop.Classes;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.productlist.ImagePagerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shares the image the product pager shows, with the product name and link as text. The image is
 * downloaded into the app's cache dir and handed out through the app's FileProvider.
 */
public class ProductImageShare {

    /**
     * handlePermissionResult reacts only to this request code.
     */
    public static final int PERMISSION_REQUEST_CODE = 128;
    private static final String AUTHORITY = "ir.torravel.provider";
    /**
     * Threads are made as needed and marked daemon, so an unfinished download never keeps the
     * process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ProductImageShare");
        thread.setDaemon(true);
        return thread;
    });

    private final Activity activity;
    private final ViewPager viewPager;
    private final ImagePagerAdapter adapter;
    private final String productName;
    private final String productLink;
    /**
     * Set in share and cleared in the main-looper callback. If the activity is gone, it is still
     * cleared before the early return.
     */
    private boolean busy = false;

    public ProductImageShare(Activity activity, ViewPager viewPager, ImagePagerAdapter adapter, String productName, String productLink) {
        this.activity = activity;
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.productName = productName;
        this.productLink = productLink;
    }

    public void share() {
        if (busy) return;
        String url = null;
        // No adapter, no pager or no pages leaves url null, which reports failure.
        if (adapter != null && viewPager != null && adapter.getCount() > 0)
            url = adapter.getImageUrl(viewPager.getCurrentItem());
        if (ToolsCore.isNullOrEmpty(url)) {
            ToolsCore.operationFailed();
            return;
        }
        busy = true;
        final String imageUrl = ImageLoader.applyUrlScheme(url);
        final File dir = new File(activity.getCacheDir(), "shared_images");
        executor.execute(() -> {
            File file = download(imageUrl, dir);
            new Handler(Looper.getMainLooper()).post(() -> {
                busy = false;
                // A finished or destroyed activity gets no chooser and no error.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (file == null) ToolsCore.operationFailed();
                else startShare(file);
            });
        });
    }

    /**
     * For request code 128: shares again once the storage permission is granted.
     */
    public void handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) return;
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            share();
        else
            ToolsCore.displayInfo(Tr.trans("Permission was not granted."));
    }

    private void startShare(File file) {
        Uri uri;
        try {
            // Throws IllegalArgumentException when the file is outside the provider's configured
            // paths; that is reported as a failure.
            uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            ToolsCore.operationFailed();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type follows the extension chosen in download.
        intent.setType(file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The URI is also given as clip data so the read grant covers receivers that read the
        // clip.
        intent.setClipData(ClipData.newRawUri("", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        StringBuilder text = new StringBuilder();
        if (!ToolsCore.isNullOrEmpty(productName)) {
            text.append(productName);
            intent.putExtra(Intent.EXTRA_SUBJECT, productName);
        }
        if (!ToolsCore.isNullOrEmpty(productLink)) {
            // Name and link go on separate lines, e.g. "Name\nLink". With neither, no text extra
            // is added.
            if (text.length() > 0) text.append("\n");
            text.append(productLink);
        }
        if (text.length() > 0) intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(intent, Tr.trans("Share using..."));
        // The chooser carries the grant too, so the picked target can read the file.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(chooser);
    }

    /**
     * Returns the saved file, or null on any failure.
     */
    private static File download(String imageUrl, File dir) {
        HttpURLConnection connection = null;
        try {
            // Fails when the folder is missing and cannot be created.
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Connecting and each read give up after 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            String type = connection.getContentType();
            // PNG when the content type mentions png or the URL contains ".png", otherwise JPEG.
            boolean png = (type != null && type.contains("png")) || imageUrl.toLowerCase().contains(".png");
            // A fixed name, so each share overwrites the previous download of that type.
            File file = new File(dir, "product_image" + (png ? ".png" : ".jpg"));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            }
            // An empty download counts as a failure.
            return file.length() > 0 ? file : null;
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnected on every path, including early returns and exceptions.
            if (connection != null) connection.disconnect();
        }
    }
}
