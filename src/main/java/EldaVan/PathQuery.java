/*
 * Splits the path into steps once, in the constructor, then walks them as a PathCursor from the
 * first step. isValid judges those steps using rootRelative, so setRootRelative must be called
 * first to have any effect.
 */
package EldaVan;

/**
 * A path split at its separator into steps, e.g. "root/ISA/GS[2]" with "/". Brackets may hold
 * the separator, so "N1[@N101='A/B']" stays one step.
 */
class PathQuery implements PathCursor
{
    private final String path;
    private final String separator;
    private final java.util.List<String> steps = new java.util.ArrayList<String>();
    private int index;
    private boolean rootRelative;

    PathQuery(String path, String separator)
    {
        this.path = path;
        this.separator = separator;
        int depth = 0;
        int start = 0;
        for (int i = 0; i < path.length(); i++)
        {
            char c = path.charAt(i);
            if (c == '[')
                depth++;
            else if (c == ']')
                depth--;
            else if (depth == 0 && path.startsWith(separator, i))
            {
                steps.add(path.substring(start, i));
                start = i + separator.length();
            }
        }
        // The text after the last separator is always added, so "/a" gives the steps "" and "a",
        // and "a/" ends with an empty step.
        steps.add(path.substring(start));
    }

    /**
     * Whether the first step names the node the walk starts from; otherwise the path must start
     * with the separator.
     */
    public void setRootRelative(boolean value)
    {
        rootRelative = value;
    }

    /**
     * A path is valid when its brackets pair and no step is empty (a leading separator aside,
     * when the path is not root relative).
     */
    public boolean isValid()
    {
        if (!rootRelative && !path.startsWith(separator))
            return false;
        for (int i = 0; i < steps.size(); i++)
        {
            String step = steps.get(i).trim();
            // The only empty step allowed is the leading one from an initial separator, and only
            // when the path is not root relative; "a//b" fails.
            if (step.length() == 0 && !(i == 0 && !rootRelative))
                return false;
            // Fails when a step has [ but no ] at all, or when its first ] comes before its first
            // [.
            if (step.indexOf('[') >= 0 && step.indexOf(']') < step.indexOf('['))
                return false;
        }
        return true;
    }

    public String currentStep()
    {
        return steps.get(index).trim();
    }

    public boolean advance()
    {
        if (index + 1 >= steps.size())
            return false;
        index++;
        return true;
    }
}
