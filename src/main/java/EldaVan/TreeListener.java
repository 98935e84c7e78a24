/*
 * Receives a tree as paired start and end calls; a property's value arrives with its end call.
 */
package EldaVan;

/**
 * Callbacks of a streamed tree: nodes and the properties inside them.
 */
interface TreeListener {
    void startNode(String psName);

    void endNode();

    void startProperty(String psName);

    void endProperty(String psValue);
}
