/*
 * Stores a path string, initially "/"; setPath replaces it without any check.
 */
package EldaVan;

/**
 * The path of the node a component works on, "/" for the document root.
 */
public class PathHolder {
    private String path = "/";

    public void setPath(String path) {
        this.path = path;
    }
}
