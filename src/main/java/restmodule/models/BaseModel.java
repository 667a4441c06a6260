package restmodule.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

/**
 * Base of the REST models. Holds the one Gson the app uses for server JSON and for the JSON it
 * stores locally (dates with milliseconds and an RFC 822 offset, as the server sends them).
 */
public class BaseModel {

    protected static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create();

    public static Gson getGson() {
        return gson;
    }

    public static String toJSON(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJSON(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
