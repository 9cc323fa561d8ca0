package ca.selnelin.base;
final class InstallNotifier {
    InstallNotifier(Hub hub) {}
    void tick(long now) {}
}
