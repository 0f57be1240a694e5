/*
 * Describes one playlist entry and converts it to and from JSON with Gson, using the serialized
 * names as the JSON keys. fromMap turns a map into JSON first and then parses it, so the map's
 * keys must match those names, and missing numbers come back as 0. equals compares all six fields
 * with null-safe checks, and PlayListData uses it to spot changed rows.
 */
package com.telrorix.player.entity;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Map;

public class PlayListItem {
    @SerializedName("title")
    private final String title;

    @SerializedName("thumbnailUrl")
    private final String imageUri;

    // Id is cut at the first '.' when deserialized
    @JsonAdapter(IdDeserializer.class)
    @SerializedName("id")
    private final String id;

    @SerializedName("type")
    private final VideoType type;

    @SerializedName("resumePosition")
    private final int resumePosition;

    @SerializedName("duration")
    private final int duration;


    /**
     * PlayListData builds its loading row here with a null title and image, a resume position of
     * -1 and a duration of 0.
     */
    public PlayListItem(String id, VideoType type, String title, String imageUri, int resumePosition, int duration) {
        this.title = title;
        this.imageUri = imageUri;
        this.id = id;
        this.type = type;
        this.resumePosition = resumePosition;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getId() {
        return id;
    }

    public VideoType getType() {
        return type;
    }

    public int getResumePosition() {
        return resumePosition;
    }

    public int getDuration() {
        return duration;
    }

    public String toJson() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json;
    }

    public static PlayListItem fromMap(Map videoEntityMap) {
        Gson gson = new Gson();
        PlayListItem playListItem = fromJson(gson.toJson(videoEntityMap));
        return playListItem;
    }

    public static PlayListItem fromJson(String json) {
        Gson gson = new Gson();
        PlayListItem playListItem = gson.fromJson(json, PlayListItem.class);
        return playListItem;
    }

    /**
     * Null-safe string match: two nulls are equal, and one null against a value is not.
     */
    private boolean areTheSame (String picture, String uri) {
        if (picture != null) {
            if (!picture.equals(uri)) {
                return false;
            }
        } else if (uri != null) {
            return false;
        }
        return true;
    }

    /**
     * Takes a PlayListItem rather than Object, so it is chosen only where the argument's static
     * type is PlayListItem; item must not be null because its fields are read directly.
     */
    public boolean equals(PlayListItem item) {
        if (!areTheSame(title, item.title)) {
            return false;
        }
        if (!areTheSame(id, item.id)) {
            return false;
        }
        if (!areTheSame(imageUri, item.imageUri)) {
            return false;
        }

        if (type != null) {
            if (!type.equals(item.type)) {
                return false;
            }
        } else if (item.type != null) {
            return false;
        }
        if (resumePosition != item.resumePosition ||
                duration != item.duration) {
            return false;
        }
        return true;
    }

    /**
     * Example: "episode.m3u8" becomes "episode" and "a.b.c" becomes "a", while an id without a dot
     * is kept whole. Because toJson writes the shortened id, parsing its output again gives the
     * same id.
     */
    public static class IdDeserializer implements JsonDeserializer<String> {

        @Override
        public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String id = json.getAsString();
            int extensionIndex = id.indexOf('.');
            if (extensionIndex >= 0)  {
                id = id.substring(0, extensionIndex);
            }
            return id;
        }
    }
}
