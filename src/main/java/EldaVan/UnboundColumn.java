package EldaVan;

/**
 * A column that takes its value when it is evaluated instead of from table metadata, so the
 * planner does not prepare it for binding.
 */
public interface UnboundColumn
{
}
