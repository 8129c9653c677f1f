/*
 * Resolves session file names either to APK assets or to files under a directory in the app's
 * external files dir, then opens them as streams, bitmaps, fonts, UTF-8 text, file descriptors or
 * URIs. The storage type set at construction picks the branch in each loader, and directoryName is
 * put before every name in both cases. A missing or unreadable file comes back as null rather than
 * an exception; a malformed color string is the exception, because getColorDrawable lets
 * Color.parseColor throw. The state list, layer and audio player builders are created here, so
 * they look up files the same way.
 */
package fr.solrivo.smartguide.utils.assets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer;
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Accès aux fichiers d'une session : les assets de l'APK (storageType 1) ou un paquet
 * décompressé sous getExternalFilesDir(null)/directoryName/ (storageType 2).
 * Toutes les méthodes renvoient null quand le fichier n'existe pas.
 */
public class SMAAssetManager {

    /**
     * Any other storageType value, such as 1, makes every loader read from the APK assets instead.
     */
    public static final int STORAGE_EXTERNAL = 2;

    /**
     * Start of asset URIs: getPath builds on it, and SMAAudioPlayer strips it, together with
     * getExtensionDirectory(), to get back a plain session file name.
     */
    private static final String ASSETS_SUFFIX = "file:///android_asset/";

    private final Context context;
    private final String directoryName;
    private final int storageType;

    public SMAAssetManager(Context context, String directoryName, int storageType) {
        this.context = context;
        // A null directory becomes "", so getExtensionDirectory adds no prefix and assets are read
        // from the asset root.
        this.directoryName = directoryName != null ? directoryName : "";
        this.storageType = storageType;
    }

    /**
     * Flux du fichier, ou null s'il n'existe pas.
     */
    public InputStream getInputStream(String name) {
        if (name == null || name.isEmpty())
            return null;
        try {
            if (storageType == STORAGE_EXTERNAL) {
                // Example: directoryName "visit" and name "a.mp3" resolve to
                // getExternalFilesDir(null)/visit/a.mp3; a missing path or a directory gives null.
                File file = getExternalFile(name);
                return file.isFile() ? new FileInputStream(file) : null;
            }
            return context.getAssets().open(getExtensionDirectory() + name);
        } catch (IOException e) {
            // fichier absent
            return null;
        }
    }

    public SMADrawable getDrawable(String name) {
        InputStream inputStream = getInputStream(name);
        if (inputStream == null)
            return null;
        // decodeStream returns null for data that is not an image, which becomes a null result;
        // the stream is closed before the bitmap is wrapped.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        close(inputStream);
        return bitmap != null ? new SMADrawable(context.getResources(), bitmap) : null;
    }

    /**
     * @param color couleur "#rrggbb" ou "#aarrggbb"
     */
    public Drawable getColorDrawable(String color) {
        if (color == null)
            return null;
        return new ColorDrawable(Color.parseColor(color));
    }

    public SMAStateListDrawable getStateListDrawable() {
        return new SMAStateListDrawable(this);
    }

    public SMAStateListColor getStateListColor() {
        return new SMAStateListColor();
    }

    public SMALayerDrawable getLayerDrawable() {
        return new SMALayerDrawable();
    }

    /**
     * Police chargée depuis un fichier (ttf/otf), ou null.
     */
    public Typeface getTypeFace(String name) {
        if (name == null || name.isEmpty())
            return null;
        try {
            if (storageType == STORAGE_EXTERNAL) {
                File file = getExternalFile(name);
                return file.isFile() ? Typeface.createFromFile(file) : null;
            }
            // A missing asset is turned into null here; any RuntimeException thrown while building
            // the font is also caught below and gives null.
            if (!exists(name))
                return null;
            return Typeface.createFromAsset(context.getAssets(), getExtensionDirectory() + name);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Contenu texte (UTF-8) du fichier, ou null.
     */
    public String getString(String name) {
        InputStream inputStream = getInputStream(name);
        if (inputStream == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
                out.write(buffer, 0, read);
            // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two 8192-byte reads is still decoded correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(inputStream);
        }
    }

    public AssetFileDescriptor getAssetFileDescriptor(String name) {
        if (name == null || name.isEmpty())
            return null;
        try {
            if (storageType == STORAGE_EXTERNAL) {
                File file = getExternalFile(name);
                if (!file.isFile())
                    return null;
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                // Offset 0 and the full file length describe the whole file, the same shape that
                // openFd gives for an asset; closing this descriptor also closes pfd.
                return new AssetFileDescriptor(pfd, 0, file.length());
            }
            return context.getAssets().openFd(getExtensionDirectory() + name);
        } catch (IOException e) {
            // fichier absent (ou compressé dans l'APK)
            return null;
        }
    }

    public SMAAudioPlayer getAudioPlayer(String file, Context context, SMAAudioPlayerListener listener) {
        return new SMAAudioPlayer(this, file, listener);
    }

    /**
     * URI absolue d'un fichier, utilisable par une WebView ou un lecteur.
     */
    public String getPath(String name) {
        if (name == null)
            name = "";
        if (storageType == STORAGE_EXTERNAL)
            return "file://" + getExternalFile(name).getAbsolutePath() + (name.isEmpty() ? "/" : "");
        return ASSETS_SUFFIX + getExtensionDirectory() + name;
    }

    public String getAssetsSuffix() {
        return ASSETS_SUFFIX;
    }

    public String getExternalPrivateStorageSuffix() {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; the prefix is then
        // "".
        return dir != null ? dir.getAbsolutePath() + "/" : "";
    }

    public String getExternalPublicStorageSuffix() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    public String getExtensionDirectory() {
        // Example: "visit" gives "visit/", so names join without a separator; "" gives no prefix.
        return directoryName.isEmpty() ? "" : directoryName + "/";
    }

    private File getExternalFile(String name) {
        return new File(new File(context.getExternalFilesDir(null), directoryName), name);
    }

    /**
     * Le fichier existe ; son flux, ouvert pour le savoir, est refermé.
     */
    public boolean exists(String name) {
        // Costs a full open on each call; Utils.getImageNameToLoad may call it up to four times
        // for one image.
        InputStream inputStream = getInputStream(name);
        close(inputStream);
        return inputStream != null;
    }

    private void close(InputStream inputStream) {
        // Accepting null lets callers pass the result of getInputStream straight through, as
        // exists does.
        if (inputStream == null)
            return;
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
