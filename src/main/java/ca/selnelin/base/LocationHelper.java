package ca.selnelin.base;
import android.content.Context;
final class LocationHelper {
    LocationHelper(Context c) {}
    void start() {}
    void stop() {}
    String json() { return "{}"; }
}
