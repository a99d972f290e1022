package com.evrafen.biometridonsdk.helpers;

/**
 * The device fingerprint. BiometridOn names the type and reads nothing from it yet.
 */
public class Fingerprint {
}
