package ca.selnelin.base;
import android.content.Context;
import java.io.IOException;
final class Exporter {
    static String save(Context c, String name, String mime, byte[] bytes) throws IOException { return ""; }
}
