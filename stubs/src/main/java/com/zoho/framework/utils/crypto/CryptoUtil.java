// Stand-in for the framework's decryption: the maker's encryption can't be had, so a value is
// taken as stored in plain text and returned as it is.
package com.zoho.framework.utils.crypto;

public final class CryptoUtil
{
    private CryptoUtil()
    {
    }

    public static String decrypt(String value)
    {
        return value;
    }
}
