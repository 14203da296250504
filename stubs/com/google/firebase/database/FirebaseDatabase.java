// Stand-in for the Firebase Realtime Database service, which no registry serves: an in-memory JSON tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.*;

import java.io.*;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class FirebaseDatabase {
    static final Gson GSON = new Gson();
    // Integer keys first, in numeric order, then the other keys as strings.
    static final Comparator<String> KEYS = (a, b) -> {
        Long x = num(a), y = num(b);
        return x != null && y != null ? x.compareTo(y) : x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };
    private static FirebaseDatabase instance;
    // Nodes are TreeMaps or leaves (Long, Double, Boolean, String) and are never changed once
    // stored, so snapshots share them: a write copies the maps along its path.
    private Object root;
    private final List<Map.Entry<Query, ValueEventListener>> regs = new ArrayList<>();
    private final Set<String> denied = new HashSet<>();

    public static FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            // Loading the tree from the firebase.database.file system property belongs only to
            // this stub; the real client syncs with the service.
            String file = System.getProperty("firebase.database.file");
            if (file != null) {
                try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    instance.root = toTree(JsonParser.parseReader(r));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return instance;
    }

    // Test hook: empty tree, no listeners, no file reload.
    public static void reset() {
        if (instance != null) instance.regs.clear();
        instance = new FirebaseDatabase();
    }

    // Test hook: reads at or under path are refused, as the service's security rules would refuse them.
    public static void denyForTest(String path) { getInstance().denied.add(join(path, "")); }

    public DatabaseReference getReference() { return new DatabaseReference(""); }

    void set(String path, Object value) {
        List<Object> before = new ArrayList<>();
        for (Map.Entry<Query, ValueEventListener> r : regs) before.add(r.getKey().value(root));
        root = put(root, segments(path), 0, value);
        for (int i = 0; i < regs.size(); i++) {
            // As in Firebase, a listener is told only of a change in what it sees.
            if (!Objects.equals(before.get(i), regs.get(i).getKey().value(root))) post(regs.get(i));
        }
    }

    void listen(Query q, ValueEventListener l) {
        regs.add(new AbstractMap.SimpleEntry<>(q, l));
        post(regs.get(regs.size() - 1));
    }

    void unlisten(String path, ValueEventListener l) {
        regs.removeIf(r -> r.getValue() == l && r.getKey().path.equals(path));
    }

    // once: a single-value read, else a registration that must still be live when the callback runs.
    void post(Map.Entry<Query, ValueEventListener> r) {
        String path = r.getKey().path;
        if (denied.stream().anyMatch(d -> path.equals(d) || path.startsWith(d + "/"))) {
            // As in Firebase, a refused listener is cancelled and removed.
            regs.remove(r);
            new Handler(Looper.getMainLooper()).post(() -> r.getValue().onCancelled(new DatabaseError("Permission denied")));
            return;
        }
        DataSnapshot s = new DataSnapshot(last(r.getKey().path), r.getKey().value(root));
        boolean once = !regs.contains(r);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (once || regs.contains(r)) r.getValue().onDataChange(s);
        });
    }

    private static Object put(Object node, String[] p, int i, Object value) {
        if (i == p.length) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (node instanceof Map) m.putAll(map(node));
        Object c = put(m.get(p[i]), p, i + 1, value);
        if (c == null) m.remove(p[i]); else m.put(p[i], c);
        return m.isEmpty() ? null : m;
    }

    static Object get(Object node, String path) {
        for (String s : segments(path)) node = node instanceof Map ? map(node).get(s) : null;
        return node;
    }

    // Any value (null, map, list, number, model object, JsonElement) to a tree node; null when empty.
    static Object toTree(Object value) {
        JsonElement e = GSON.toJsonTree(value);
        if (e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (!p.isNumber()) return p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
            BigDecimal d = p.getAsBigDecimal();
            try {
                return d.longValueExact();
            } catch (ArithmeticException notWhole) {
                return d.doubleValue();
            }
        }
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (e.isJsonArray()) {
            for (int i = 0; i < e.getAsJsonArray().size(); i++) m.put("" + i, toTree(e.getAsJsonArray().get(i)));
        } else {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) m.put(c.getKey(), toTree(c.getValue()));
        }
        m.values().removeIf(Objects::isNull);
        return m.isEmpty() ? null : m;
    }

    // A tree node to plain Java values; keys exactly "0".."n-1" give a List.
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> c : map(node).entrySet()) {
            out.put(c.getKey(), toPlain(c.getValue()));
            if (list != null && c.getKey().equals("" + list.size())) list.add(out.get(c.getKey())); else list = null;
        }
        // Only an exact run of keys 0..n-1 gives a List here. The real service also gives one when
        // more than half of the keys up to the largest are present, filling the gaps with null.
        return list != null ? list : out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object node) { return (Map<String, Object>) node; }

    static String join(String a, String b) { return String.join("/", segments(a + "/" + b)); }

    static String last(String path) { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }

    private static String[] segments(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return p.isEmpty() ? new String[0] : p.split("/+");
    }

    /**
     * Keys of up to 18 digits count as numbers here, while the real service sorts as numbers only
     * keys that parse as 32-bit integers.
     */
    private static Long num(String s) { return s.matches("0|-?[1-9]\\d{0,17}") ? Long.valueOf(s) : null; }
}
