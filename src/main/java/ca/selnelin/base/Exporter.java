package ca.selnelin.base;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Enregistre un export dans le dossier Téléchargements de l'appli. */
final class Exporter {

    private Exporter() {}

    /** Écrit le fichier ; renvoie son emplacement tel que l'utilisateur le lit. */
    static String save(Context c, String name, String mime, byte[] bytes) throws IOException {
        File dir = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Falls back to internal storage when external storage is unavailable.
        if (dir == null) dir = c.getFilesDir();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("dossier " + dir + " introuvable");
        File f = new File(dir, name);
        // A file with the same name is overwritten.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        // Visible aussitôt depuis un ordinateur branché à la tablette.
        MediaScannerConnection.scanFile(c, new String[]{f.getPath()}, new String[]{mime}, null);
        String root = Environment.getExternalStorageDirectory().getPath() + "/";
        String path = f.getPath();
        // Paths under shared storage are shown relative to it, after "Stockage interne/".
        return path.startsWith(root) ? "Stockage interne/" + path.substring(root.length()) : path;
    }
}
