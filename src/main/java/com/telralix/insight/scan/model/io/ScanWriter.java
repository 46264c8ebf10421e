/*
 * Writes scan XML incrementally through XStream's PrettyPrintWriter: the constructor opens the
 * scan root and close ends it. In between, open and close calls for projects and archives must be
 * balanced, since each close just ends the innermost open element. Flushing after every step
 * pushes finished output to the underlying writer.
 */
package com.telralix.insight.scan.model.io;

import com.telralix.insight.scan.model.ArtifactId;
import com.telralix.insight.scan.model.Dependency;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.ProjectScanItem;
import com.telralix.insight.scan.model.ScanItem;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.Closeable;
import java.io.File;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams the items of a scan as nested XML: an opened project or archive element stays open until
 * it is closed, so the items written in between are nested in it. Every field that was set is
 * written as a child element.
 */
public class ScanWriter implements Closeable {

    private final HierarchicalStreamWriter xml;

    public ScanWriter(Writer writer) {
        this.xml = new PrettyPrintWriter(writer);
        xml.startNode("scan");
    }

    public void openProjectScanItem(ProjectScanItem item, File moduleDir) {
        xml.startNode("project");
        // The items field is skipped, so the module's children must be written by calls made
        // before closeProjectScanItem.
        writeFields(item);
        xml.flush();
    }

    public void closeProjectScanItem(File moduleDir) {
        xml.endNode();
        xml.flush();
    }

    public void openDirectoryScanItem(DirectoryScanItem item, File file) {
        xml.startNode("archive");
        writeFields(item);
        xml.flush();
    }

    public void closeDirectoryScanItem(File file) {
        xml.endNode();
        xml.flush();
    }

    public void writeScanItem(ScanItem item) {
        // ProjectScanItem extends DirectoryScanItem, so a project passed here is also written as
        // an archive element; its children are written recursively, depth first, inside it.
        xml.startNode(item instanceof DirectoryScanItem ? "archive" : "item");
        writeFields(item);
        if (item instanceof DirectoryScanItem) {
            for (ScanItem child : ((DirectoryScanItem) item).getItems()) {
                writeScanItem(child);
            }
        }
        xml.endNode();
        xml.flush();
    }

    /**
     * Ends the scan element; call once, after the last item.
     */
    @Override
    public void close() {
        xml.endNode();
        xml.flush();
    }

    private void writeFields(ScanItem item) {
        List<Field> fields = new ArrayList<>();
        // Walks from the runtime class up to Object, inserting each class's fields at the front,
        // so ScanItem's fields come before DirectoryScanItem's and ProjectScanItem's.
        for (Class<?> c = item.getClass(); c != Object.class; c = c.getSuperclass()) {
            fields.addAll(0, List.of(c.getDeclaredFields()));
        }
        for (Field field : fields) {
            // Static fields hold no item data; items is excluded because children are written as
            // their own elements, by the caller or by the recursion in writeScanItem.
            if (Modifier.isStatic(field.getModifiers()) || "items".equals(field.getName())) {
                continue;
            }
            try {
                // The fields are private, so access must be opened before get; otherwise
                // IllegalAccessException is thrown, wrapped here as unchecked.
                field.setAccessible(true);
                writeValue(field.getName(), field.get(item));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void writeValue(String name, Object value) {
        // A false boolean or an unset field writes nothing, so the XML holds only what was set; a
        // true flag is written as "true".
        if (value == null || Boolean.FALSE.equals(value)) {
            return;
        }
        if (value instanceof String[]) {
            for (String s : (String[]) value) {
                writeValue(name, s);
            }
        } else if (value instanceof List) {
            for (Object element : (List<?>) value) {
                writeValue(name, element);
            }
        } else if (value instanceof ArtifactId) {
            xml.startNode("id");
            xml.addAttribute("type", ((ArtifactId) value).getType());
            xml.setValue(((ArtifactId) value).getId());
            xml.endNode();
        } else if (value instanceof Dependency) {
            Dependency dependency = (Dependency) value;
            xml.startNode("dependency");
            xml.addAttribute("id", dependency.getId());
            xml.addAttribute("direct", String.valueOf(dependency.isDirect()));
            // Recurses through the list branch, so children become nested dependency elements; an
            // empty list adds no children.
            writeValue("dependencies", dependency.getDependencies());
            xml.endNode();
        } else {
            xml.startNode(name);
            xml.setValue(value.toString());
            xml.endNode();
        }
    }
}
