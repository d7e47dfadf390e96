/*
 * Checks at startup that the installed package name and the compiled build constants together
 * match either the production or the staging set, and throws IllegalStateException otherwise. A
 * mixed build, such as the staging package with a production database name, matches neither group
 * and fails.
 */
package com.valnevel.schoolpapers.core;

import android.content.Context;

import com.valnevel.schoolpapers.BuildConfig;

public final class EnvironmentGuard {
    private EnvironmentGuard() {}

    // The installed package and the build constants must all describe the same environment.
    public static void verify(Context context) {
        String applicationId = context.getPackageName();
        // Database and vault names only need to contain the environment word, while channel,
        // environment and API origin must match exactly.
        boolean production = applicationId.equals("com.valnevel.schoolpapers")
                && BuildConfig.CHANNEL.equals("STABLE")
                && BuildConfig.ENVIRONMENT.equals("Production")
                && BuildConfig.DATABASE_NAME.contains("production")
                && BuildConfig.VAULT_NAME.contains("production")
                && BuildConfig.API_ORIGIN.equals("https://api.schoolpapers.example");
        boolean staging = applicationId.equals("com.valnevel.schoolpapers.dev")
                && BuildConfig.CHANNEL.equals("DEV")
                && BuildConfig.ENVIRONMENT.equals("Staging")
                && BuildConfig.DATABASE_NAME.contains("staging")
                && BuildConfig.VAULT_NAME.contains("staging")
                && BuildConfig.API_ORIGIN.equals("https://schoolpapers-staging.example");
        if (!production && !staging) {
            throw new IllegalStateException("School Papers environment identity mismatch");
        }
    }
}
