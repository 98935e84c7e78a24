package EldaVan;

import java.util.Hashtable;
import java.util.Stack;

/**
 * This object is used as a means to build a tree from a streamed input. It implements the callbacks defined in
 * TreeListener and maintains various stacks to instantiate the tree.
 */
class TreeBuilder
        implements TreeListener {
    /**
     * The stack of pending property names.
     */
    private Stack<String> nameStack = new Stack<String>();

    /**
     * The stack of nodes under construction.
     */
    private Stack<TreeNode> nodeStack = new Stack<TreeNode>();

    /**
     * The hashtable of instantiated roots.
     */
    private Hashtable<String , TreeNode> rootsByName = new Hashtable<String , TreeNode>();

    /**
     * Creates an empty tree builder.
     */
    public TreeBuilder() {
    }

    /**
     * Start a node with the given name. When the node is the value of a pending property, this method should be
     * called with a null name and the property name is used as the node name.
     *
     * @param psName The name of the node, or null.
     */
    @Override
    public void startNode(String psName) {
        // A null name means the node is the value of a pending property. startProperty must have
        // pushed that name first, or Stack.pop throws EmptyStackException.
        if (psName == null) {
            // nested node is ready
            // first retrieve its name
            String sNodeName = nameStack.pop();
            TreeNode oNode = new TreeNode(sNodeName);
            nodeStack.push(oNode);
        } else {
            TreeNode oNode = new TreeNode(psName);
            nodeStack.push(oNode);
        }
    }

    /**
     * End a node. A top level node is stored as a root, a nested node is added to its parent.
     */
    @Override
    public void endNode() {
        // A stack size of one means there is no enclosing node, so the node becomes a root. A
        // later root with the same name replaces the earlier one.
        if (nodeStack.size() == 1) {
            // all done, it is a top level node
            TreeNode oNode = nodeStack.pop();
            rootsByName.put(oNode.getName(), oNode);
        } else {
            // nested node is done
            TreeNode oNode = nodeStack.pop();
            // there must already be the parent of this node
            TreeNode oParent = nodeStack.peek();
            oParent.addChild(oNode);
        }
    }

    /**
     * Start a property. This method just pushes the property name onto the stack.
     *
     * @param psName The name of the property.
     */
    @Override
    public void startProperty(String psName) {
        // The name stays on the stack until endProperty, or a nested startNode(null), pops it.
        nameStack.push(psName);
    }

    /**
     * Store the property. Pop up the name from the name stack.
     *
     * @param psValue The value of the property.
     */
    @Override
    public void endProperty(String psValue) {
        String sName = nameStack.pop();
        // The property goes on the innermost open node. peek throws EmptyStackException when no
        // node is open.
        TreeNode oParent = nodeStack.peek();
        oParent.setProperty(sName, psValue);
    }

    /**
     * Get a tree with the top-level node with the given name, or null if there is no such node.
     *
     * @param psRootName The name of the root.
     *
     * @return The node representing the root, or null.
     */
    public TreeNode getRoot(String psRootName) {
        // Hashtable rejects null keys, so a null name returns null instead of throwing.
        if (psRootName != null) {
            return rootsByName.get(psRootName);
        }

        // no default root
        return null;
    }
}
