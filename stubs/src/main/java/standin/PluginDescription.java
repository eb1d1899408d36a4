// Stand-in for the Paper/Bukkit server, used only to build and run the plug-in here.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What a plug-in's plugin.yml declares: main class, name, version, commands with their permission, and permissions. */
record PluginDescription(String name, String version, String main, Map<String, String> commands,
                         Map<String, PermissionInfo> permissions) implements PluginMeta {

    /** A permission's default (true, false, op or not op) and its children. */
    record PermissionInfo(String defaultValue, Map<String, Boolean> children) {
        boolean appliesTo(boolean op) {
            // Bukkit also accepts aliases such as isop, notop and !op for a permission default and
            // rejects an unknown value; here only true, op and not op grant the permission, and
            // any other value counts as false.
            return switch (defaultValue) {
                case "true" -> true;
                case "op" -> op;
                case "not op" -> !op;
                default -> false;
            };
        }
    }

    static PluginDescription read(ClassLoader loader) {
        Map<?, ?> yaml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("plugin.yml not found");
            }
            yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read plugin.yml", exception);
        }
        // Bukkit also rejects a plugin.yml without version; here a missing version becomes the
        // text "null".
        if (yaml == null || yaml.get("name") == null || yaml.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml must declare name and main");
        }
        Map<String, String> commands = new LinkedHashMap<>();
        entries(yaml.get("commands")).forEach((name, body) -> commands.put(name.toLowerCase(Locale.ROOT),
                text(body, "permission", null)));
        Map<String, PermissionInfo> permissions = new LinkedHashMap<>();
        entries(yaml.get("permissions")).forEach((name, body) -> {
            Map<String, Boolean> children = new LinkedHashMap<>();
            Object rawChildren = body == null ? null : body.get("children");
            if (rawChildren instanceof List<?> list) {
                list.forEach(child -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT), true));
            } else {
                entriesOf(rawChildren).forEach((child, value) -> children.put(
                        String.valueOf(child).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(value)));
            }
            permissions.put(name.toLowerCase(Locale.ROOT), new PermissionInfo(
                    text(body, "default", "op").toLowerCase(Locale.ROOT), children));
        });
        return new PluginDescription(String.valueOf(yaml.get("name")), String.valueOf(yaml.get("version")),
                String.valueOf(yaml.get("main")), commands, permissions);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    private static Map<String, Map<?, ?>> entries(Object raw) {
        Map<String, Map<?, ?>> result = new LinkedHashMap<>();
        entriesOf(raw).forEach((key, value) -> result.put(String.valueOf(key),
                value instanceof Map<?, ?> map ? map : null));
        return result;
    }

    private static Map<?, ?> entriesOf(Object raw) {
        return raw instanceof Map<?, ?> map ? map : Map.of();
    }

    private static String text(Map<?, ?> body, String key, String def) {
        Object value = body == null ? null : body.get(key);
        return value == null ? def : String.valueOf(value);
    }
}
