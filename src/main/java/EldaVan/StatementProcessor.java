package EldaVan;

/**
 * Receives parsed statements to act on them (SqlVisitor.process).
 */
public interface StatementProcessor
{
}
