// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read and written by SnakeYAML. Mappings read back as sections, an ItemStack is
 * written as a mapping under the "==" marker and read back as an ItemStack, and unquoted
 * timestamps stay strings.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final String SERIALIZED_TYPE_KEY = "==";

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        options.setAllowUnicode(true);
        String text = newYaml(options).dump(getValues());
        return text.equals("{}\n") ? "" : text;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) {
            throw new IllegalArgumentException("contents cannot be null");
        }
        Object loaded;
        try {
            // Comments and any header in the text are dropped here, whereas Bukkit by default
            // reads them and writes them back on save.
            loaded = resolveObjects(newYaml(new DumperOptions()).load(contents));
        } catch (YAMLException | IllegalArgumentException exception) {
            throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (loaded != null && !(loaded instanceof Map<?, ?>)) {
            throw new InvalidConfigurationException("Top level is not a mapping.");
        }
        getValues().clear();
        if (loaded != null) {
            fill(this, (Map<?, ?>) loaded);
        }
    }

    private static Yaml newYaml(DumperOptions dumperOptions) {
        LoaderOptions loaderOptions = new LoaderOptions();
        return new Yaml(new StringTimestampConstructor(loaderOptions), new SectionRepresenter(dumperOptions),
                dumperOptions, loaderOptions);
    }

    /** Nested plain maps become child sections; ItemStacks, lists and scalars stay as they are. */
    private static void fill(MemorySection section, Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                MemorySection child = new MemorySection();
                fill(child, nested);
                section.getValues().put(String.valueOf(key), child);
            } else {
                section.getValues().put(String.valueOf(key), value);
            }
        });
    }

    /** Turns marked mappings into ItemStacks and gives every other mapping String keys. */
    private static Object resolveObjects(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, nested) -> result.put(String.valueOf(key), resolveObjects(nested)));
            Object type = result.remove(SERIALIZED_TYPE_KEY);
            if (type == null) {
                return result;
            }
            // Only ItemStack is known here; Bukkit deserializes any registered
            // ConfigurationSerializable type found under the "==" marker.
            if (!ItemStack.class.getName().equals(type)) {
                throw new IllegalArgumentException("Unknown serialized type " + type);
            }
            return ItemStack.deserialize(result);
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(element -> result.add(resolveObjects(element)));
            return result;
        }
        return value;
    }

    private static final class StringTimestampConstructor extends SafeConstructor {
        StringTimestampConstructor(LoaderOptions options) {
            super(options);
            yamlConstructors.put(Tag.TIMESTAMP, new ConstructYamlStr());
        }
    }

    private static final class SectionRepresenter extends Representer {
        SectionRepresenter(DumperOptions options) {
            super(options);
            multiRepresenters.put(ConfigurationSection.class,
                    data -> representData(((MemorySection) data).getValues()));
            representers.put(ItemStack.class, data -> {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put(SERIALIZED_TYPE_KEY, ItemStack.class.getName());
                map.putAll(((ItemStack) data).serialize());
                return representData(map);
            });
        }
    }
}
