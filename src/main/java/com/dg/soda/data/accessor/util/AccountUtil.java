/*
 * Gathers the device's Google-type accounts whose names pass Android's email-address pattern and
 * returns those names as a list. A HashSet drops duplicates, so the result order is unspecified,
 * and an empty list means no account matched.
 */
package com.dg.soda.data.accessor.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class AccountUtil {

    private AccountUtil() {
    }

    public static List<String> getAccountEmails(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        Set<String> possibleEmails = new HashSet<String>();
        for (Account account : accounts) {
            if (AccountUtil.isEmail(account.name)) {
                possibleEmails.add(account.name);
            }
        }
        return new ArrayList<String>(possibleEmails);
    }

    /**
     * Null or empty input returns false before the pattern is used; otherwise the whole string
     * must match, not just part of it.
     */
    public static boolean isEmail(String string) {
        if (TextUtils.isEmpty(string)) {
            return false;
        }
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(string).matches();
    }
}
