/*
 * Builds a tree in memory: each node keeps its properties in insertion order and its children in
 * the order they were added.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named node of a tree with its properties and child nodes.
 */
class TreeNode {
    private final String name;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final List<TreeNode> children = new ArrayList<TreeNode>();

    public TreeNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getProperty(String name) {
        // Null when the property was never set.
        return properties.get(name);
    }

    public List<TreeNode> getChildren() {
        // Returns the list itself, so changing it changes the node's children.
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public void setProperty(String name, String value) {
        // Setting a name again replaces its value but keeps the name in its first position.
        properties.put(name, value);
    }
}
