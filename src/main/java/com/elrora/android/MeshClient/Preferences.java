/*
 * Wraps SharedPreferences so that reads pass straight through and every write is saved at once.
 * One editor is created up front and reused by all put and remove calls. Each of these calls
 * stages one change and then calls apply.
 */
package com.elrora.android.MeshClient;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

class Preferences
{
    /**
     * The lint check expects edit() to be followed by a commit. Here the editor is kept instead,
     * and each write is committed as it happens.
     */
    @SuppressLint("CommitPrefEdits")
    Preferences(SharedPreferences prefs)
    {
        this.mPrefs = prefs;
        this.mPrefsEdit = prefs.edit();
    }

    SharedPreferences mPrefs;
    SharedPreferences.Editor mPrefsEdit;

    SharedPreferences prefs()
    {
        return mPrefs;
    }

    String getString(String k, String d)
    {
        return mPrefs.getString(k, d);
    }

    int getInt(String k, int d)
    {
        return mPrefs.getInt(k, d);
    }

    long getLong(String k, long d)
    {
        return mPrefs.getLong(k, d);
    }

    float getFloat(String k, float d)
    {
        return mPrefs.getFloat(k, d);
    }

    boolean getBoolean(String k, boolean d)
    {
        return mPrefs.getBoolean(k, d);
    }

    boolean contains(String k)
    {
        return mPrefs.contains(k);
    }

    // Uses apply() where available, falls back to commit()
    private void apply()
    {
        try
        {
            // apply is called by reflection so the code still works where the Editor lacks it. Any
            // exception there falls back to commit, which writes synchronously.
            Reflect.call(mPrefsEdit, "apply");
        }
        catch (Exception e)
        {
            mPrefsEdit.commit();
        }
    }

    void putString(String k, String v)
    {
        mPrefsEdit.putString(k, v);
        apply();
    }

    void putInt(String k, int v)
    {
        mPrefsEdit.putInt(k, v);
        apply();
    }

    void putLong(String k, long v)
    {
        mPrefsEdit.putLong(k, v);
        apply();
    }

    void putFloat(String k, float v)
    {
        mPrefsEdit.putFloat(k, v);
        apply();
    }

    void putBoolean(String k, boolean v)
    {
        mPrefsEdit.putBoolean(k, v);
        apply();
    }

    void remove(String k)
    {
        mPrefsEdit.remove(k);
        apply();
    }
}
