package com.evrebex.android.Upgrade;

/**
 * Told how an upgrade through UpgradeApi ends.
 */
public interface UpgradeListener {

    /** The user declined the new version or cancelled its download. */
    void onUpgradeCancel();

    /** The check or the download failed. */
    void onUpgradeFailure();

    /** A new version is being downloaded and installed in the background. */
    void onSilentUpgrade();

    /** The app is the newest version. */
    void noNeedToUpgrade();
}
