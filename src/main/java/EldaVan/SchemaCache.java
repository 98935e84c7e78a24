/*
 * Parses indented text schema files into TransactionSetDef trees and keeps every top-level
 * transaction set read, across all calls. Two stacks, kept the same height, hold the open nodes
 * and their indents. Each line pops back to its parent by indent, builds a node that must fit that
 * parent, and is pushed as the new innermost node. Any error throws an EdiException with code 303,
 * and sets added before the failing line stay in the list.
 */
package EldaVan;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * The transaction set schemas loaded so far.
 */
public class SchemaCache
{
    private final Vector<TransactionSetDef> transactionSets = new Vector<TransactionSetDef>();

    public Vector<TransactionSetDef> getTransactionSets()
    {
        return transactionSets;
    }

    /**
     * Loads the transaction set schemas of a plain schema file: one node a line, its children
     * indented below it, '#' starting a comment line.
     * <pre>
     * TRANSACTION code version           e.g. TRANSACTION 810 00401
     *   SEGMENT tag                      in a transaction set or a loop
     *     ELEMENT id dataType min max    in a segment or a composite (data types as in SimpleElementDef)
     *     COMPOSITE id                   in a segment
     *   LOOP name                        in a transaction set or a loop; its first segment starts it
     * </pre>
     * A file that can't be read or a line out of place fails with error 303.
     */
    public void load(String fileName)
    {
        List<String> lines;
        try
        {
            // Reads the whole file as UTF-8. Any failure, such as a missing file or bytes that are
            // not valid UTF-8, becomes error 303 with the cause attached.
            lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            throw new EdiException(e, 303, "Could not read schema file: " + StringUtils.exceptionMessage(e));
        }
        Stack<Integer> indents = new Stack<Integer>();
        Stack<Object> nodes = new Stack<Object>();
        for (int n = 0; n < lines.size(); n++)
        {
            String line = lines.get(n);
            // The trimmed line is split on runs of whitespace. A blank line yields an empty first
            // field and is skipped like a comment.
            String[] f = line.trim().split("\\s+");
            if (f[0].length() == 0 || f[0].startsWith("#"))
                continue;
            // The indent is the column where the first word starts, with a tab counted as one
            // character.
            int indent = line.indexOf(f[0]);
            // Pops every open node indented at the same depth or deeper, so the top is the nearest
            // shallower line. With open lines at 0, 2 and 4, a new line at 2 pops both the 4 and
            // the old 2 and hangs under the 0.
            while (!indents.isEmpty() && indents.peek() >= indent)
            {
                indents.pop();
                nodes.pop();
            }
            // Null only when the stacks are empty, which is the one place a TRANSACTION line is
            // accepted.
            Object parent = nodes.isEmpty() ? null : nodes.peek();
            Object node = null;
            try
            {
                // Each keyword accepts only its exact field count and a fitting parent; anything
                // else leaves node null and fails below.
                if (f[0].equals("TRANSACTION") && f.length == 3 && parent == null)
                    transactionSets.add((TransactionSetDef) (node = new TransactionSetDef(f[1], f[2])));
                else if (f[0].equals("LOOP") && f.length == 2 && (parent instanceof TransactionSetDef || parent instanceof LoopDef))
                    ((SchemaNode) parent).addChild((LoopDef) (node = new LoopDef()));
                else if (f[0].equals("SEGMENT") && f.length == 2 && (parent instanceof TransactionSetDef || parent instanceof LoopDef))
                    ((SchemaNode) parent).addChild((SegmentDef) (node = new SegmentDef()));
                else if (f[0].equals("COMPOSITE") && f.length == 2 && parent instanceof SegmentDef)
                    ((SegmentDef) parent).addItem((DataItemDef) (node = new CompositeElementDef(f[1], f[1])));
                else if (f[0].equals("ELEMENT") && f.length == 5 && (parent instanceof SegmentDef || parent instanceof CompositeElementDef))
                {
                    // The three numbers are dataType, min and max. A field that isn't a number
                    // throws NumberFormatException, which is caught below.
                    node = new SimpleElementDef(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), false);
                    if (parent instanceof SegmentDef)
                        ((SegmentDef) parent).addItem((DataItemDef) node);
                    else
                        ((CompositeElementDef) parent).addItem((DataItemDef) node);
                }
            }
            catch (NumberFormatException e)
            {
                // A bad number is reported as an invalid line, the same as any other line that
                // doesn't fit.
                node = null;
            }
            // The message counts lines from 1 and includes blank and comment lines.
            if (node == null)
                throw new EdiException(303, "Invalid schema file line " + (n + 1) + ": " + line.trim());
            // Whichever nodes are SchemaNodes take their name from the second field. A segment
            // also takes it as its tag, so SEGMENT N1 gets name and tag N1.
            if (node instanceof SchemaNode)
                ((SchemaNode) node).setName(f[1]);
            if (node instanceof SegmentDef)
                ((SegmentDef) node).setTag(f[1]);
            // Every accepted node, including an ELEMENT, is pushed, so a deeper line under an
            // element finds an element parent and fails.
            indents.push(indent);
            nodes.push(node);
        }
    }
}
