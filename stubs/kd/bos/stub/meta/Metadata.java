/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub.meta;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Reads the metadata files (metadata/&lt;id&gt;.json on the classpath), cached per id.
 */
public final class Metadata {
    private static final JSONObject NONE = new JSONObject();
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    /** The whole file of an id, or null when there is none. */
    public static JSONObject raw(String id) {
        if (id == null) {
            return null;
        }
        JSONObject json = CACHE.computeIfAbsent(id, Metadata::read);
        return json == NONE ? null : json;
    }

    private static JSONObject read(String id) {
        String path = "metadata/" + id + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Metadata.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) {
            in = Metadata.class.getClassLoader().getResourceAsStream(path);
        }
        if (in == null) {
            return NONE;
        }
        try (InputStream stream = in) {
            String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            // Ordered, so fields and controls keep the order of the file.
            return JSON.parseObject(text, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }
}
