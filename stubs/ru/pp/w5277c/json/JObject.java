package ru.pp.w5277c.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the maker's JSON reader: one JSON value, read through Gson. */
public class JObject {

  private final JsonElement element;

  /** Reads one value; what follows it, such as a zero byte, is left unread. */
  public JObject(BufferedReader _reader) {
    this(JsonParser.parseReader(new JsonReader(_reader)));
  }

  private JObject(JsonElement _element) {
    element = _element;
  }

  public JObject get(String _name) {
    return new JObject(element.getAsJsonObject().get(_name));
  }

  public List<JObject> getItems() {
    List<JObject> items = new ArrayList<>();
    for (JsonElement item : element.getAsJsonArray()) {
      items.add(new JObject(item));
    }
    return items;
  }

  /** The text of a string or a number. */
  public String getValue() {
    return element.getAsString();
  }
}
