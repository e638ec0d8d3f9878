package com.renreria.zushi.entity;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * One property row (name and value) of a document, page or element, read from any of the
 * property tables.
 */
public class MetaDataEntity {
    private String property;
    private String value;

    public MetaDataEntity(Cursor cursor) {
        this.property = cursor.getString(cursor.getColumnIndexOrThrow("property"));
        this.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
    }

    /**
     * The properties object of a server response as a name to value map; empty for null.
     */
    public static HashMap<String, String> convertAsMap(JSONObject properties) {
        HashMap<String, String> map = new HashMap<>();
        if (properties != null) {
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, properties.optString(key));
            }
        }
        return map;
    }

    /**
     * Property rows as a name to value map; a later row of the same name wins.
     */
    public static HashMap<String, String> convertAsMap(List<MetaDataEntity> metaDataList) {
        HashMap<String, String> map = new HashMap<>();
        for (MetaDataEntity metaData : metaDataList) {
            map.put(metaData.getProperty(), metaData.getValue());
        }
        return map;
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }
}
