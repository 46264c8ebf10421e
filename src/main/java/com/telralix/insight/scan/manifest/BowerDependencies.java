package com.telralix.insight.scan.manifest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The dependencies of a bower.json file; null when the file declares none.
 */
public class BowerDependencies {
  public List<BowerDependency> dependencies;

  /**
   * Reads the {@code dependencies} object (name to version) of a bower.json document.
   */
  public static class BowerDependenciesDeserializer {
    public BowerDependencies deserialize(final JsonElement json) {
      BowerDependencies result = new BowerDependencies();
      JsonElement dependencies = json.getAsJsonObject().get("dependencies");
      // A missing or non-object dependencies value leaves the list null, not empty.
      if (dependencies != null && dependencies.isJsonObject()) {
        result.dependencies = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : dependencies.getAsJsonObject().entrySet()) {
          // getAsString throws for a version that is an object or array.
          result.dependencies.add(new BowerDependency(entry.getKey(), entry.getValue().getAsString()));
        }
      }
      return result;
    }
  }

  /**
   * Writes the dependencies back as a {@code {"dependencies": {name: version}}} document.
   */
  public static class BowerDependenciesSerializer {
    public JsonElement serialize(final BowerDependencies bowerDependencies) {
      JsonObject dependencies = new JsonObject();
      // Needs a non-null list, so a result read from a file without dependencies cannot be passed
      // here.
      for (BowerDependency dependency : bowerDependencies.dependencies) {
        // A repeated name keeps only its last version, as addProperty replaces the earlier value.
        dependencies.addProperty(dependency.name, dependency.version);
      }
      JsonObject root = new JsonObject();
      root.add("dependencies", dependencies);
      return root;
    }
  }
}
