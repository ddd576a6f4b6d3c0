/*
 * Gson deserializer that rebuilds an android Uri from a JSON string element with Uri.parse.
 */
package com.quarelio.android.base.common.utils;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UriDeserializer implements JsonDeserializer< Uri > {

    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsString needs a primitive string-like element; Gson raises an exception for objects
        // and arrays.
        return Uri.parse(json.getAsString());
    }

}
