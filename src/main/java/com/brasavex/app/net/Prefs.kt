/*
 * Defines a string key-value store: reads may return null, while single writes and batched commits
 * declare I/O, keystore and crypto exceptions. GatewayAddress.load and save wrap get, put and
 * remove in runCatching, so failures there are swallowed.
 */
package com.brasavex.app.net

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/// 持久化偏好的抽象：Android 端由 SharedPreferences 承载。
interface Prefs {
    /**
     * The operator form allows prefs[key]; GatewayAddress.load treats null as no saved override.
     */
    operator fun get(key: String): String?

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    fun put(key: String, value: String)
    /**
     * Unlike put and commitAll, it declares no exceptions.
     */
    fun remove(key: String)
    /// 一次提交一组写入与删除。
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    /**
     * Takes a map of values to store and a list of keys to delete.
     */
    fun commitAll(writes: Map<String, String>, removes: List<String>)
}
