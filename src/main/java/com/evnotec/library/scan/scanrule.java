/*
 * Options are set only through ScanRuleBuilder, since the outer class has no setters, and build
 * copies the builder's values into a new instance.
 */
package com.evnotec.library.scan;

/**
 * Scan and connect options for BleManager. A scan timeout of 0 scans until cancelScan.
 */
public class scanrule {

    private boolean autoConnect;
    private long scanTimeout;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeout() {
        return scanTimeout;
    }

    public static class ScanRuleBuilder {

        private boolean autoConnect = false;
        /**
         * Defaults are no auto-connect and a 10000 ms scan, used when a setter is not called.
         */
        private long scanTimeout = 10000;

        public ScanRuleBuilder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public ScanRuleBuilder setScanTimeout(long scanTimeout) {
            this.scanTimeout = scanTimeout;
            return this;
        }

        /**
         * Each call makes a new rule, so later builder changes do not alter rules built earlier.
         */
        public scanrule build() {
            scanrule rule = new scanrule();
            rule.autoConnect = autoConnect;
            rule.scanTimeout = scanTimeout;
            return rule;
        }
    }
}
