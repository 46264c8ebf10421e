/*
 * Plugged into XStream, turns a configuration's Properties into flat key-named elements and
 * rebuilds them on read; the round trip keeps the entries but no defaults chain, since unmarshal
 * builds a fresh Properties without one.
 */
package com.telralix.insight.scan.model.io;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes {@link Properties} as one child element a property (name to text). Only the
 * object's own entries are written, not its defaults.
 */
public class IgnoreDefaultsPropertiesConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        // An exact class test, so a subclass of Properties is not handled by this converter.
        return Properties.class == type;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        // entrySet of Properties comes from its Hashtable, so it yields own entries only, in the
        // table's order rather than insertion order.
        for (Map.Entry<Object, Object> entry : ((Properties) source).entrySet()) {
            writer.startNode(entry.getKey().toString());
            writer.setValue(entry.getValue().toString());
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Properties properties = new Properties();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            properties.setProperty(reader.getNodeName(), reader.getValue());
            reader.moveUp();
        }
        return properties;
    }
}
