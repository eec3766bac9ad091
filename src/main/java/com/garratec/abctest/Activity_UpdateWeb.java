package com.garratec.abctest;

/** The app's update site. */
public class Activity_UpdateWeb extends Activity_SoWeb {
    @Override
    protected String pageAddress() {
        return GlobalApp.updataHttp;
    }
}
