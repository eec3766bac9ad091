/*
 * Reuses the web screen of Activity_SoWeb, loading the English reading address from resources.
 */
package com.garratec.abctest;

/** English reading page. */
public class Activity_EnWeb extends Activity_SoWeb {
    @Override
    protected String pageAddress() {
        return getString(R.string.enWebUrl);
    }
}
