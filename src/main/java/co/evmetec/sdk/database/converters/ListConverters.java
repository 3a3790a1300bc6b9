/*
 * Converts list and map fields to and from JSON text so Room can store each in a single column.
 * Each pair of methods is the inverse of the other for one type. Every call builds a new Gson and
 * passes an explicit TypeToken type, so element types survive the round trip.
 */
package co.evmetec.sdk.database.converters;

import android.arch.persistence.room.TypeConverter;

import co.evmetec.sdk.network.v1.models.Station;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListConverters {
    @TypeConverter
    public static String integerListToJson(ArrayList<Integer> someObjects) {
        // The anonymous TypeToken subclass keeps the generic argument; without it Gson would read
        // numbers back as Double, not Integer. A null list is written as the text "null".
        return new Gson().toJson(someObjects, new TypeToken<ArrayList<Integer>>(){}.getType());
    }
    @TypeConverter
    public static ArrayList<Integer> jsonToIntegerList(String jsonString) {
        // A null column value gives back null, not an empty list.
        return new Gson().fromJson(jsonString, new TypeToken<ArrayList<Integer>>(){}.getType());
    }
    @TypeConverter
    public static String stringListToJson(ArrayList<String> someObjects) {
        return new Gson().toJson(someObjects, new TypeToken<ArrayList<String>>(){}.getType());
    }
    @TypeConverter
    public static ArrayList<String> jsonToStringList(String jsonString) {
        return new Gson().fromJson(jsonString, new TypeToken<ArrayList<String>>(){}.getType());
    }
    @TypeConverter
    public static String stringMapToJson(HashMap<String,String> someObjects) {
        return new Gson().toJson(someObjects, new TypeToken<HashMap<String,String>>(){}.getType());
    }
    @TypeConverter
    public static HashMap<String,String> jsonToStringMap(String jsonString) {
        return new Gson().fromJson(jsonString, new TypeToken<HashMap<String,String>>(){}.getType());
    }
    @TypeConverter
    public static String modelListToJson(List<Station> someObjects) {
        // Gson writes each Station field by field through reflection, and jsonToModelList rebuilds
        // Station objects the same way.
        return new Gson().toJson(someObjects, new TypeToken<List<Station>>(){}.getType());
    }
    @TypeConverter
    public static List<Station> jsonToModelList(String jsonString) {
        return new Gson().fromJson(jsonString, new TypeToken<List<Station>>(){}.getType());
    }
}
