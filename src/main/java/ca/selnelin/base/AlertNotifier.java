package ca.selnelin.base;
import java.util.HashMap;
import java.util.Map;
final class AlertNotifier {
    AlertNotifier(Hub hub) {}
    boolean enabled() { return true; }
    void setEnabled(boolean on) {}
    void tick(long now) {}
    Map<String, String> commProblems(long now) { return new HashMap<>(); }
}
