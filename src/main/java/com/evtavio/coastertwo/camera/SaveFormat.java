/*
 * Writes and reads a flat text save format of key:value fields, each ending in a comma, wrapped as
 * [name]{...}. beginObject opens a section, the append methods add one field each, and finish
 * closes the brace; a nested section, List or Vector3[] can itself be a value, because its
 * brackets and braces stop the Reader from splitting it. Reader parses the text once into a map of
 * raw value strings, and its getters convert on demand, mostly returning 0, false, null or a fresh
 * default object when a key is absent or fails to parse. save writes a World's toString output to
 * a local .sav file.
 */
package com.evtavio.coastertwo.camera;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.evtavio.coastertwo.scenery.World;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveFormat {
  /**
   * Relative to Gdx.files.local; both localFile and save put it before the name.
   */
  public static String saveDirectory = "ultimatecoaster2saves/";

  /**
   * Writes key:value, with the float's standard Java text, which Float.parseFloat in getFloat
   * reads back to the same float.
   */
  public static StringBuilder appendFloat(StringBuilder sv, String key, float f) {
    sv.append(key);
    sv.append(':');
    sv.append(f);
    sv.append(',');
    return sv;
  }

  public static StringBuilder appendInt(StringBuilder sv, String key, int f) {
    sv.append(key);
    sv.append(':');
    sv.append(f);
    sv.append(',');
    return sv;
  }

  /**
   * Vectors and colors become space-separated numbers (a Vector3 as key:1.0 2.0 3.0,), the form
   * getVector3 and getColor split on spaces.
   */
  public static StringBuilder appendValue(StringBuilder sv, String key, Object value) {
    if (value instanceof Vector2) {
      Vector2 valueVector2 = (Vector2) value;
      sv.append(key);
      sv.append(':');
      sv.append(valueVector2.x);
      sv.append(' ');
      sv.append(valueVector2.y);
      sv.append(',');
      return sv;
    } else if (value instanceof Vector3) {
      Vector3 valueVector3 = (Vector3) value;
      sv.append(key);
      sv.append(':');
      sv.append(valueVector3.x);
      sv.append(' ');
      sv.append(valueVector3.y);
      sv.append(' ');
      sv.append(valueVector3.z);
      sv.append(',');
      return sv;
    } else if (value instanceof Color) {
      Color valueColor = (Color) value;
      sv.append(key);
      sv.append(':');
      sv.append(valueColor.r);
      sv.append(' ');
      sv.append(valueColor.g);
      sv.append(' ');
      sv.append(valueColor.b);
      sv.append(' ');
      sv.append(valueColor.a);
      sv.append(',');
      return sv;
    } else if (value instanceof Vector3[]) {
      sv.append(key);
      sv.append(":[array][");
      Vector3[] v = (Vector3[]) value;
      appendInt(sv, "size", v.length);
      for (int i = 0; i < v.length; i++) {
        sv.append(i);
        sv.append(':');
        sv.append(v[i].x);
        sv.append(' ');
        sv.append(v[i].y);
        sv.append(' ');
        sv.append(v[i].z);
        sv.append(',');
      }
      sv.append("],");
      return sv;
    } else if (value instanceof List) {
      sv.append(key);
      sv.append(":[array][");
      List<?> listValue = (List) value;
      appendInt(sv, "size", listValue.size());
      for (int i = 0; i < listValue.size(); i++) {
        // Elements are keyed by their index and recurse, so lists of vectors or of nested lists
        // use the same encodings.
        appendValue(sv, "" + i, listValue.get(i));
      }
      sv.append("],");
      return sv;
    } else {
      // Other values are written via toString as an escaped string, which getString reads back.
      return appendString(sv, key, value.toString());
    }
  }

  /**
   * Example: the value a,b:c is written as key:a\,b\:c, so the reader does not split it at those
   * characters.
   */
  public static StringBuilder appendString(StringBuilder sv, String key, String value) {
    sv.append(key);
    sv.append(':');
    // A backslash goes before each separator and backslash in the text; getString removes them.
    sv.append(value == null ? null : value.replaceAll("[\\\\,:\\[\\]{}]", "\\\\$0"));
    sv.append(',');
    return sv;
  }

  public static StringBuilder appendBoolean(StringBuilder sv, String key, boolean value) {
    sv.append(key);
    sv.append(':');
    sv.append(value ? 'T' : 'F');
    sv.append(',');
    return sv;
  }

  /**
   * Closes a section opened by beginObject; every field already carries its own trailing comma,
   * which Reader needs in order to store the last value.
   */
  public static String finish(StringBuilder sv) {
    sv.append('}');
    return sv.toString();
  }

  public static FileHandle localFile(String name) {
    return Gdx.files.local(saveDirectory + name);
  }

  public static void save(World world, String name) {
    // Overwrites any existing file (append is false) and adds the .sav extension, which localFile
    // does not.
    FileHandle file = Gdx.files.local(saveDirectory + name + ".sav");
    file.writeString(world.toString(), false);
  }

  public static StringBuilder beginObject(String name) {
    return new StringBuilder().append('[').append(name).append("]{");
  }

  public static class Reader {
    /**
     * Raw, still-escaped value text per key; a repeated key keeps its last value.
     */
    private final Map<String, String> values = new HashMap<String, String>();

    public Reader(String sValue) {
      if (sValue.charAt(0) == '[') {
        // The section name is read but not used.
        sValue.substring(1, sValue.indexOf(']'));
        // Example: [track]{a:1,b:T,} is cut to a:1,b:T, by skipping the "]{" pair and the final
        // '}'; text not starting with '[' is parsed as it is.
        sValue = sValue.substring(sValue.indexOf(']') + 2, sValue.length() - 1);
      }

      for (int prev = 0; prev < sValue.length(); ) {
        int next = prev;
        // Keys run up to the next colon that no backslash escapes.
        while (next < sValue.length() && !isUnescapedCharAt(sValue, next, ':')) {
          next++;
        }
        // An empty key, or a key with no colon after it, ends parsing, so the rest of the text is
        // ignored.
        if (next <= prev || next >= sValue.length()) break;
        String key = sValue.substring(prev, next);
        prev = next + 1;
        next = prev;
        int bracketCount = 0;
        int braceCount = 0;
        // A comma only ends the value at bracket and brace depth zero, so nested sections and
        // arrays stay whole. Unclosed nesting or a missing final comma drops the unterminated value.
        while (next < sValue.length()) {
          if (isUnescapedCharAt(sValue, next, '[')) {
            bracketCount++;
          } else if (isUnescapedCharAt(sValue, next, ']')) {
            bracketCount--;
          } else if (isUnescapedCharAt(sValue, next, '{')) {
            braceCount++;
          } else if (isUnescapedCharAt(sValue, next, '}')) {
            braceCount--;
          } else if (isUnescapedCharAt(sValue, next, ',')) {
            if (bracketCount == 0 && braceCount == 0) {
              values.put(key, sValue.substring(prev, next));
              prev = next + 1;
              next = prev;
              break;
            }
          }
          next++;
        }
      }
    }

    private boolean isUnescapedCharAt(String s, int i, char c) {
      // A character is escaped when an odd run of backslashes comes before it.
      int backslashes = 0;
      while (i - backslashes - 1 >= 0 && s.charAt(i - backslashes - 1) == '\\') backslashes++;
      return i < s.length() && backslashes % 2 == 0 && s.charAt(i) == c;
    }

    /**
     * Only the exact text T is true; absent keys and any other text give false.
     */
    public boolean getBoolean(String name) {
      if (!values.containsKey(name)) return false;
      String valueString = values.get(name);
      return valueString.equals("T");
    }

    public boolean getBooleanOr(String name, boolean vDefault) {
      if (!values.containsKey(name)) return vDefault;
      return values.get(name).equals("T");
    }

    /**
     * A missing key (null at split), fewer than four parts or a bad number all land in the catch
     * and yield a default-constructed Color.
     */
    public Color getColor(String name) {
      try {
        String valueString = values.get(name);
        String[] valueStringValues = valueString.split(" ");
        return new Color(Float.parseFloat(valueStringValues[0]), Float.parseFloat(valueStringValues[1]), Float.parseFloat(valueStringValues[2]), Float.parseFloat(valueStringValues[3]));
      } catch (Exception e) {
        return new Color();
      }
    }

    /**
     * Returns null when the key is absent; otherwise the raw nested text is parsed into a new
     * Reader.
     */
    public Reader getSection(String name) {
      if (!values.containsKey(name)) return null;
      String valueString = values.get(name);
      return new Reader(valueString);
    }

    /**
     * Absent or unparsable values both give 0.
     */
    public float getFloat(String name) {
      if (!values.containsKey(name)) return 0;
      try {
        String valueString = values.get(name);
        return Float.parseFloat(valueString);
      } catch (Exception e) {
        return 0;
      }
    }

    public float getFloatOr(String name, float vDefault) {
      if (!values.containsKey(name)) return vDefault;
      try {
        String valueString = values.get(name);
        return Float.parseFloat(valueString);
      } catch (Exception e) {
        return 0;
      }
    }

    public int getInt(String name) {
      if (!values.containsKey(name)) return 0;
      try {
        String valueString = values.get(name);
        return Integer.parseInt(valueString);
      } catch (Exception e) {
        return 0;
      }
    }

    public int getIntOr(String name, int vDefault) {
      if (!values.containsKey(name)) return vDefault;
      try {
        String valueString = values.get(name);
        return Integer.parseInt(valueString);
      } catch (Exception e) {
        return 0;
      }
    }

    public String getString(String name) {
      String valueString = values.get(name);
      // Example: the stored text a\,b reads back as a,b; an absent key gives null.
      return valueString == null ? null : valueString.replaceAll("\\\\(.)", "$1");
    }

    /**
     * Uses the same fallback as getColor, yielding a zero vector.
     */
    public Vector3 getVector3(String name) {
      try {
        String valueString = values.get(name);
        String[] valueStringValues = valueString.split(" ");
        return new Vector3(Float.parseFloat(valueStringValues[0]), Float.parseFloat(valueStringValues[1]), Float.parseFloat(valueStringValues[2]));
      } catch (Exception e) {
        return new Vector3();
      }
    }

    public boolean has(String name) {
      return values.containsKey(name);
    }
  }
}
