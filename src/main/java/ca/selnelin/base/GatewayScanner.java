package ca.selnelin.base;
final class GatewayScanner {
    GatewayScanner(MainActivity act) {}
    void start() {}
    void stop() {}
}
