// Stand-in for the licensing library (not served here): see README. Only an allowed licence
// lists expansion files, and the stand-in's server allows none, so the policy holds no files.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy {
    private final List<String> mExpansionURLs = new ArrayList<>();
    private final List<String> mExpansionFileNames = new ArrayList<>();
    private final List<Long> mExpansionFileSizes = new ArrayList<>();

    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    public void resetPolicy() {
        mExpansionURLs.clear();
        mExpansionFileNames.clear();
        mExpansionFileSizes.clear();
    }

    public int getExpansionURLCount() {
        return mExpansionURLs.size();
    }

    /**
     * An index past the end throws here; the library returns null.
     */
    public String getExpansionURL(int index) {
        return mExpansionURLs.get(index);
    }

    public String getExpansionFileName(int index) {
        return mExpansionFileNames.get(index);
    }

    public long getExpansionFileSize(int index) {
        return mExpansionFileSizes.get(index);
    }
}
