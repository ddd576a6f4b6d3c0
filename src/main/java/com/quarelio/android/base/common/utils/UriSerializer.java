/*
 * Gson serializer type for android Uri whose serialize method returns null for every Uri it is
 * given.
 */
package com.quarelio.android.base.common.utils;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UriSerializer implements JsonSerializer<Uri> {

    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        return null;
    }

}
