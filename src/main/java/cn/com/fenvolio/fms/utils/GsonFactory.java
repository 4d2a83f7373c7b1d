/*
 * Enum singleton keeping one default GsonBuilder; get() creates a new Gson per call.
 */
package cn.com.fenvolio.fms.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public enum GsonFactory {

    SingleTon;

    private GsonBuilder builder = new GsonBuilder();

    public Gson get() {
        return builder.create();
    }
}
