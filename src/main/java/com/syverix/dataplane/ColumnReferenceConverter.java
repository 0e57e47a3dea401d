/*
 * XStream converter that writes a ColumnReference and reads it back. The output has an indexed
 * attribute, a source element holding the Matrix GUID and three column elements. On reading, the
 * columns are rebuilt through the context's nested conversion. The source is not looked up
 * directly: its GUID is handed to the MatrixReferenceResolver as a pending reference on the new
 * object. A resolver is therefore needed whenever any stored reference has a non-empty source.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.util.DataColumn;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ColumnReferenceConverter implements Converter {
    private MatrixReferenceResolver sourceResolver;

    public ColumnReferenceConverter(MatrixReferenceResolver sourceResolver) {
        this.sourceResolver = sourceResolver;
    }

    /**
     * The element is written even for a null column, leaving it empty; unmarshal maps a column
     * read back with null name and type to null.
     */
    private static void writeColumnNode(String nodeName, DataColumn col, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.startNode(nodeName);

        if (col != null) {
            context.convertAnother(col);
        }

        writer.endNode();
    }

    public void marshal(Object x, HierarchicalStreamWriter writer, MarshallingContext marshallingContext) {
        ColumnReference cs = (ColumnReference) x;

        // A null reference writes no attribute and no children.
        if (cs != null) {
            writer.addAttribute("indexed", cs.isIndexed() ? "true" : "false");

            // An empty source element stands for a null source; unmarshal treats a null or empty
            // value the same way.
            writer.startNode("source");

            if (cs.getSource() != null) {
                writer.setValue(cs.getSource().getGuid());
            }

            writer.endNode();

            writeColumnNode("column", cs.getColumn(), writer, marshallingContext);
            writeColumnNode("localForeignKey", cs.getLocalForeignKey(), writer, marshallingContext);
            writeColumnNode("remoteKey", cs.getRemoteKey(), writer, marshallingContext);
        }
    }

    /*
        A remote source is handed to the resolver by its GUID
     */
    public Object unmarshal(HierarchicalStreamReader hierarchicalStreamReader, UnmarshallingContext context) {
        String sidx = hierarchicalStreamReader.getAttribute("indexed");

        ColumnReference cs = new ColumnReference();
        cs.setIndexed(sidx.equals("true"));

        // Children may come in any order; the element name picks the target field, and any other
        // name aborts with ConversionException.
        while (hierarchicalStreamReader.hasMoreChildren()) {
            hierarchicalStreamReader.moveDown();

            String nodeName = hierarchicalStreamReader.getNodeName();

            if (nodeName.equals("column") ||
                    nodeName.equals("localForeignKey") ||
                    nodeName.equals("remoteKey")) {
                // The nested conversion builds the DataColumn with cs passed as its parent.
                DataColumn ac = (DataColumn) context.convertAnother(cs, DataColumn.class);

                // A column with neither name nor type is stored as null, so a null column written
                // by writeColumnNode reads back as null.
                if (ac.getName() == null && ac.getType() == null) {
                    ac = null;
                }

                if (nodeName.equals("column")) {
                    cs.setColumn(ac);
                } else if (nodeName.equals("localForeignKey")) {
                    cs.setLocalForeignKey(ac);
                } else if (nodeName.equals("remoteKey")) {
                    cs.setRemoteKey(ac);
                }
            } else if (nodeName.equals("source")) {
                // The remote source

                String remoteSourceGuid = hierarchicalStreamReader.getValue();

                // With no GUID the source is set to null explicitly, and no resolver is needed.
                if (remoteSourceGuid == null || remoteSourceGuid.isEmpty()) {
                    cs.setSource((Matrix) null);
                } else {
                    if (sourceResolver == null) {
                        throw new IllegalStateException("QRSS must be defined in order to deserialize column with remote source");
                    }

                    // The Matrix is not looked up here; cs and the GUID go to the resolver as a
                    // pending reference.
                    sourceResolver.addPendingReference(cs, remoteSourceGuid);
                }
            } else {
                throw new ConversionException("Invalid node name: " + nodeName);
            }

            // Every moveDown is matched by this moveUp, so the next hasMoreChildren check runs at
            // the parent level.
            hierarchicalStreamReader.moveUp();
        }

        return cs;
    }

    /**
     * Matches the exact class only, so subclasses of ColumnReference are not handled by this
     * converter.
     */
    public boolean canConvert(Class aClass) {
        return aClass.equals(ColumnReference.class);
    }
}
