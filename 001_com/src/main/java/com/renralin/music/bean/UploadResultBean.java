/*
 * Holds an untyped Gson JsonObject in objects_id, leaving its structure to callers.
 */
package com.renralin.music.bean;

import com.google.gson.JsonObject;

public class UploadResultBean {

    public JsonObject objects_id;
}
