/*
 * Lists the three ways installs can be blocked, ordered from no blocking to the admin-only
 * fallback.
 */
package app.monitor;

/**
 * How installs are blocked: not at all, by the device-owner user restriction, or, with device admin
 * only, by covering the store and installer apps with the block screen.
 */
public enum BlockMode {
    NONE,
    DEVICE_OWNER,
    DEVICE_ADMIN_FALLBACK
}
