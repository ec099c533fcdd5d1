/*
 * Registers a JCA provider named AndroidKeyStore. Its KeyStore reuses a Bouncy Castle store but
 * answers every alias with one random AES key held in memory, so code that loads its key from the
 * Android keystore runs on a plain JVM.
 */
package com.almetro.app;

import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

/**
 * 测试替身：Robolectric 没有 Android 密钥库，这个同名提供者代替设备密钥库，
 * 其中已有一把随机 AES 密钥（只在内存里）。
 */
public class TestKeyStore extends Provider {

    private static final Key KEY = new SecretKeySpec(new SecureRandom().generateSeed(16), "AES");

    public TestKeyStore() {
        super("AndroidKeyStore", "1", "");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
    }

    public static class Store extends BcKeyStoreSpi.Std {
        @Override public Key engineGetKey(String alias, char[] password) { return KEY; }
        @Override public boolean engineContainsAlias(String alias) { return true; }
    }
}
